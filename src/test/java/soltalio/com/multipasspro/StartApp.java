/*
 * This runner checks nothing. It starts whatever activity the manifest marks as the launcher, as
 * Android would, lets the splash run, then saves PNG images of the activity window and of the
 * latest dialog. It prints the paths and the dialog's title. NATIVE graphics mode is what lets
 * draw() produce real pixels.
 */
package soltalio.com.multipasspro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric, its host here: mvn test -Dtest=StartApp
 * Writes target/start-activity.png and target/start-dialog.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    // ---------------------------------------------------------------------------------------------
    @Test
    public void start() throws Exception {

        // The activity that the manifest registers for MAIN/LAUNCHER, started as Android would
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits the lookup to this app's own activities.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // resolveActivity gives null when nothing matches, and this line then throws.
        String name = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        intent.setClassName(context, name);
        // asSubclass throws if the resolved class is not an Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();

        // Let the splash run to its end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));

        // Screenshots of the window and of the dialog
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Activity: " + name);
        System.out.println("Screenshot: " + save(activity.getWindow().getDecorView(), "target/start-activity.png"));
        // Throws if no dialog has appeared within the 7 seconds.
        System.out.println("Screenshot: " + save(dialog.getWindow().getDecorView(), "target/start-dialog.png"));
        System.out.println("Dialog title: " + shadowOf(dialog).getTitle());
    }

    // ---------------------------------------------------------------------------------------------
    private static String save(View view, String path) throws IOException {
        // createBitmap throws when width or height is 0, which happens if the view was never laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return path;
    }
}
