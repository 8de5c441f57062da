/*
 * Drives a simulated second-generation chair through the web app's Android bridge, calling bridge
 * methods as the page does. Each reply is read with FirstGenerationTest.promise under its request
 * id. Every test starts from the signed-in dashboard with Bluetooth prepared by AppRun.bluetooth.
 * bondAndConnect and connect keep the order the bridge needs: bond, save the address with both
 * serials, then connect with protocol version 2. The tests cover scanning, bonding, streaming,
 * reconnecting after a dropped link, service reads and writes, and the error replies.
 */
package com.ellanex.sae.dockme;

import static com.ellanex.sae.dockme.FirstGenerationTest.promise;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.ellanex.sae.dockme.activities.WebViewActivity;
import com.ellanex.sae.dockme.bluetoothNG.PowerPlatformUUIDs.Characteristic;
import com.ellanex.sae.dockme.stubs.PowerPlatformChair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** A second-generation chair, reached through the web app's Android bridge as the page does. */
@RunWith(RobolectricTestRunner.class)
public class SecondGenerationTest {
    /**
     * Address and serial of the chair made in each setup; replies are searched for them.
     */
    private static final String ADDRESS = "66:77:88:99:AA:BB";
    private static final String SERIAL = "PP-4711";
    private PowerPlatformChair chair;
    private Activity web;
    private WebViewActivity.WebViewWrapper page;

    @Before
    public void dashboard() {
        AppRun.bluetooth();
        // The true flag makes this chair accept pairing, while the chair built with false in the
        // bonding test declines.
        chair = new PowerPlatformChair(ADDRESS, SERIAL, true);
        web = WebTest.dashboard();
        page = WebTest.bridge(web);
    }

    private static String bond(String address) {
        // Bond request JSON; protocolVersion 2 selects the second-generation path.
        return "{\"macAddress\":\"" + address + "\",\"protocolVersion\":2}";
    }

    private void bondAndConnect() {
        page.bondWithWheelchair("b1", bond(ADDRESS));
        // The wait lets the system bond finish before pairing is confirmed; ", undefined ,
        // undefined" is a reply with neither result nor error.
        AppRun.waitFor(() -> chair.device.getBondState() == BluetoothDevice.BOND_BONDED);
        chair.confirmPairing();
        assertEquals(", undefined , undefined", promise("b1"));
        connect();
    }

    private void connect() {
        // The serials saved here match the ones passed to connectToWheelchair next.
        page.saveMacAddress("m1", "{\"macAddress\":\"" + ADDRESS + "\",\"wcSerial\":\"WC-9\",\"pcSerial\":\"" + SERIAL + "\"}");
        page.connectToWheelchair("c0", "WC-9", SERIAL, 2);
        assertEquals(", undefined , undefined", promise("c0"));
    }

    private static boolean logged(String tag, String message) {
        // Matches whole log messages under a tag, not substrings.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void aScanTellsTheSecondGenerationAndReadsItsSerial() {
        page.startWheelchairScan("s1");
        // Waiting for the scan to run before the chair advertises keeps the advertisement from
        // being missed.
        FirstGenerationTest.waitForScan();
        chair.advertise();
        String found = promise("s1");
        assertTrue(found, found.contains("serialNumber:\"" + SERIAL + "\"") && found.contains("protocolVersion:2")
                && found.contains("identifier:\"" + ADDRESS + "\""));
    }

