/*
 * Runs a first-generation chair, made with ConnectMeChair to advertise and answer over Bluetooth
 * LE, through the dashboard's bridge: power state, scanning, saving and bonding, connecting, the
 * seat data stream and the error branches. Promise replies are read from the NativeResponse log by
 * id with promise(), and pushed events from the newest page script. Several tests first call
 * bondAndConnect, which ends on a new screen and replaces web and page, so later checks read that
 * screen.
 */
package com.ellanex.sae.dockme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ellanex.sae.dockme.activities.WebViewActivity;
import com.ellanex.sae.dockme.bluetooth.ClosurePeripheral;
import com.ellanex.sae.dockme.stubs.ConnectMeChair;
import com.ellanex.sae.dockme.utils.AppStorage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** A first-generation chair, reached through the web app's Android bridge as the page does. */
@RunWith(RobolectricTestRunner.class)
public class FirstGenerationTest {
    /**
     * Address, chassis number and serial of the chair most tests use; chassis and serial together
     * key its stored Bluetooth handle.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String CHASSIS = "CH-20250001";
    private static final String SERIAL = "CM-7001";
    private ConnectMeChair chair;
    private Activity web;
    private WebViewActivity.WebViewWrapper page;

    /**
     * Each test gets Bluetooth set up, the chair and a new dashboard.
     */
    @Before
    public void dashboard() {
        AppRun.bluetooth();
        chair = new ConnectMeChair(ADDRESS, CHASSIS);
        web = WebTest.dashboard();
        page = WebTest.bridge(web);
    }

    /** What the app resolved the page's promise with: its arguments after the id. */
    static String promise(String id) {
        // The reply log starts with the quoted id, so for id m1 the text after "m1" is returned,
        // such as , undefined , undefined; findFirst takes the oldest match, so ids must not
        // repeat within a test.
        String quoted = JSONObject.quote(id);
        AppRun.waitFor(() -> ShadowLog.getLogsForTag("NativeResponse").stream().anyMatch(log -> log.msg.startsWith(quoted)));
        return ShadowLog.getLogsForTag("NativeResponse").stream().filter(log -> log.msg.startsWith(quoted))
                .findFirst().get().msg.substring(quoted.length());
    }

