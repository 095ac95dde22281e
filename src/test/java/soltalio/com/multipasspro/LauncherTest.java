/*
 * These Robolectric tests drive the Launcher activity through its password dialogs and check what
 * it saves and opens. start() builds the activity and advances the main looper past the splash,
 * and the launcher field always points at the instance it built last. The password lives in the
 * SharedPreferences file "myPref" under "myPsw". A test that writes a password there before
 * start() gets the log-in dialog; without one it gets the first-password dialog. Every other
 * helper then types into the latest dialog, reads field errors, or checks that Main was started.
 */
package soltalio.com.multipasspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.patrick.multipass.multipasspro.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Passes every rule that badFirstPasswordsAreRefusedWithTheirMessage checks. Each bad case
     * there is GOOD broken in one way.
     */
    private static final String GOOD = "Vault#2024x";
    /**
     * A second password that passes the rules, used as the new one when changing and as a mismatch
     * in the first-password dialog.
     */
    private static final String OTHER_GOOD = "Other$Pass9";

    /**
     * Set by each start() call. After a second start() the asserts see only the newer activity.
     */
    private Launcher launcher;

    // ---------------------------------------------------------------------------------------------
    // Start the launcher as the app does and let the splash end; gives the dialog that shows
    private Dialog start() {
        // setup() runs the activity through create, start and resume, so its views and splash are
        // in place before the looper is advanced.
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // Runs the main looper's posted and delayed tasks for 7 simulated seconds, so the splash
        // finishes and its dialog exists. If the splash needed longer, getLatestDialog would give
        // no dialog or an older one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        return ShadowDialog.getLatestDialog();
    }

    // ---------------------------------------------------------------------------------------------
    private SharedPreferences preferences() {
        // Robolectric gives each test a fresh application, so this file starts empty unless the
        // test writes to it first.
        return RuntimeEnvironment.getApplication().getSharedPreferences("myPref", Context.MODE_PRIVATE);
    }

    // ---------------------------------------------------------------------------------------------
    // Log-in screen with a saved password, then the change dialog with the old password typed
    private Dialog changeDialog(String oldPassword) {
        // commit() writes at once, unlike apply(), so the plain-text password is stored before
        // start() reads it.
        preferences().edit().putString("myPsw", GOOD).commit();
        // The button on the log-in dialog opens the change dialog, which then becomes the latest
        // dialog.
        start().findViewById(R.id.btnChangePsw).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        field(dialog, R.id.editOldPsw, oldPassword);
        field(dialog, R.id.editNewPsw, OTHER_GOOD);
        return dialog;
    }

    // ---------------------------------------------------------------------------------------------
    private static EditText field(Dialog dialog, int id, String text) {
        EditText field = dialog.findViewById(id);
        field.setText(text);
        return field;
    }

    // ---------------------------------------------------------------------------------------------
    private static String error(EditText field) {
        // getError gives a CharSequence. Converting it lets assertEquals compare it with
        // getString, and null is kept when the field has no error.
        return field.getError() == null ? null : field.getError().toString();
    }

    // ---------------------------------------------------------------------------------------------
    private void assertMainOpened() {
        // getNextStartedActivity removes the intent it returns, so a later call gives null unless
        // another activity was started.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    // ---------------------------------------------------------------------------------------------
    // Start again and log in with the password
    private void loginOpensMain(String password) {
        // Builds a new Launcher on the same application, so the password saved by the earlier
        // activity is still in the preferences.
        Dialog dialog = start();
        field(dialog, R.id.typedPsw, password);
        dialog.findViewById(R.id.btnCheckPsw).performClick();
        assertMainOpened();
    }

    // ---------------------------------------------------------------------------------------------
    // Job 1: the version line, then the first-password dialog once the logo has turned
    @Test
    public void startShowsVersionThenFirstPasswordDialog() {
        Dialog dialog = start();
        TextView version = launcher.findViewById(R.id.versionView);
        assertEquals("Version 1.0", version.getText().toString());
        assertTrue(dialog.isShowing());
        // The first-password dialog has the new-password field but no typed-password field. That
        // is what tells it apart from the log-in dialog.
        assertNotNull(dialog.findViewById(R.id.editNewPsw));
        assertNull(dialog.findViewById(R.id.typedPsw));
    }

    // ---------------------------------------------------------------------------------------------
    // Job 2: a good first password, typed twice, is saved and opens the vault
    @Test
    public void firstPasswordIsSavedAndOpensMain() {
        Dialog dialog = start();
        field(dialog, R.id.editOldPsw, GOOD);
        field(dialog, R.id.editNewPsw, GOOD);
        dialog.findViewById(R.id.btnPsw).performClick();

        String saved = preferences().getString("myPsw", "");
        // The stored value is the failure message. It must be present and must not contain GOOD in
        // plain text.
        assertFalse(saved, saved.isEmpty() || saved.contains(GOOD));
        assertEquals(launcher.getString(R.string.Msg_Good), ShadowToast.getTextOfLatestToast());
        // The enter animation is the one the launcher passed when it went on to Main.
        assertEquals(R.anim.enter_anim, shadowOf(launcher).getPendingTransitionEnterAnimationResourceId());
        assertMainOpened();
        // Logging in with GOOD on a fresh launcher shows the stored value still matches the typed
        // password.
        loginOpensMain(GOOD);
    }

    // ---------------------------------------------------------------------------------------------
    // Job 2's rules: each failed rule its own message, in the order checked; two fields that differ
    @Test
    public void badFirstPasswordsAreRefusedWithTheirMessage() {
        Dialog dialog = start();
        // In order: too short, no capital, no lowercase, a space instead of '#', letters instead
        // of digits. Each pair is the password and the name of the string resource it must raise.
        String[][] cases = {
                {"Ab#1", "msgPsw1"},
                {"vault#2024x", "msgPsw2"},
                {"VAULT#2024X", "msgPsw3"},
                {"Vault 2024x", "msgPsw4"},
                {"Vault#abcdx", "msgPsw5"}};
        for (String[] c : cases) {
            field(dialog, R.id.editOldPsw, c[0]);
            // Both fields get the same text so that only the rule under test can fail. The error
            // is expected on the new-password field.
            EditText newField = field(dialog, R.id.editNewPsw, c[0]);
            dialog.findViewById(R.id.btnPsw).performClick();
            // Looks the message up by resource name. A name that does not exist gives 0, and
            // getString(0) then throws.
            int message = launcher.getResources().getIdentifier(c[1], "string", launcher.getPackageName());
            // The case's password is the assert message, so a failure names the case.
            assertEquals(c[0], launcher.getString(message), error(newField));
        }

        // Two passwords that each pass the rules but differ. The refusal lands on the old-password
        // field, not the new one.
        EditText oldField = field(dialog, R.id.editOldPsw, GOOD);
        field(dialog, R.id.editNewPsw, OTHER_GOOD);
        dialog.findViewById(R.id.btnPsw).performClick();
        assertEquals(launcher.getString(R.string.Msg_Wrong), error(oldField));

        // After all six refusals nothing is stored and no activity has been started.
        assertEquals("", preferences().getString("myPsw", ""));
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    // ---------------------------------------------------------------------------------------------
    // Job 3: a wrong password is refused, the right one opens the vault
    @Test
    public void loginRefusesWrongPasswordThenOpensMain() {
        // Stored in plain text. The last assert shows the launcher rewrites it.
        preferences().edit().putString("myPsw", GOOD).commit();
        Dialog dialog = start();
        EditText typed = field(dialog, R.id.typedPsw, "Wrong#2024x");
        dialog.findViewById(R.id.btnCheckPsw).performClick();
        assertEquals(launcher.getString(R.string.Msg_Wrong), error(typed));
        // A wrong password starts nothing and leaves the dialog usable for the retry.
        assertNull(shadowOf(launcher).getNextStartedActivity());

        field(dialog, R.id.typedPsw, GOOD);
        dialog.findViewById(R.id.btnCheckPsw).performClick();
        assertMainOpened();
        // a password saved in plain text before is kept hashed
        assertFalse(preferences().getString("myPsw", "").contains(GOOD));
    }

    // ---------------------------------------------------------------------------------------------
    // Job 3: the fifth wrong password wipes the services and quits; the next login opens an empty vault
    @Test
    public void fifthWrongLoginWipesTheServicesAndTheVaultStillOpens() {
        preferences().edit().putString("myPsw", GOOD).commit();
        // The row is inserted before start() so there is something for the wipe to remove.
        new ServiceDatabase(RuntimeEnvironment.getApplication())
                .insertService(new Service(0, "Bank one", "Bank", "me", "p1", "p2", "h"));
        Dialog dialog = start();
        field(dialog, R.id.typedPsw, "Wrong#2024x");
        // The same wrong text is submitted each time. Four failures do not finish the activity;
        // the fifth does.
        for (int i = 1; i <= 4; i++) {
            dialog.findViewById(R.id.btnCheckPsw).performClick();
        }
        assertFalse(launcher.isFinishing());
        dialog.findViewById(R.id.btnCheckPsw).performClick();
        assertTrue(launcher.isFinishing());

        // The password in the preferences survives the wipe, so a new launcher still logs in with
        // GOOD.
        dialog = start();
        field(dialog, R.id.typedPsw, GOOD);
        dialog.findViewById(R.id.btnCheckPsw).performClick();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // Building Main from the launcher's intent shows it opens with an empty list.
        Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        assertEquals(0, ((ListView) main.findViewById(R.id.listView)).getCount());
    }

    // ---------------------------------------------------------------------------------------------
    // Job 4: with the old password right, a good new one is saved and opens the vault
    @Test
    public void changePasswordSavesTheNewOneAndOpensMain() {
        changeDialog(GOOD).findViewById(R.id.btnPsw).performClick();

        // The new password is stored but never in plain text.
        assertFalse(preferences().getString("myPsw", "").contains(OTHER_GOOD));
        assertMainOpened();
        // Logging in with OTHER_GOOD proves the new password replaced GOOD.
        loginOpensMain(OTHER_GOOD);
    }

    // ---------------------------------------------------------------------------------------------
    // Job 4's rule: a wrong old password is refused and nothing is saved
    @Test
    public void changePasswordRefusesWrongOldPassword() {
        Dialog dialog = changeDialog("Wrong#2024x");
        // Read after the change dialog is open, so any rewrite done before the click counts as the
        // baseline.
        String saved = preferences().getString("myPsw", "");
        dialog.findViewById(R.id.btnPsw).performClick();

        assertEquals(launcher.getString(R.string.Msg_Wrong), error(dialog.findViewById(R.id.editOldPsw)));
        assertEquals(saved, preferences().getString("myPsw", ""));
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    // ---------------------------------------------------------------------------------------------
    // Cancel buttons: the first-password one quits; the change one opens the vault only with the old password
    @Test
    public void cancelButtonsQuitOrOpenMain() {
        // Cancelling the first-password dialog shows the wrong-password toast and finishes the
        // launcher.
        start().findViewById(R.id.btnExitPsw).performClick();
        assertEquals(launcher.getString(R.string.Msg_Wrong), ShadowToast.getTextOfLatestToast());
        assertTrue(launcher.isFinishing());

        // Clears the earlier toast so the next check sees only the toast from the change dialog.
        ShadowToast.reset();
        // changeDialog starts a new launcher. With a wrong old password, cancelling quits without
        // starting Main.
        changeDialog("Wrong#2024x").findViewById(R.id.btnExitPsw).performClick();
        assertEquals(launcher.getString(R.string.Msg_Wrong), ShadowToast.getTextOfLatestToast());
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());

        // With the right old password, the same cancel button opens Main instead.
        changeDialog(GOOD).findViewById(R.id.btnExitPsw).performClick();
        assertMainOpened();
    }
}
