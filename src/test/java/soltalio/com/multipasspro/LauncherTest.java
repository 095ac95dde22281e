package soltalio.com.multipasspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.patrick.multipass.multipasspro.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    // ---------------------------------------------------------------------------------------------
    // Job 1: the version line, then the first-password dialog once the logo has turned three times
    @Test
    public void startShowsVersionThenFirstPasswordDialog() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        TextView version = launcher.findViewById(R.id.versionView);
        assertEquals("Version 1.0", version.getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.editNewPsw));
    }
}
