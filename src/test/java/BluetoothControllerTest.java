/*
 * Tests the static BluetoothController the way the Haxe game calls it, with Robolectric's adapter,
 * device and socket shadows in place of the radio and the peer. The controller keeps its session
 * in static fields shared by all tests, so each test that starts a session ends with closeConnect,
 * which the last tests show stops the reader, switches Bluetooth off and resets the device list on
 * the next init. Reading, accepting and game callbacks happen on the controller's own threads, so
 * tests wait for their effects with await instead of checking at once. Game records every callback
 * so tests can assert what the game was told.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.belvaren.FireAndIce.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.haxe.nme.HaxeObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** The Bluetooth extension as the Haxe game calls it; Robolectric's shadows play the radio and the peer. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothControllerTest {

    /**
     * Records each callback instead of printing it; the list is synchronized because the
     * controller's threads add to it while the test thread reads it.
     */
    static class Game extends HaxeObject {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public Object call0(String function) {
            calls.add(function);
            return null;
        }

        @Override
        public Object call1(String function, Object arg0) {
            // Name and argument joined by one space, e.g. "reciveMessage fire 3".
            calls.add(function + " " + arg0);
            return null;
        }
    }

    private Activity activity;
    private BluetoothAdapter adapter;
    /**
     * JUnit makes a new test object per test, so each test starts with an empty call list.
     */
    private final Game game = new Game();

    @Before
    public void startApp() {
        // Each test gets a freshly started activity, which also sends the found broadcasts.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /** The radio finds a device and Android broadcasts it. */
    private void found(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling delivers the broadcast now, so the device is in the list when the next line runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Leaves a connected session with its reader running; the assert stops the test early if
     * connect fails.
     */
    private void connectToPhone() {
        BluetoothController.init(game);
        found("Phone", "00:11:22:33:44:02");
        assertTrue(BluetoothController.connect("Phone"));
    }

    /**
     * Polls every 10 ms for up to 500 tries, about 5 seconds, then asserts, so a condition that
     * never holds fails instead of hanging the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The peer sends text, and readStart's thread makes it the game's command. */
    private static void peerSendsCommand(String text) throws Exception {
        shadowOf(BluetoothController.socket).getInputStreamFeeder().write(text.getBytes("UTF-8"));
        // Waiting for this exact text keeps an earlier command from ending the wait, e.g. after
        // "ice 1" the wait for "ice 2" goes on until it arrives.
        await(() -> text.equals(BluetoothController.getCommand()));
    }

    @Test
    public void initSwitchesBluetoothOnAndScansForDevices() {
        // Off first, so an enabled adapter afterwards is init's doing.
        shadowOf(adapter).setEnabled(false);

        BluetoothController.init(game);

        assertTrue(adapter.isEnabled());
        assertTrue(adapter.isDiscovering());
        assertEquals("scan device begin", ShadowToast.getTextOfLatestToast());
        found("Tablet", "00:11:22:33:44:01");
        assertArrayEquals(new String[] {"Tablet"}, BluetoothController.sendUserToHaxe());
        BluetoothController.closeConnect();
    }

    @Test
    public void scanDeviceStartsADiscovery() {
        BluetoothController.init(game);
        // Stopped first, so discovering afterwards is scanDevice's doing.
        adapter.cancelDiscovery();

        BluetoothController.scanDevice();

        assertTrue(adapter.isDiscovering());
        BluetoothController.closeConnect();
    }

    @Test
    public void sendUserToHaxeListsEachFoundNameOnceInTheOrderFoundAndRestartsDiscovery() {
        BluetoothController.init(game);
        found("Tablet", "00:11:22:33:44:01");
        found("Phone", "00:11:22:33:44:02");
        // Same name from another address: three broadcasts yield two names, each listed once in
        // the order first found.
        found("Tablet", "00:11:22:33:44:03");
        // Stopped again, so discovering after the listing shows that sendUserToHaxe restarted it.
        adapter.cancelDiscovery();

        assertArrayEquals(new String[] {"Tablet", "Phone"}, BluetoothController.sendUserToHaxe());
        assertTrue(adapter.isDiscovering());
        // A device found after a listing is appended to the same list.
        found("Watch", "00:11:22:33:44:04");
        assertArrayEquals(new String[] {"Tablet", "Phone", "Watch"}, BluetoothController.sendUserToHaxe());
        BluetoothController.closeConnect();
    }

    @Test
    public void setDiscoverAsksToBeDiscoverableFor300sUnlessItIs() {
        // Connectable but not discoverable: the controller must ask, with a 300-second duration.
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        BluetoothController.setDiscover();

        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
        assertEquals(300, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        BluetoothController.setDiscover();
        // Already discoverable: no request is started, so the next started activity is null.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void connectJoinsTheFoundDeviceAndStartsReading() throws Exception {
        BluetoothController.init(game);
        found("Tablet", "00:11:22:33:44:01");
        found("Phone", "00:11:22:33:44:02");

        assertTrue(BluetoothController.connect("Phone"));

        // A connected socket and a live reading thread mean connect also started reading.
        assertTrue(BluetoothController.socket.isConnected());
        assertTrue(BluetoothController.listenThread.isAlive());
        BluetoothController.closeConnect();
    }

    @Test
    public void connectTriesAFailingConnectionFourTimesThenGivesFalse() throws Exception {
        BluetoothController.init(game);
        found("Phone", "00:11:22:33:44:02");
        final int[] attempts = {0};
        // A copy of the found devices that counts lookups by name; the test takes each lookup as
        // one connection attempt.
        BluetoothController.userMap = new HashMap<String, String>(BluetoothController.userMap) {
            @Override
            public String get(Object name) {
                attempts[0]++;
                return super.get(name);
            }
        };
        // A socket to the Phone's address with the controller's MY_UUID is set to refuse with an
        // IOException, so the controller's connect fails.
        BluetoothSocket refused = ShadowBluetoothDevice.newInstance("00:11:22:33:44:02")
                .createRfcommSocketToServiceRecord(BluetoothController.MY_UUID);
        shadowOf(refused).setConnectException(new IOException("refused"));
        refused.close();

        assertFalse(BluetoothController.connect("Phone"));
        // Four tries in all, and the counter is back at 0 so a later connect gets its full count
        // again.
        assertEquals(4, attempts[0]);
        assertEquals(0, BluetoothController.connectAttempts);
        BluetoothController.closeConnect();
    }

    @Test
    public void startListenerTellsTheGameWhenAPeerConnectsAndReadsIt() throws Exception {
        BluetoothController.init(game);
        BluetoothController.startListener();

        // The shadow server socket's accept then returns a socket for this device, as if a peer
        // had connected.
        shadowOf(BluetoothController.mmServerSocket).deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:05"));

        // Both happen on the listener's thread: the game is told through call0, and then the
        // reader starts on the accepted socket.
        await(() -> game.calls.contains("reciveConnect"));
        await(() -> BluetoothController.listenThread != null);
        // Proves the reader reads from the accepted socket.
        peerSendsCommand("ready");
        BluetoothController.closeConnect();
    }

    @Test
    public void aFailedAcceptShowsItsErrorOnTheUiThread() throws Exception {
        BluetoothController.init(game);
        BluetoothController.startListener();
        // Kept before interrupting, since the thread is needed to wait for it to end.
        Thread listener = BluetoothController.waitSocketThread;

        listener.interrupt(); // the shadow's accept() then fails
        listener.join(5000);

        // The error toast is posted to the UI thread, so until the looper is idled the latest
        // toast is still startListener's.
        assertEquals("start listener", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // The expected text ends in a space.
        assertEquals("connect error ", ShadowToast.getTextOfLatestToast());
        BluetoothController.closeConnect();
    }

    @Test
    public void sendWritesToThePeerAndTellsTheGame() throws Exception {
        connectToPhone();

        assertTrue(BluetoothController.send("fire 3"));

        // The sink holds what was written to the peer; available() covers all of it.
        InputStream peer = shadowOf(BluetoothController.socket).getOutputStreamSink();
        byte[] received = new byte[peer.available()];
        peer.read(received);
        assertEquals("fire 3", new String(received, "UTF-8"));
        // Exactly one callback, carrying the sent text.
        assertEquals(Collections.singletonList("reciveMessage fire 3"), game.calls);
        BluetoothController.closeConnect();
    }

    @Test
    public void sendGivesFalseWhenThePeerIsGone() throws Exception {
        connectToPhone();
        // A closed sink makes writes fail, as if the peer had gone: send gives false and the game
        // hears nothing.
        shadowOf(BluetoothController.socket).getOutputStreamSink().close();

        assertFalse(BluetoothController.send("fire 3"));
        assertTrue(game.calls.isEmpty());
        BluetoothController.closeConnect();
    }

    @Test
    public void getCommandGivesThePeersLatestText() throws Exception {
        connectToPhone();

        peerSendsCommand("ice 1");
        // A second command replaces the first, so getCommand always gives the latest.
        peerSendsCommand("ice 2");
        BluetoothController.closeConnect();
    }

    @Test
    public void theReaderStopsWhenTheConnectionFails() throws Exception {
        connectToPhone();
        Thread reader = BluetoothController.listenThread;

        // A stream whose available() throws, as a reset connection does; the running reader must
        // end on it.
        BluetoothController.inputStream = new InputStream() {
            @Override
            public int available() throws IOException {
                throw new IOException("Connection reset by peer");
            }

            @Override
            public int read() {
                return -1;
            }
        };

        // Waits up to 5 seconds for the reader to end, then asserts that it did.
        reader.join(5000);
        assertFalse(reader.isAlive());
        BluetoothController.closeConnect();
    }

    @Test
    public void closeConnectEndsTheSessionAndSwitchesBluetoothOffAndMayBeCalledTwice() throws Exception {
        connectToPhone();
        BluetoothSocket socket = BluetoothController.socket;
        Thread reader = BluetoothController.listenThread;

        BluetoothController.closeConnect();

        assertFalse(socket.isConnected());
        reader.join(5000);
        assertFalse(reader.isAlive());
        assertFalse(adapter.isEnabled());
        assertEquals("bluetooth disconnected", ShadowToast.getTextOfLatestToast());
        // A device found after closeConnect leaves the list as it was.
        found("Tablet", "00:11:22:33:44:01");
        assertArrayEquals(new String[] {"Phone"}, BluetoothController.sendUserToHaxe());

        // A second closeConnect shows no further toast, so calling it twice is harmless.
        int toasts = ShadowToast.shownToastCount();
        BluetoothController.closeConnect();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void aSecondInitStartsWithAnEmptyDeviceList() {
        BluetoothController.init(game);
        found("Tablet", "00:11:22:33:44:01");
        found("Phone", "00:11:22:33:44:02");
        assertEquals(2, BluetoothController.sendUserToHaxe().length);
        BluetoothController.closeConnect();

        // A second init empties the list, so only the new names show.
        BluetoothController.init(game);
        found("Watch", "00:11:22:33:44:03");
        found("Dragon", "00:11:22:33:44:04");
        assertArrayEquals(new String[] {"Watch", "Dragon"}, BluetoothController.sendUserToHaxe());
        BluetoothController.closeConnect();
    }
}