    static void waitForScan() {
        // Polls until the LE scanner has an active scan, so an advertisement sent afterwards is
        // seen.
        AppRun.waitFor(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    private void bondAndConnect() {
        // Saves the chair's address with its chassis and serial, then bonds with protocol version
        // 1; each step must resolve with neither result nor error.
        page.saveMacAddress("m1", "{\"macAddress\":\"" + ADDRESS + "\",\"wcSerial\":\"" + CHASSIS + "\",\"pcSerial\":\"" + SERIAL + "\"}");
        assertEquals(", undefined , undefined", promise("m1"));
        page.bondWithWheelchair("b1", "{\"macAddress\":\"" + ADDRESS + "\",\"protocolVersion\":1}");
        assertEquals(", undefined , undefined", promise("b1"));
        // The page connects on a later visit, on a new screen
        web = AppRun.launch();
        page = WebTest.bridge(web);
        // This connect resolves without the chair advertising, so it goes by the address saved
        // above rather than a scan.
        page.connectToWheelchair("c1", CHASSIS, SERIAL);
        assertEquals(", undefined , undefined", promise("c1"));
    }

    @Test
    public void bluetoothStateReachesThePageUntilItUnsubscribes() {
        page.isBluetoothEnabled("e1");
        assertEquals(", { result: {state:true}}, undefined", promise("e1"));
        page.subscribeToBluetoothStatusChanged("s1");
        // Subscribing replies at once with the current power state.
        assertEquals(", { result: {state:\"poweredOn\"}}, undefined", promise("s1"));
        page.getBLEStatus("g1");
        assertEquals(", { result: {state:\"idle\"}}, undefined", promise("g1"));
        page.getBLEPermissions("g2");
        assertEquals(", { result: {granted:true}}, undefined", promise("g2"));

        // Turning Bluetooth off pushes the new state to the page as an event script, not a promise
        // reply.
        AppRun.bluetoothPower(false);
        assertEquals("onWheelchairStatusChanged({state:\"poweredOff\"})", WebTest.lastScript(web));
        page.unsubscribeToBluetoothStatusChanged();
        // After unsubscribing, powering back on pushes nothing, so the newest script is still the
        // poweredOff event.
        AppRun.bluetoothPower(true);
        assertEquals("onWheelchairStatusChanged({state:\"poweredOff\"})", WebTest.lastScript(web));
    }

    @Test
    public void aScanFindsTheChairOrTimesOutWithNone() {
        page.startWheelchairScan("s1");
        waitForScan();
        // Advertising while the scan runs resolves it with the chassis as serial number, the
        // address as identifier and protocol version 1.
        chair.advertise();
        String found = promise("s1");
        assertTrue(found, found.contains("serialNumber:\"" + CHASSIS + "\"") && found.contains("protocolVersion:1")
                && found.contains("identifier:\"" + ADDRESS + "\"") && found.contains("manufacturer:\"Ellanex\""));

        page.startWheelchairScan("s2");
        waitForScan();
        // With nothing advertising, a minute of idle clock ends the scan with no peripherals
        // found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(promise("s2").contains("message:\"No Peripherals found\""));

        page.startWheelchairScan("s3");
        waitForScan();
        // Stopping a running scan resolves the stop's own promise and ends the open scan with the
        // same no-peripherals reply.
        page.stopWheelchairScan("s4");
        assertEquals(", undefined , undefined", promise("s4"));
        assertTrue(promise("s3").contains("No Peripherals found"));
    }

    @Test
    public void aBondedChairConnectsStreamsItsSeatAndDisconnects() {
        bondAndConnect();
        page.subscribeToWheelchairStream();
        // With tilt 10, the back and leg rest values 40 and 30 come out as 30 and 20, each less
        // the tilt, and elevation 6 passes through.
        chair.moveSeat(10, 40, 30, 6);
        AppRun.waitFor(() -> WebTest.lastScript(web).startsWith("onWheelchairDataStream("));
        String data = WebTest.lastScript(web);
        // Back rest and leg rest are reported relative to the tilt
        assertTrue(data, data.contains("TiltAngle:10") && data.contains("ReclineAngle:30")
                && data.contains("LegRestAngle:20") && data.contains("Elevation:6"));

        page.unsubscribeFromWheelchairStream();
        // After unsubscribing, a new seat position must not reach the page, so the newest script
        // stays the last frame.
        chair.moveSeat(20, 40, 30, 6);
        AppRun.waitFor(() -> true);
        assertEquals(data, WebTest.lastScript(web));

        // A frame whose checksum does not add up is dropped
        page.subscribeToWheelchairStream();
        // Changes one byte of the chair's frame and broadcasts it on the peripheral's local data
        // action, so only the parsing side of the app sees it.
        byte[] corrupt = chair.frame();
        corrupt[corrupt.length - 3]++;
        LocalBroadcastManager.getInstance(web).sendBroadcast(
                new Intent(ClosurePeripheral.INTENT_DATA_AVAILABLE).putExtra("data", corrupt));
        AppRun.waitFor(() -> true);
        assertEquals(data, WebTest.lastScript(web));

        page.getBLEStatus("g1");
        // The status reads connected while the link is up and idle once the disconnect resolves.
        assertEquals(", { result: {state:\"connected\"}}, undefined", promise("g1"));
        page.disconnectFromWheelchair("d1");
        assertEquals(", undefined , undefined", promise("d1"));
        page.getBLEStatus("g2");
        assertEquals(", { result: {state:\"idle\"}}, undefined", promise("g2"));
    }

    @Test
    public void withoutAStoredHandleConnectScansForTheChair() {
        // With no handle saved for this chassis and serial, connecting starts a scan.
        page.connectToWheelchair("c1", CHASSIS, SERIAL);
        waitForScan();
        long started = SystemClock.uptimeMillis();
        // A second connect while the scan runs is told by the same scan, which then stops
        page.connectToWheelchair("c2", CHASSIS, SERIAL);
        chair.advertise();
        assertEquals(", undefined , undefined", promise("c1"));
        promise("c2");
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        // The address the scan found is saved under the chassis and serial.
        assertEquals(ADDRESS, AppStorage.getBluetoothHandle(CHASSIS, SERIAL));

        // A later scan runs its own time, whatever the first scan's timer said
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ConnectMeChair other = new ConnectMeChair("00:11:22:33:44:66", "CH-20250002");
        page.connectToWheelchair("c3", other.chassisNo, "CM-7002");
        waitForScan();
        // Moves the clock to 30.001 s after the first scan began; 5 s were already idled, so about
        // 25 s more pass, and the new scan must still be running there for c3 to resolve.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(started + 30_001 - SystemClock.uptimeMillis()));
        other.advertise();
        assertEquals(", undefined , undefined", promise("c3"));
    }

    @Test
    public void poweringOffDropsTheChairAndTheSessionComesBackWithTheScreen() {
        bondAndConnect();
        // Subscribing lets the power change below reach the page; the s1 reply is awaited only so
        // it has arrived.
        page.subscribeToBluetoothStatusChanged("s1");
        promise("s1");
        AppRun.bluetoothPower(false);
        page.getBLEStatus("g1");
        // Power off drops the connection, so the status is idle rather than connected.
        assertEquals(", { result: {state:\"idle\"}}, undefined", promise("g1"));

        AppRun.bluetoothPower(true);
        // Power coming back is logged, but the chair connects again only after the screen goes
        // through stop and restart, which also resolves the settings promise.
        AppRun.waitFor(() -> ShadowLog.getLogsForTag(WebViewActivity.class.getCanonicalName()).stream()
                .anyMatch(log -> log.msg.equals("Connected again")));
        page.goToBluetoothSettings("o1");
        AppRun.controller(web).pause().stop();
        AppRun.controller(web).restart().start().resume();
        assertEquals(", undefined , undefined", promise("o1"));
        AppRun.waitFor(() -> ShadowLog.getLogsForTag(WebViewActivity.class.getCanonicalName()).stream()
                .anyMatch(log -> log.msg.equals("Connected to " + CHASSIS)));
        assertEquals("onWheelchairStatusChanged({state:\"connected\"})", WebTest.lastScript(web));
    }

    @Test
    public void badInputAndAMissingPermissionTakeTheirErrorBranches() {
        // A chair that refuses to be taken over is not connected
        ConnectMeChair held = new ConnectMeChair("00:11:22:33:44:77", "CH-20250003");
        // This chair refuses to be taken over, so the connect after its advertisement resolves
        // with an error.
        held.refusesOwnership = true;
        page.connectToWheelchair("c1", held.chassisNo, "CM-7003");
        waitForScan();
        held.advertise();
        assertTrue(promise("c1").contains("error"));

        // A payload that is not JSON gets error code 100.
        page.saveMacAddress("m1", "not json");
        assertEquals(", undefined , { error: {code:100,message:\"Mac address not found\"}}", promise("m1"));

        // With Bluetooth off a scan fails at once with an error code.
        AppRun.bluetoothPower(false);
        page.startWheelchairScan("s1");
        assertTrue(promise("s1").contains("code:"));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.BLUETOOTH_SCAN);
        page.startWheelchairScan("s2");
        shadowOf(web).grantPermissions();
        // Answers the app's BLE permission request, under its request code, as denied, which ends
        // the scan with the unauthorized message.
        web.onRequestPermissionsResult(com.ellanex.sae.dockme.bluetoothNG.BlePermissionHandler.PERMISSION_REQUEST_BLE,
                new String[]{android.Manifest.permission.BLUETOOTH_SCAN}, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertTrue(promise("s2").contains("message:\"Unauthorized to use Bluetooth.\""));
    }
}
