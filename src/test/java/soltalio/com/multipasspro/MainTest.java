/*
 * These tests drive the Main activity over data seeded straight into ServiceDatabase. open()
 * inserts "name/kind" rows and only then builds Main, so the activity's setup loads them into
 * listView. tap() clicks a row and gives the dialog it opens. listed() reads the names back from
 * the adapter's Service items. Each test then checks the list, the dialogs, the toasts and what
 * the database holds afterwards.
 */
package soltalio.com.multipasspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.patrick.multipass.multipasspro.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Both are set by open(). A test must call it before any other helper.
     */
    private Main main;
    private ListView listView;

    // ---------------------------------------------------------------------------------------------
    private static ServiceDatabase database() {
        // A new instance on each call. Rows written through one are read through another, since
        // all use the same application.
        return new ServiceDatabase(RuntimeEnvironment.getApplication());
    }

    // ---------------------------------------------------------------------------------------------
    // Store services "name/kind" as the database holds them, then open the vault
    private void open(String... services) {
        for (String s : services) {
            // Splits on "/", so a name must not contain one. "Bank one/Bank" gives name "Bank
            // one", kind "Bank", login "me@Bank one" and password "pw1-Bank one".
            String[] nameKind = s.split("/");
            database().insertService(new Service(0, nameKind[0], nameKind[1], "me@" + nameKind[0], "pw1-" + nameKind[0], "pw2", "a hint"));
        }
        // Built after the inserts so Main finds them when it loads.
        main = Robolectric.buildActivity(Main.class).setup().get();
        listView = main.findViewById(R.id.listView);
    }

    // ---------------------------------------------------------------------------------------------
    // Tap a row and give the dialog that shows
    private Dialog tap(int position) {
        // Builds a fresh row view for the click and passes the position as the row id too, which
        // sends the click to the list's item listener.
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
        return ShadowDialog.getLatestDialog();
    }

    // ---------------------------------------------------------------------------------------------
    private List<String> listed() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < listView.getCount(); i++) {
            // The adapter holds Service objects. The cast fails if it ever holds anything else.
            names.add(((Service) listView.getItemAtPosition(i)).getName());
        }
        return names;
    }

    // ---------------------------------------------------------------------------------------------
    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    // ---------------------------------------------------------------------------------------------
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    // ---------------------------------------------------------------------------------------------
    // Job 5: the stored services, one row each with name and kind
    @Test
    public void listShowsStoredServices() {
        open("Bank one/Bank", "Games/Game");
        assertEquals(List.of("Bank one", "Games"), listed());
        // Row 1 is "Games", the second service given to open().
        View row = listView.getAdapter().getView(1, null, listView);
        assertEquals("Games", ((TextView) row.findViewById(R.id.srvName)).getText().toString());
        assertEquals("Game", ((TextView) row.findViewById(R.id.srvCateg)).getText().toString());
    }

    // ---------------------------------------------------------------------------------------------
    // Job 6: save shows for 3+ non-blank chars; a new name is stored, a listed one (any case) refused
    @Test
    public void addStoresNewServiceAndRefusesListedName() {
        open();
        main.findViewById(R.id.btnAdd).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View save = dialog.findViewById(R.id.btnEnr);
        EditText name = dialog.findViewById(R.id.txtName);
        // The save button starts hidden.
        assertEquals(View.INVISIBLE, save.getVisibility());
        name.setText(" ab  ");
        // " ab  " has only two non-blank characters, so the button stays hidden. It updates as
        // soon as the text is set.
        assertEquals(View.INVISIBLE, save.getVisibility());
        name.setText("Mail box");
        // "Mail box" has eight characters, enough to show the button.
        assertEquals(View.VISIBLE, save.getVisibility());
        ((Spinner) dialog.findViewById(R.id.spinKind)).setSelection(4);
        type(dialog, R.id.txtIdent, "me");
        type(dialog, R.id.txtPsw1, "secret");
        save.performClick();

        List<Service> stored = database().getAllServices();
        assertEquals(1, stored.size());
        assertEquals("Mail", stored.get(0).getKind());
        assertEquals("secret", stored.get(0).getPsw1());
        assertEquals(List.of("Mail box"), listed());
        // A successful save closes the dialog.
        assertFalse(dialog.isShowing());

        main.findViewById(R.id.btnAdd).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // The name differs from the stored one only in case, which is enough to refuse it.
        type(dialog, R.id.txtName, "MAIL BOX");
        dialog.findViewById(R.id.btnEnr).performClick();
        // The toast is the typed name, a space, then the exists message. The database and the list
        // keep one entry.
        assertEquals("MAIL BOX " + main.getString(R.string.Msg_Exist), ShadowToast.getTextOfLatestToast());
        assertEquals(1, database().countServices());
        assertEquals(1, listView.getCount());
    }

    // ---------------------------------------------------------------------------------------------
    // Job 7: the tapped service's details
    @Test
    public void showDisplaysTheTappedService() {
        open("Bank one/Bank", "Games/Game");
        // Row 1 is "Games". Each detail line below is its label followed by the stored value.
        Dialog dialog = tap(1);
        assertEquals("Games", text(dialog, R.id.showName));
        assertEquals("Kind : Game", text(dialog, R.id.showKind));
        assertEquals("Login : me@Games", text(dialog, R.id.showIdent));
        assertEquals("Password : pw1-Games", text(dialog, R.id.showPsw1));
        assertEquals("Second password : pw2", text(dialog, R.id.showPsw2));
        assertEquals("Hint : a hint", text(dialog, R.id.showHint));
    }

    // ---------------------------------------------------------------------------------------------
    // Job 8: the first password goes to the clipboard
    @Test
    public void copyPutsFirstPasswordOnClipboard() {
        open("Bank one/Bank", "Games/Game");
        // The copy button is on the dialog the tap opens.
        tap(1).findViewById(R.id.btnCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("pw1-Games", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.Msg_Copy), ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------------------------------------
    // Job 9: the service leaves the list and the database
    @Test
    public void deleteRemovesFromListAndDatabase() {
        open("Bank one/Bank", "Games/Game");
        // Row 0 is "Bank one". Deleting it leaves only "Games".
        tap(0).findViewById(R.id.btnDel).performClick();
        assertEquals(List.of("Games"), listed());
        List<Service> stored = database().getAllServices();
        assertEquals(1, stored.size());
        assertEquals("Games", stored.get(0).getName());
    }

    // ---------------------------------------------------------------------------------------------
    // Job 10: ident, passwords and hint are stored; the list is sorted by name
    @Test
    public void editUpdatesDatabaseAndSortsByName() {
        // "Zeta" is inserted first so it is row 0 before the edit.
        open("Zeta/Mail", "alpha/Bank");
        tap(0).findViewById(R.id.btnEdit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Read as plain text. The test never changes the name.
        assertEquals("Zeta", text(dialog, R.id.editName));
        type(dialog, R.id.editIdent, "new ident");
        type(dialog, R.id.editPsw1, "new 1");
        type(dialog, R.id.editPsw2, "new 2");
        type(dialog, R.id.editHint, "new hint");
        dialog.findViewById(R.id.btnUpd).performClick();

        // The list is re-sorted without regard to case, so "alpha" comes first. Plain String order
        // would put "Zeta" first, since 'Z' sorts before 'a'.
        assertEquals(List.of("alpha", "Zeta"), listed());
        // The first row the database gives back is still the edited "Zeta", now holding the four
        // new values.
        Service stored = database().getAllServices().get(0);
        assertEquals("Zeta", stored.getName());
        assertEquals(List.of("new ident", "new 1", "new 2", "new hint"),
                List.of(stored.getIdent(), stored.getPsw1(), stored.getPsw2(), stored.getHint()));
    }

    // ---------------------------------------------------------------------------------------------
    // Job 11: by name (any case), and by kind then name
    @Test
    public void sortByNameAndByKindThenName() {
        open("beta/Mail", "Alpha/Social", "gamma/Bank", "Delta/Mail");
        main.findViewById(R.id.btnSort1).performClick();
        // Order ignores case. A plain compare would give Alpha, Delta, beta, gamma.
        assertEquals(List.of("Alpha", "beta", "Delta", "gamma"), listed());
        main.findViewById(R.id.btnSort2).performClick();
        // Sorted by kind first: Bank (gamma), then Mail (beta, Delta), then Social (Alpha). Within
        // Mail, beta comes before Delta regardless of case.
        assertEquals(List.of("gamma", "beta", "Delta", "Alpha"), listed());
        // Only the toast from the kind sort is checked, since it is the latest.
        assertEquals(main.getString(R.string.Msg_Sort), ShadowToast.getTextOfLatestToast());
    }
}
