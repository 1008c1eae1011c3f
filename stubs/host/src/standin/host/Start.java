// The start command's host run (stand-in for launching the app on a phone): starts the stand-in
// servers, optionally signs in as the stand-in data's user, launches the launcher activity under
// Robolectric, prints what the screen shows and writes a PNG of it to target/start.png.
// Run: mvn -q test -Dtest=Start [-Dsigned.in=false]
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbera.ktoreadom.view.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.vkapi.VkApiStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void launch() throws Exception {
        Host.device();
        if (!"false".equals(System.getProperty("signed.in"))) Host.signIn(VkApiStandIn.me());
        Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Robolectric only records a started activity, so the handover that a phone makes by
        // itself is done by hand below.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            // Signed in: the launcher hands over to the main screen, as on a phone
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        final Activity shown = activity;
        Host.waitFor("the screen to load", () -> shown.findViewById(com.talbera.ktoreadom.R.id.progressBarRL) == null
                || shown.findViewById(com.talbera.ktoreadom.R.id.progressBarRL).getVisibility() != View.VISIBLE);
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(root);
        // Laid out by hand at a fixed 1080 by 1920 pixels, while a phone sizes the window to its
        // display.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
