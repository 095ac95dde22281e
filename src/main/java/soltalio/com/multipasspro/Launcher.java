/*
 * Plays a logo rotation, then loads a salted PBKDF2 hash from preferences and shows a
 * first-password dialog if none is saved, or a login dialog if one is. A correct login, or a new
 * password that passes the rules, opens Main and finishes this activity. From the login dialog the
 * user can switch to a change dialog, which checks the old password before saving a new one.
 * Repeated wrong passwords wipe the services table and quit. The handlers share savedPassword,
 * failCount, the database and the EditText fields, all of which loadPasswordAndStart or the dialog
 * builders must set before any click arrives.
 */
package soltalio.com.multipasspro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.patrick.multipass.multipasspro.R;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

@SuppressWarnings("unused")
public class Launcher extends Activity {


    // Variables
//-----------------------------------------------------------------------------
    private EditText      typedPassword;
    /**
     * Reassigned each time the first-password or change dialog is built, so handlers always read
     * the fields of the dialog shown last.
     */
    private EditText      oldPasswordField;
    private EditText      newPasswordField;
    /**
     * Boxed and null until loadPasswordAndStart sets it to 0; checkPassword unboxes it, so a call
     * before that would throw a NullPointerException.
     */
    private Integer       failCount;
    /**
     * Holds "salt:hash": 32 hex digits of salt, a colon, then 40 hex digits of hash, 73 characters
     * in all. It is empty when no password has been saved.
     */
    private String        savedPassword;
    private ServiceDatabase database;
    /**
     * Set by the change dialog once the old password is accepted; nothing in this class sets it
     * back to false, so it stays true for the life of the activity.
     */
    private boolean       passwordVerified = false;


    // ############################################################################
    //                                  Password Security
    // ############################################################################
    
