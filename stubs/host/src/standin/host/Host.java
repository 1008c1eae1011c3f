// Stand-in for the phone and the VK sign-in page under Robolectric (the app's host here), used by the
// tests and the start command: it starts the stand-in servers, gives the installed app its signing
// certificate, the location permission and a position (as a device would), hands the SDK the token
// the sign-in page would return, and waits for the app's background work by idling the main looper.
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.backend.MyApiServer;
import standin.vkapi.VkApiStandIn;

public final class Host {

    /** The stand-in data's place: everybody nearby is around it. */
    public static final double LAT = 55.7539, LONG = 37.6208;

    private Host() {
    }

    /** Fresh stand-in servers and a device that has the app installed, with a position. */
    public static Application device() {
        VkApiStandIn.start();
        VkApiStandIn.reset();
        MyApiServer.start();
        MyApiServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        // The SDK keeps the token in a static that outlives one run of the app
        VKSdk.logout();
        // A fixed value, not the APK's real signing certificate.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        // Granted up front, while a phone running Android 6 or later asks the user.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LONG);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(location);
        return app;
    }

    /** Signs in as this user of the stand-in's data: the SDK keeps the token the sign-in page returns. */
    public static void signIn(int userId) {
        Map<String, String> token = new HashMap<>();
        token.put(VKAccessToken.ACCESS_TOKEN, VkApiStandIn.tokenFor(userId));
        token.put(VKAccessToken.USER_ID, String.valueOf(userId));
        // On VK's sign-in, 0 marks a token that does not expire.
        token.put(VKAccessToken.EXPIRES_IN, "0");
        token.put(VKAccessToken.HTTPS_REQUIRED, "1");
        VKAccessToken.tokenFromParameters(token).save();
    }

    /**
     * Runs the main looper until the condition holds, letting its clock follow real time so that
     * delayed tasks come due while background work goes on; fails after 15 s.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Unlike a phone's, Robolectric's main looper runs posted tasks only when it is idled,
            // as here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
