// The run example (README): starts the app in Robolectric with receiver stand-ins paired, lets it
// run, then saves a PNG of the screen and prints the texts shown.
package standin;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.obdetia.skypro.ui.activity.MainActivity;
import com.obdetia.xgpsmanager.utils.SharedPrefHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowReceiverDevice.class, ShadowMockLocationManager.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void run() throws Exception {
        String[] names = System.getProperty("run.models", "XGPS160").split(",");
        FirmwareServer firmware = new FirmwareServer();
        for (int i = 0; i < names.length; i++) {
            names[i] = names[i].trim();
            firmware.publish(names[i], System.getProperty("run.firmware", "1.2.0"), 48 * 1024);
            names[i] += "-" + String.format("%06d", 402611 + i);
        }
        NtripCaster caster = new NtripCaster("rover", "secret");
        Application app = RuntimeEnvironment.getApplication();
        SharedPrefHelper.setString(app, "key_server", "127.0.0.1");
        SharedPrefHelper.setString(app, "key_port", String.valueOf(caster.getPort()));
        SharedPrefHelper.setString(app, "key_user", "rover");
        SharedPrefHelper.setString(app, "key_password", "secret");
        SharedPrefHelper.setBool(app, "key_network", Boolean.getBoolean("run.network"));
        SharedPrefHelper.setBool(app, "key_auto_mountpoint", true);
        AndroidHost host = new AndroidHost(app)
                .grantPermissions().bluetooth(true).pair(names).service();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.run(Long.parseLong(System.getProperty("run.seconds", "20")) * 1000);

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/run/screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + png.getAbsolutePath());
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