    //-----------------------------------------------------------------------------
    // Salted hash of a password ("salt:hash" in hex), saved in its place
    private static String hashPassword(String password, String salt) {
        try {
            // 10000 iterations with a 160-bit key gives 20 bytes, the size of one SHA-1 output.
            // The salt passed in is the hex text's bytes, not the raw random bytes, and the hex
            // digits encode the same in any ASCII-based charset.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(), 10000, 160);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            // BigInteger(1, ...) reads the bytes as a positive number, and %040x pads it with
            // leading zeros to 40 digits. A hash whose first byte is 0x00 therefore still yields
            // 40 characters and the 73-character form.
            return salt + ":" + String.format("%040x", new BigInteger(1, hash));
        } catch (GeneralSecurityException e) {
            // The checked exception is rethrown unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    //-----------------------------------------------------------------------------
    // Same, with a new random salt
    private static String hashPassword(String password) {
        // 16 random bytes print as exactly 32 hex digits with %032x, which is the length
        // isSavedPassword cuts off as the salt.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return hashPassword(password, String.format("%032x", new BigInteger(1, salt)));
    }

    //-----------------------------------------------------------------------------
    // Does the typed password give the saved hash, with its salt
    private boolean isSavedPassword(String typed) {
        // Reuses the first 32 characters as the salt, rehashes the typed text with it, and
        // compares the whole "salt:hash" strings. savedPassword must already be in hashed form,
        // which loadPasswordAndStart ensures before any dialog appears.
        return hashPassword(typed, savedPassword.substring(0, 32)).equals(savedPassword);
    }

    //-----------------------------------------------------------------------------
    private Integer checkPassword(EditText editField) {

        // Returns 0 for a match, 1 to retry and 2 when attempts run out. failCount starts at 0, so
        // wrong tries one to four raise it to 4 and return 1, and the fifth wrong try sees 4 > 3
        // and returns 2. The count is shared by the login and change dialogs.
        boolean passwordIsValid = isSavedPassword(editField.getText().toString());

        if (passwordIsValid) {
            return 0;
        } else {
            // Give a hint
            editField.setError(getString(R.string.Msg_Wrong));
            if (failCount > 3) {
                return 2; // Error
            } else {
                ++failCount;
                return 1; // Retry
            }
        }
    }

    //-----------------------------------------------------------------------------
    private void goToMain() {
        // Main is started first and this activity finished last, so Back from Main does not return
        // to the login screen.
        startActivity(new Intent(this, Main.class));
        overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
        finish();
    }
    
    //-----------------------------------------------------------------------------
    private void showLoginDialog() {

        // Prepare the dialog
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dial_login);
        dialog.setTitle(getString(R.string.hint_psw1));
  
      // Define references
        typedPassword = (EditText)  dialog.findViewById(R.id.typedPsw);
        // The check button hashes the typed text; the change button moves to the password change
        // dialog.
        ImageView btnCheckPsw = (ImageView) dialog.findViewById(R.id.btnCheckPsw);
        Button btnChangePsw = (Button) dialog.findViewById(R.id.btnChangePsw);

        // On clicks
        btnCheckPsw.setOnClickListener(v -> onCheckPasswordClicked(dialog, v));
        // The change dialog asks for the old password too, so switching dialogs does not skip the
        // check.
        btnChangePsw.setOnClickListener(v -> onChangePasswordClicked(dialog, v));

        // Run the dialog
        dialog.show();
    }

    /**
     * Returns true only when all five rules hold; otherwise it marks the field with one message
     * and returns false.
     */
    private boolean validatePassword(EditText editField) {

        boolean hasValidLength;
        boolean hasLowerCase;
        boolean hasUpperCase;
        boolean hasSpecialChar;
        boolean hasNumber;
        boolean passwordIsValid;

        String currentPassword = editField.getText().toString();

        // Ten characters is the minimum: "Abcdefgh1!" has exactly 10 and passes this rule.
        hasValidLength = (currentPassword.length() >= 10);
        // The text has an upper-case letter when it differs from its own lower-case form.
        hasUpperCase   = !currentPassword.equals(currentPassword.toLowerCase());
        hasLowerCase   = !currentPassword.equals(currentPassword.toUpperCase());
        hasNumber      = (currentPassword.matches(".*\\d.*"));
        // Any character other than an ASCII letter, digit or space counts as special. A space
        // alone does not, so "Abcdefgh12" fails here.
        hasSpecialChar = !(currentPassword.matches("[A-Za-z0-9 ]*"));

        passwordIsValid = (hasValidLength && hasLowerCase && hasUpperCase && hasNumber && hasSpecialChar);

        if (!passwordIsValid) {
            int message;
            // Rules are reported in the order length, upper case, lower case, special, number, and
            // only the first failing one is shown. "abcdefgh12" therefore shows msgPsw2.
            if (!hasValidLength) {
                message = R.string.msgPsw1;
            } else if (!hasUpperCase) {
                message= R.string.msgPsw2;
            } else if (!hasLowerCase) {
                message = R.string.msgPsw3;
            } else if (!hasSpecialChar) {
                message = R.string.msgPsw4;
            } else {
                // Reached only when the digit rule is the one that failed.
                message = R.string.msgPsw5;
            }
            editField.setError(getString(message));
        }
        return passwordIsValid;
        
    }

    //-----------------------------------------------------------------------------
    private void showFirstPasswordDialog() {

        // Prepare the dialog
        final Dialog dialog = new Dialog(this);
        // In this dialog oldPasswordField holds the confirmation entry, which is compared with the
        // new password rather than with a saved one.
        dialog.setContentView(R.layout.dial_firstpassword);
        dialog.setTitle(getString(R.string.hint_psw1));

        // Define references
        oldPasswordField = (EditText) dialog.findViewById(R.id.editOldPsw);
        newPasswordField = (EditText) dialog.findViewById(R.id.editNewPsw);
        ImageView btnPsw     = (ImageView) dialog.findViewById(R.id.btnPsw);
        ImageView btnExitPsw = (ImageView) dialog.findViewById(R.id.btnExitPsw);

        // On clicks
        btnPsw.setOnClickListener(v -> onNewPasswordSaved(dialog, v));
        // Leaving here saves nothing, so the next launch shows this dialog again.
        btnExitPsw.setOnClickListener(this::onExitClicked);

        // Run the dialog
        dialog.show();
    }


    // Event handlers
    //-----------------------------------------------------------------------------
    // Login dialog - Check the typed password
    private void onCheckPasswordClicked(Dialog dialog, View v) {
        // checkPassword has already set the error on the field for results 1 and 2.
        int checkResult = checkPassword(typedPassword);

        if (checkResult == 1) {
            // Incorrect password
            typedPassword.setError(getString(R.string.Msg_Wrong));
        } else if (checkResult == 2) {
            // Too many attempts -> wipe the services and quit
            database.clearServices();
            // The helper is closed before finish, after the table has been dropped and recreated
            // empty.
            database.close();
            finish();
        } else {
            // The dialog is dismissed before the activity change so it is not left attached to a
            // finishing activity.
            dialog.dismiss();
            goToMain();
        }
    }

    //-----------------------------------------------------------------------------
    // Login dialog - Switch to the password change dialog
    private void onChangePasswordClicked(Dialog dialog, View v) {
        // Only the dialog is swapped; failCount and savedPassword carry over into the change
        // dialog.
        dialog.dismiss();
        showPasswordDialog();
    }

    //-----------------------------------------------------------------------------
    // 1st password dialog - Save the password
    private void onNewPasswordSaved(Dialog dialog, View v) {

        // Both entries must be equal before the rules are checked; a mismatch marks the first
        // field and keeps the dialog open.
        boolean passwordsMatch = newPasswordField.getText().toString().equals(oldPasswordField.getText().toString());

        if (passwordsMatch) {
            // On failure validatePassword has already set the error, and the dialog stays open for
            // another try.
            if (validatePassword(newPasswordField)) {
                savePassword(newPasswordField.getText().toString());
                dialog.dismiss();
                goToMain();
            }
        } else {
            // Passwords don't match
            oldPasswordField.setError(getString(R.string.Msg_Wrong));
        }
    }
    
    //-----------------------------------------------------------------------------
    // 1st password dialog - Cancel button
    private void onExitClicked(View v) {
        // No password is saved on this path, and the activity closes after the toast.
        Toast.makeText(getApplicationContext(), getString(R.string.Msg_Wrong), Toast.LENGTH_SHORT).show();
        finish();
    }

    //-----------------------------------------------------------------------------
    // Password change dialog - Confirm button
    private void onPasswordCheckClicked(Dialog dialog, View v) {
        // A mismatch goes through checkPassword so the failure counts toward the limit and can
        // trigger the wipe.
        if (!isSavedPassword(oldPasswordField.getText().toString())) {
            int checkResult = checkPassword(oldPasswordField);

            if (checkResult == 2) {
                // Too many attempts -> wipe the services and quit
                database.clearServices();
                database.close();
                finish();
            } else if (checkResult != 1) {
                // Correct
                passwordVerified = true;
            }
        } else {
            passwordVerified = true;
        }

        // After the old password is accepted, the new one must still pass the rules. If it fails,
        // the dialog stays open and passwordVerified stays true.
        if (passwordVerified) {
            if (validatePassword(newPasswordField)) {
                savePassword(newPasswordField.getText().toString());
                dialog.dismiss();
                goToMain();
            }
        } else {
            // Password incorrect
            oldPasswordField.setError(getString(R.string.Msg_Wrong));
        }
    }

    //-----------------------------------------------------------------------------
    // Password change dialog - Cancel button
    private void onExitPasswordClicked(Dialog dialog, View v) {
        // The null check short-circuits, so isSavedPassword never reads a null. Main opens only
        // when the old-password field holds the saved password; otherwise the app quits.
        if ((savedPassword == null) || !isSavedPassword(oldPasswordField.getText().toString())) {
            Toast.makeText(getApplicationContext(), getString(R.string.Msg_Wrong), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            dialog.dismiss();
            goToMain();
        }
    }
    
    //-----------------------------------------------------------------------------
    // Password change dialog
    private void showPasswordDialog() {

        // Prepare the dialog
        final Dialog dialog = new Dialog(this);
        // This dialog uses the same view ids as the first-password dialog, but its buttons are
        // wired to the check and cancel handlers instead.
        dialog.setContentView(R.layout.dial_password);
        dialog.setTitle(getString(R.string.hint_psw1));

        // Define references
        oldPasswordField = (EditText) dialog.findViewById(R.id.editOldPsw);
        newPasswordField = (EditText) dialog.findViewById(R.id.editNewPsw);
        ImageView btnPsw     = (ImageView) dialog.findViewById(R.id.btnPsw);
        ImageView btnExitPsw = (ImageView) dialog.findViewById(R.id.btnExitPsw);

        // On clicks
        btnPsw.setOnClickListener(v -> onPasswordCheckClicked(dialog, v));
        btnExitPsw.setOnClickListener(v -> onExitPasswordClicked(dialog, v));

        // Run the dialog
        dialog.show();
    }

    //-----------------------------------------------------------------------------
    // Save the new password's hash in preferences
    private void savePassword(String password) {

        // Prepare preference writing
        SharedPreferences.Editor   preferenceEditor = getSharedPreferences("myPref", MODE_PRIVATE).edit();
        // Every save draws a new random salt, so saving the same password twice stores two
        // different strings.
        preferenceEditor.putString("myPsw", hashPassword(password));
        Toast.makeText(getApplicationContext(), getString(R.string.Msg_Good), Toast.LENGTH_SHORT).show();
        // apply queues the write to disk in the background, so the order of the toast and the
        // write does not matter.
        preferenceEditor.apply();
    }


    // Finally load the password from preferences and start
    //-----------------------------------------------------------------------------
    private void loadPasswordAndStart() {

        // Get saved password from Preferences
        SharedPreferences mySharedPreferences = getSharedPreferences("myPref", MODE_PRIVATE);
        // An empty default makes a missing key fall into the first-password branch.
        savedPassword = mySharedPreferences.getString("myPsw", "");

        // Initialise database
        database = new ServiceDatabase(getApplicationContext());
        // The failure count restarts at 0 on each launch.
        failCount = 0;
        if ((savedPassword == null) || (savedPassword.isEmpty())) {
            showFirstPasswordDialog();
        } else {
            // A password saved in plain text before is hashed in its place (the rules
            // ask for an upper-case letter, so a plain one never looks like a hash)
            if (!savedPassword.matches("[0-9a-f]{32}:[0-9a-f]{40}")) {
                // The pattern matches only the exact 73-character "salt:hash" form, so any other
                // stored text is treated as a plain password and rehashed with a new salt.
                savedPassword = hashPassword(savedPassword);
                mySharedPreferences.edit().putString("myPsw", savedPassword).apply();
            }
            // From here on savedPassword is always in hashed form, which isSavedPassword depends
            // on.
            showLoginDialog();
        }

    }


    // ############################################################################
    //                              onCreate event handler
    // ############################################################################

    //-----------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Call superclass
        super.onCreate(savedInstanceState);

        // Content of the view
        setContentView(R.layout.layout_launcher);

        // Animate logo
        ImageView nameView = (ImageView) findViewById(R.id.nameView);
        // Pivots at 0.5 of the view's own width and height, so the logo spins about its centre.
        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Two repeats in REVERSE mode play forward, back, then forward: three runs of 2000 ms, 6
        // seconds before onAnimationEnd.
        anim.setRepeatCount(2);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setDuration(2000);
        anim.setInterpolator(new LinearInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation a) {}
            public void onAnimationRepeat(Animation a) {}
            public void onAnimationEnd(Animation a) {
                // Password loading waits for the animation to end, so no dialog covers the logo
                // while it spins.
                loadPasswordAndStart();
            }
        });
        nameView.startAnimation(anim);

        // Fill version
        TextView versionField = (TextView) findViewById(R.id.versionView);
        try {
            // Reads this package's own versionName to fill the version text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionField.setText(String.format(getString(R.string.appli_version), pInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the version text keeps its layout value and startup carries on.
            e.printStackTrace();
        }
        
    }

}
