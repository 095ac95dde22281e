/*
 * Lists the saved services from ServiceDatabase and lets the user view, copy, add, edit, delete
 * and sort them. onCreate loads every row into the services list, which ServiceAdapter wraps
 * directly, so list and adapter always show the same data. Tapping a row stores its index in
 * selectedPosition and opens a detail dialog; its buttons lead to copy, delete or the edit dialog.
 * Each change is written to the database first and then mirrored in the list through the adapter.
 * Dialog views are held in activity fields that the most recently built dialog overwrites, so each
 * handler reads the views of the dialog that called it.
 */
package soltalio.com.multipasspro;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.patrick.multipass.multipasspro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("ConstantConditions")
public class Main extends Activity {

    // Variables
    // ---------------------------------------------------------------------------------------------
    private final List<Service> services = new ArrayList<>();

    /**
     * Built in onCreate only after the services have been loaded.
     */
    private ArrayAdapter<Service> adapter;
    private TextView   titleView;
    private ImageView  kindImage;
    private EditText   nameField;
    private EditText   identField;
    private EditText   psw1Field;
    private EditText   psw2Field;
    private EditText   hintField;
    private Spinner    kindSpinner;
    /**
     * An index into the list's current order, set on each row tap and read by the show, edit,
     * update and delete paths.
     */
    private int        selectedPosition;

    /**
     * The list entry itself, not a copy, so setters on it change what the list shows.
     */
    private Service          selectedService;
    private ServiceDatabase database;


    // ---------------------------------------------------------------------------------------------
    private class ServiceAdapter extends ArrayAdapter<Service> {

        ServiceAdapter() {
            // Passes the live list, which getView reads by position.
            super(Main.this, R.layout.listview_item, Main.this.services);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflate only if needed
            if (convertView == null) {
                // Recycled row views are reused, and only a null one is inflated.
                convertView = getLayoutInflater().inflate(R.layout.listview_item, parent, false);
            }

            // Alternate background color
            int[] colors = {
                    Color.argb(255, 110, 130, 160),
                    Color.argb(255, 210, 215, 230)};
            // Even positions get the darker colour and odd ones the lighter: row 0 is dark, row 1
            // light, row 2 dark.
            convertView.setBackgroundColor(colors[position % 2]);

            // Get service
            final Service currentService = Main.this.services.get(position);

            // Fill details
            TextView txtName = (TextView) convertView.findViewById(R.id.srvName);
            txtName.setText(currentService.getName());
            TextView txtKind = (TextView) convertView.findViewById(R.id.srvCateg);
            txtKind.setText(currentService.getKind());

            // Select icon
            ImageView imageView = (ImageView) convertView.findViewById(R.id.srvImage);
            // The icon comes from the kind's position in kind_list.
            imageView.setImageResource(getKindIcon(currentService.getKind()));

            return convertView;
        }
    }


    // ---------------------------------------------------------------------------------------------
    private void showServiceDialog() {

        // Get selected service
        selectedService = adapter.getItem(selectedPosition);

        // Prepare the Dialog
        final Dialog dialog = new Dialog(this);
        // Builds a fresh dialog each time, filled from the service at selectedPosition.
        dialog.setContentView(R.layout.srv_show);
        dialog.setTitle(getString(R.string.Menu_Title));

        // Define the references
        titleView = (TextView) dialog.findViewById(R.id.showName);
        // titleView is kept so the delete and update toasts can show the service name.
        titleView.setText(selectedService.getName());
        TextView categField = (TextView) dialog.findViewById(R.id.showKind);
        categField.setText(String.format("%s : %s", getString(R.string.hint_kind), selectedService.getKind()));
        kindImage = (ImageView) dialog.findViewById(R.id.showImg);
        kindImage.setImageResource(getKindIcon(selectedService.getKind()));
        TextView identView = (TextView) dialog.findViewById(R.id.showIdent);
        identView.setText(String.format("%s : %s", getString(R.string.hint_ident), selectedService.getIdent()));
        TextView passwordView = (TextView) dialog.findViewById(R.id.showPsw1);
        // Both passwords are shown in plain text in this dialog.
        passwordView.setText(String.format("%s : %s", getString(R.string.hint_psw1), selectedService.getPsw1()));
        passwordView = (TextView) dialog.findViewById(R.id.showPsw2);
        passwordView.setText(String.format("%s : %s", getString(R.string.hint_psw2), selectedService.getPsw2()));
        TextView showHint = (TextView) dialog.findViewById(R.id.showHint);
        showHint.setText(String.format("%s : %s", getString(R.string.hint_hint), selectedService.getHint()));

        // Assign buttons
        ImageView btnCopy = (ImageView) dialog.findViewById(R.id.btnCopy);
        ImageView btnDel = (ImageView) dialog.findViewById(R.id.btnDel);
        ImageView btnEdit = (ImageView) dialog.findViewById(R.id.btnEdit);

        // On clicks
        btnCopy.setOnClickListener(view -> onCopyClicked(dialog, view));
        // Delete uses selectedPosition, which still points at this service while the dialog is
        // open.
        btnDel.setOnClickListener(view -> onDeleteClicked(dialog, view));
        btnEdit.setOnClickListener(view -> onEditClicked(dialog, view));

        // Run the dialog
        dialog.show();
    }