    @Test
    public void bondingIsAcceptedOnRequestSkippedWhenBondedAndRefusedByAChairThatDeclines() {
        // Both services are asked for before either is bound: each call gets its own
        page.startWheelchairScan("s1");
        page.bondWithWheelchair("b1", bond(ADDRESS));
        AppRun.waitFor(() -> chair.device.getBondState() == BluetoothDevice.BOND_BONDED);
        chair.confirmPairing();
        assertEquals(", undefined , undefined", promise("b1"));

        page.bondWithWheelchair("b2", bond(ADDRESS));
        // The chair is already bonded, so b2 resolves at once without pairing again.
        assertEquals(", undefined , undefined", promise("b2"));

        // Asked while the system is still bonding, it waits for that bond
        shadowOf(chair.device).setBondState(BluetoothDevice.BOND_BONDING);
        page.bondWithWheelchair("b4", bond(ADDRESS));
        // The test waits until the bridge listens for bond state broadcasts, or the change to
        // bonded would go unheard.
        AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(
                new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)));
        shadowOf(chair.device).setBondState(BluetoothDevice.BOND_BONDED);
        chair.confirmPairing();
        assertEquals(", undefined , undefined", promise("b4"));

        // This chair declines pairing, so its bond ends with error 12.
        new PowerPlatformChair("66:77:88:99:AA:CC", "PP-4712", false);
        page.bondWithWheelchair("b3", bond("66:77:88:99:AA:CC"));
        assertEquals(", undefined , { error: {code:12,message:\"Pairing information removed\"}}", promise("b3"));
    }

    @Test
    public void aConnectedChairStreamsItsSeatAndStateChanges() {
        // Bonded in an earlier session, so this is the first connect
        shadowOf(chair.device).setBondState(BluetoothDevice.BOND_BONDED);
        connect();
        AppRun.waitFor(() -> WebTest.lastScript(web).startsWith("onWheelchairDataStream("));
        // Tilt 153 reaches the page as TiltAngle:15, divided by ten with the fraction dropped;
        // elevation 42 passes unchanged.
        chair.set(Characteristic.TILT, 153);
        chair.set(Characteristic.ELEVATION, 42);
        AppRun.waitFor(() -> WebTest.lastScript(web).contains("TiltAngle:15") && WebTest.lastScript(web).contains("Elevation:42"));
        // The light colour is listened to as well
        AppRun.waitFor(() -> chair.notifies(Characteristic.LIGHTCOLOR));
        // A dropped link comes back on a new connection, and the old one is closed
        BluetoothGatt first = chair.link();
        chair.drop();
        // A new GATT link replaces the dropped one, and the old link must be closed.
        AppRun.waitFor(() -> chair.link() != first);
        assertTrue(shadowOf(first).isClosed());

        page.disconnectFromWheelchair("d1");
        // These log lines show the connection went from disconnected through connecting to
        // connected.
        assertTrue(logged(WebViewActivity.class.getCanonicalName(), "State change from disconnected to connecting"));
        assertTrue(logged(WebViewActivity.class.getCanonicalName(), "State change from connecting to connected"));
    }

    @Test
    public void servicesReadAndWriteWorkOnTheConnectedChair() {
        bondAndConnect();
        page.listServices("l1");
        String services = promise("l1");
        // The service list names each characteristic with its service and byte format, for example
        // lightColor as R|G|B|ColorMode.
        assertTrue(services, services.contains("\"service\":\"seatService\",\"name\":\"tilt\"")
                && services.contains("\"byteFormat\":\"R|G|B|ColorMode\""));

        chair.set(Characteristic.RECLINE, -30);
        page.readCharacteristic("r1", "{\"service\":\"seatService\",\"name\":\"recline\"}");
        // Reads return raw bytes in base-64; -30 is stored as 16 bits by int16, and those same
        // bytes must come back.
        assertTrue(promise("r1").contains("value:\"" + Base64.encodeToString(PowerPlatformChair.int16(-30), Base64.NO_WRAP) + "\""));

        // Blue in R|G|B|ColorMode order: red 0, green 0, blue 255, mode 1.
        byte[] blue = {0, 0, (byte) 255, 1};
        page.writeCharacteristic("w1", "{\"service\":\"lightingControlService\",\"name\":\"lightColor\",\"value\":\""
                + Base64.encodeToString(blue, Base64.NO_WRAP) + "\"}");
        assertEquals(", undefined , undefined", promise("w1"));
        assertArrayEquals(blue, chair.value(Characteristic.LIGHTCOLOR));
    }

    @Test
    public void badInputAndNoConnectionTakeTheirErrorBranches() {
        // Nothing is bonded yet, so connecting fails with error 12 and reads and listing answer
        // "Not connected".
        page.connectToWheelchair("c1", "WC-9", SERIAL, 2);
        assertEquals(", undefined , { error: {code:12,message:\"Pairing information removed\"}}", promise("c1"));
        page.readCharacteristic("r1", "{\"service\":\"seatService\",\"name\":\"tilt\"}");
        assertTrue(promise("r1").contains("message:\"Not connected\""));
        page.listServices("l1");
        assertTrue(promise("l1").contains("error:\"Not connected\""));
        // A chair out of reach: the attempt ends after 30 s, and its connection with it
        PowerPlatformChair away = new PowerPlatformChair("66:77:88:99:AA:DD", "PP-4713", true);
        // A chair out of reach never answers; link() turns non-null once a connect attempt has
        // been made.
        away.inReach = false;
        shadowOf(away.device).setBondState(BluetoothDevice.BOND_BONDED);
        page.saveMacAddress("m2", "{\"macAddress\":\"66:77:88:99:AA:DD\",\"wcSerial\":\"WC-8\",\"pcSerial\":\"PP-4713\"}");
        page.connectToWheelchair("c2", "WC-8", "PP-4713", 2);
        AppRun.waitFor(() -> away.link() != null);
        // Advancing 30 s of main-looper time reaches the connect timeout, which rejects c2 and
        // closes its link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(promise("c2").contains("error"));
        assertTrue(shadowOf(away.link()).isClosed());

        bondAndConnect();
        page.readCharacteristic("r2", "{\"service\":\"seatService\",\"name\":\"speed\"}");
        // An unknown name in a known service gets one error, and a known name under the wrong
        // service gets a read failure.
        assertTrue(promise("r2").contains("Invalid service or characteristic name"));
        page.readCharacteristic("r3", "{\"service\":\"driveService\",\"name\":\"tilt\"}");
        assertTrue(promise("r3").contains("message:\"Failed to read characteristic value\""));
        // "A" is not valid base-64, so the write is refused before anything reaches the chair.
        page.writeCharacteristic("w1", "{\"service\":\"seatService\",\"name\":\"tilt\",\"value\":\"A\"}");
        assertTrue(promise("w1").contains("bad base-64"));
    }
}
