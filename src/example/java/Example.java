/*
 * Runs the game's Bluetooth and ad paths once, in the order the game would call them, and prints
 * each outcome instead of asserting it. BluetoothController keeps its session in static fields, so
 * the steps depend on each other: init comes before the found broadcasts, the looper is idled
 * before sendUserToHaxe, and connect must succeed before BluetoothController.socket can be fed or
 * read. The ad part reuses the launched activity, hosts both banners in one RelativeLayout,
 * fetches them from a local AdServer and stops that server at the end.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.Display;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.am.adlib.BannerPreview;
import com.am.adlib.FullScreenBannerPreview;
import com.belvaren.FireAndIce.MainActivity;

import java.io.InputStream;
import java.util.Arrays;

import org.haxe.nme.GameActivity;
import org.haxe.nme.HaxeObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Not a test: starts the app as Android does, under Robolectric, then does the Haxe game's part and prints
 * each result. Robolectric plays the radio and the peer; the ad server is the stand-in in stubs/adserver.
 * Run with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private static void print(String line) {
        System.out.println("example: " + line);
    }

    @Test
    public void run() throws Exception {
        // The intent comes from the manifest Robolectric loaded; if the package had no launcher
        // activity it would be null and getComponent() below would throw.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.belvaren.FireAndIce");
        // setup() runs onCreate through onResume, so the engine has recorded its instance before
        // the comparison printed below.
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        print("launch intent opened " + launch.getComponent().getClassName()
                + ", handed out by GameActivity.getInstance(): " + (GameActivity.getInstance() == activity));

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Switching Bluetooth off first makes the printed "on" state show what init did.
        adapter.disable();
        BluetoothController.init(new HaxeObject());
        print("init: Bluetooth on " + adapter.isEnabled() + ", toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        String[][] devices = {{"Tablet", "00:11:22:33:44:01"}, {"Phone", "00:11:22:33:44:02"}};
        for (String[] found : devices) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(found[1]);
            shadowOf(device).setName(found[0]);
            // Robolectric delivers these broadcasts through the main looper, so the receiver only
            // sees the devices once the looper is idled below.
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        shadowOf(Looper.getMainLooper()).idle();
        print("sendUserToHaxe: " + Arrays.toString(BluetoothController.sendUserToHaxe()));
        print("connect(\"Phone\"): " + BluetoothController.connect("Phone"));
        // Bytes written to the shadow socket's input feeder are read by the controller's reading
        // thread as if the peer had sent them.
        shadowOf(BluetoothController.socket).getInputStreamFeeder().write("move 3 4".getBytes("UTF-8"));
        // The command arrives on another thread, so this polls every 10 ms for up to 500 tries,
        // about 5 seconds; if nothing arrives, null is printed.
        for (int i = 0; i < 500 && BluetoothController.getCommand() == null; i++) {
            Thread.sleep(10);
        }
        print("getCommand: " + BluetoothController.getCommand());
        print("send(\"move 5 6\"): " + BluetoothController.send("move 5 6"));
        InputStream peer = shadowOf(BluetoothController.socket).getOutputStreamSink();
        // The sink holds everything send wrote, so available() sizes the buffer for the whole
        // message.
        byte[] received = new byte[peer.available()];
        peer.read(received);
        print("the peer received: " + new String(received, "UTF-8"));
        BluetoothController.closeConnect();
        print("closeConnect: Bluetooth on " + adapter.isEnabled() + ", toast \"" + ShadowToast.getTextOfLatestToast() + "\"");

        AdServer server = new AdServer();
        RelativeLayout layout = new RelativeLayout(activity);
        activity.setContentView(layout);
        Display display = activity.getWindowManager().getDefaultDisplay();
        // BannerPreview is a singleton; calling setBannerSettings, then setURL, then
        // smallAdPreview is the order the tests also use.
        BannerPreview banner = BannerPreview.getInstance();
        banner.setBannerSettings(7, layout, activity, display, display.getRotation());
        banner.setURL(server.url(7));
        banner.smallAdPreview();
        // The fetch runs off the main thread and hands its result back through the main looper, so
        // each round sleeps and then idles the looper until the banner is added, for at most about
        // 5 seconds.
        for (int i = 0; i < 500 && layout.getChildCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // For app 7 the banner is as wide as the display's shorter side and 50/320 of that high,
        // e.g. 320 wide gives 320x50.
        print("small banner of app 7: placement " + banner.HTMLParams + ", shown " + (banner.webview.getParent() == layout)
                + " at " + banner.layoutParams.width + "x" + banner.layoutParams.height
                + ", page " + shadowOf(banner.webview).getLastLoadedUrl());
        banner.hideAd();
        print("hideAd: shown " + (banner.webview.getParent() == layout));

        FullScreenBannerPreview fullScreen = new FullScreenBannerPreview(server.url(8), layout, activity, display, display.getRotation());
        fullScreen.show();
        print("full-screen banner: progress dialog showing " + ShadowDialog.getLatestDialog().isShowing());
        // The full-screen banner keeps its WebView in a private field, so it is read by
        // reflection.
        WebView page = ReflectionHelpers.getField(fullScreen, "webview");
        // Robolectric's WebView never loads pages, so the load's end is signalled by hand to let
        // the banner drop its progress dialog and add itself.
        shadowOf(page).getWebViewClient().onPageFinished(page, server.url(8));
        print("page finished: progress dialog showing " + ShadowDialog.getLatestDialog().isShowing()
                + ", banner fills the layout at " + page.getLayoutParams().width + "x" + page.getLayoutParams().height);
        fullScreen.closeBanner();
        print("closeBanner: shown " + (page.getParent() == layout));
        server.stop();
    }
}