    private void onEditClicked(Dialog dialog, View v) {
        // The edit dialog is built before this one is dismissed, and both read the same
        // selectedPosition.
        showEditDialog();
        dialog.dismiss();
    }

    // ---------------------------------------------------------------------------------------------
    private Integer getKindIcon(String kind) {
        // Maps a kind to the icon at the same index in kindIcons, so the kind_list order must
        // match this array. If kind is the third entry, index 2 gives ic_technology; a kind not in
        // the list gives index -1 and an ArrayIndexOutOfBoundsException.
        List<String> kindlist = Arrays.asList(getResources().getStringArray(R.array.kind_list));
        Integer[] kindIcons = new Integer[]{
                R.mipmap.ic_bank,
                R.mipmap.ic_card,
                R.mipmap.ic_technology,
                R.mipmap.ic_game,
                R.mipmap.ic_mail,
                R.mipmap.ic_movie,
                R.mipmap.ic_music,
                R.mipmap.ic_personal,
                R.mipmap.ic_shopping,
                R.mipmap.ic_social};
        return kindIcons[kindlist.indexOf(kind)];
    }

    // ---------------------------------------------------------------------------------------------
    private boolean isDuplicate(Service prospect) {
        // Compares the name against every listed service, ignoring case, so "Mail" and "mail"
        // count as the same.
        String pName = prospect.getName();
        for (Service s : services) {
            if (pName.compareToIgnoreCase(s.getName()) == 0) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    private void showAddDialog() {

        // Prepare the Dialog
        final Dialog dialog = new Dialog(this);
        // Kind comes from the spinner, so a new service's kind is always an entry from that list.
        dialog.setContentView(R.layout.srv_add);
        dialog.setTitle(getString(R.string.Add_Service));

        // Define references
        nameField = (EditText) dialog.findViewById(R.id.txtName);
        kindSpinner = (Spinner) dialog.findViewById(R.id.spinKind);
        identField = (EditText) dialog.findViewById(R.id.txtIdent);
        psw1Field = (EditText) dialog.findViewById(R.id.txtPsw1);
        psw2Field = (EditText) dialog.findViewById(R.id.txtPsw2);
        hintField = (EditText) dialog.findViewById(R.id.txtHint);
        ImageView btnEnr = (ImageView) dialog.findViewById(R.id.btnEnr);

        // On text change
        nameField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String typedName = String.valueOf(nameField.getText());
                // A name of at least three characters after trimming shows the save button. "  ab
                // " trims to 2 and hides it.
                if(typedName.trim().length() >= 3) {
                    btnEnr.setEnabled(true);
                    btnEnr.setVisibility(View.VISIBLE);
                } else {
                    btnEnr.setEnabled(false);
                    btnEnr.setVisibility(View.INVISIBLE);
                }
            }

            public void afterTextChanged(Editable editable) {}
        });

        // On click actions
        btnEnr.setOnClickListener(view -> onAddConfirmed(dialog, btnEnr, view));
        // Cancel only closes the dialog; nothing is written.
        final ImageView btnExitAdd = (ImageView) dialog.findViewById(R.id.btnExitAdd);
        btnExitAdd.setOnClickListener(view -> onAddExitClicked(dialog, view));

        // Run the dialog
        dialog.show();
    }

    /**
     * Static because it touches only the dialog.
     */
    private static void onAddExitClicked(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private void onAddConfirmed(Dialog dialog, ImageView btnEnr, View view) {
        // The id passed here is temporary; the object is rebuilt below with the row id that the
        // insert returns.
        Service prospect = new Service(database.countServices() + 1, nameField.getText().toString(), kindSpinner.getSelectedItem().toString(), identField.getText().toString(), psw1Field.getText().toString(), psw2Field.getText().toString(), hintField.getText().toString());
        if (!isDuplicate(prospect)) {
            // Keep the row id given by the database, so later updates and deletes hit this row
            prospect = new Service((int) database.insertService(prospect), prospect.getName(), prospect.getKind(), prospect.getIdent(), prospect.getPsw1(), prospect.getPsw2(), prospect.getHint());
            // adapter.add appends to services, so the new entry sits at the end until a sort.
            adapter.add(prospect);
            adapter.notifyDataSetChanged();
            Toast.makeText(getApplicationContext(), String.format("%s %s", nameField.getText(), getString(R.string.Msg_Add)), Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        } else {
            // The button stays hidden until the name text changes and the watcher shows it again.
            btnEnr.setEnabled(false);
            btnEnr.setVisibility(View.INVISIBLE);
            Toast.makeText(getApplicationContext(), String.format("%s %s", nameField.getText(), getString(R.string.Msg_Exist)), Toast.LENGTH_SHORT).show();
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void showEditDialog() {

        // Get selected service
        selectedService = adapter.getItem(selectedPosition);

        // Prepare the Dialog
        final Dialog dialog = new Dialog(this);
        // Name and kind are shown as plain text, not edit fields, since Service keeps both final.
        dialog.setContentView(R.layout.srv_edit);
        dialog.setTitle(getString(R.string.Edit_Service));

        // Define references
        titleView = (TextView) dialog.findViewById(R.id.editName);
        titleView.setText(selectedService.getName());
        kindImage = (ImageView) dialog.findViewById(R.id.editImg);
        kindImage.setImageResource(getKindIcon(selectedService.getKind()));
        identField = (EditText) dialog.findViewById(R.id.editIdent);
        identField.setText(selectedService.getIdent());
        psw1Field = (EditText) dialog.findViewById(R.id.editPsw1);
        psw1Field.setText(selectedService.getPsw1());
        psw2Field = (EditText) dialog.findViewById(R.id.editPsw2);
        psw2Field.setText(selectedService.getPsw2());
        hintField = (EditText) dialog.findViewById(R.id.editHint);
        hintField.setText(selectedService.getHint());
        ImageView btnUpd = (ImageView) dialog.findViewById(R.id.btnUpd);
        ImageView btnExitEdit = (ImageView) dialog.findViewById(R.id.btnExitEdit);

        // On click actions
        btnUpd.setOnClickListener(view -> onUpdateClicked(dialog, view));
        btnExitEdit.setOnClickListener(view -> onEditExitClicked(dialog, view));

        // Run the dialog
        dialog.show();
    }

    private static void onEditExitClicked(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private void onUpdateClicked(Dialog dialog, View v) {
        // The views are looked up again from this dialog. Changes go onto the same object held in
        // the list, so nothing needs re-adding.
        selectedService = adapter.getItem(selectedPosition);
        identField = (EditText) dialog.findViewById(R.id.editIdent);
        psw1Field = (EditText) dialog.findViewById(R.id.editPsw1);
        psw2Field = (EditText) dialog.findViewById(R.id.editPsw2);
        hintField = (EditText) dialog.findViewById(R.id.editHint);
        selectedService.setIdent(identField.getText().toString());
        selectedService.setPsw1(psw1Field.getText().toString());
        selectedService.setPsw2(psw2Field.getText().toString());
        selectedService.setHint(hintField.getText().toString());
        // Updates the row that matches the service's id.
        database.updateService(selectedService);
        // Re-sorts by name after every update, even if the list was sorted by kind before.
        adapter.sort(Service.comparator(false));
        adapter.notifyDataSetChanged();
        Toast.makeText(getApplicationContext(), String.format("%s %s", titleView.getText(), getString(R.string.Msg_Upd)), Toast.LENGTH_SHORT).show();
        dialog.dismiss();
    }

    // ================================================================================================
    // Event handlers
    // ================================================================================================

    // ---------------------------------------------------------------------------------------------
    private void onItemClicked(AdapterView<?> adapterView, View v, int position, long id) {
        // Stored before the dialog is built, because showServiceDialog reads it.
        selectedPosition = position;
        showServiceDialog();
    }

    // ---------------------------------------------------------------------------------------------
    private void onAddButtonClicked(View v) {
        showAddDialog();
    }

    // ---------------------------------------------------------------------------------------------
    private void onSortByNameClicked(View v) {
        // ArrayAdapter.sort reorders the backing services list in place and refreshes the view.
        adapter.sort(Service.comparator(false));
        Toast.makeText(getApplicationContext(), getString(R.string.Msg_Sort), Toast.LENGTH_SHORT).show();
    }

    // ---------------------------------------------------------------------------------------------
    private void onSortByKindClicked(View v) {
        adapter.sort(Service.comparator(true));
        Toast.makeText(getApplicationContext(), getString(R.string.Msg_Sort), Toast.LENGTH_SHORT).show();
    }

    // ---------------------------------------------------------------------------------------------
    private void onCopyClicked(Dialog dialog, View v) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Copies only psw1, and the clip is left on the clipboard.
        ClipData clip = ClipData.newPlainText("service password", selectedService.getPsw1());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getApplicationContext(), getString(R.string.Msg_Copy), Toast.LENGTH_SHORT).show();
        dialog.dismiss();
    }

    // ---------------------------------------------------------------------------------------------
    private void onDeleteClicked(Dialog dialog, View v) {
        // The row is deleted by id first, then the same index is removed from the list. get has to
        // run before remove.
        database.deleteService(services.get(selectedPosition));
        services.remove(selectedPosition);
        adapter.notifyDataSetChanged();
        // titleView still holds the name set by the detail dialog.
        Toast.makeText(getApplicationContext(), String.format("%s %s", titleView.getText(), getString(R.string.Msg_Del)), Toast.LENGTH_SHORT).show();
        dialog.dismiss();
    }

    // ============================================================================================
    // OnCreate event handler
    // ============================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Base call
        super.onCreate(savedInstanceState);

        // Content of the view
        setContentView(R.layout.layout_main);

        // Show the banner
        AdView adView = (AdView) this.findViewById(R.id.adView);
        // Loads the banner before the list is filled.
        adView.loadAd(new AdRequest.Builder().build());

        // Initialize the list
        ListView listView = (ListView) findViewById(R.id.listView);

        // Initialise database
        database = new ServiceDatabase(getApplicationContext());

        // Enable contextual menu
        registerForContextMenu(listView);

        // Click event on short press
        listView.setOnItemClickListener(this::onItemClicked);

        // Add button
        ImageView add = (ImageView) findViewById(R.id.btnAdd);
        add.setOnClickListener(this::onAddButtonClicked);

        // Sort by name button
        ImageView sort1 = (ImageView) findViewById(R.id.btnSort1);
        sort1.setOnClickListener(this::onSortByNameClicked);

        // Sort by kind button
        ImageView sort2 = (ImageView) findViewById(R.id.btnSort2);
        sort2.setOnClickListener(this::onSortByKindClicked);

        // Collect the list elements
        if (database.countServices() != 0) {
            // Rows arrive in table order, not sorted, until a sort button is pressed.
            services.addAll(database.getAllServices());
        }

        // Prepare the Adapter
        adapter = new ServiceAdapter();
        // The adapter wraps services, which is already filled at this point.
        listView.setAdapter(adapter);
    }
}
