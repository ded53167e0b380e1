/*
 * Checks that the status components started by MainWindow turn system broadcasts, telephony and
 * location callbacks, and call-log provider rows into JSON events on "core.status.*",
 * "core.message" and "core.application_update". Before each test the JNI shadow is reset, the
 * call-log provider is filled and permitted, and a new MainWindow is opened; it is closed after.
 * Each feed is driven by a broadcast or shadow call followed by idling the main looper, and then
 * read back with MainWindow.last. Several tests also require that ShadowVireJNI.invokeSlot, given
 * the number the test uses, returns exactly the same JSON string as the last event on that
 * subject.
 */
package com.gartalin.service;

import static com.gartalin.engine.MainWindow.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.CellSignalStrength;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.gartalin.engine.ShadowVireJNI;
import com.gartalin.engine.MainWindow;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.SignalStrengthBuilder;

/** The status components the main window's engine created, fed by the system's broadcasts, listeners and providers. */
@RunWith(RobolectricTestRunner.class)
public class StatusFeedsTest {
    /**
     * The Robolectric application through which broadcasts are sent and system services are
     * fetched.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened fresh in openWindow and closed in closeWindow, so no component outlives its test.
     */
    private MainWindow main;

    /** A system provider serving the rows a test puts in. */
    public static final class Provider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; openWindow fills it
         * before the provider is set up.
         */
        public static MatrixCursor rows;
        @Override public boolean onCreate() { return true; }
        /**
         * Every query, whatever its uri, projection or selection, gets the same cursor, so any
         * filtering of the rows is left to the reader.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return rows; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void openWindow() throws Exception {
        // Clears recorded calls and events from the previous test so that last and invokeSlot see
        // only this test's output.
        ShadowVireJNI.reset();
        // Two new missed calls, one seen missed call and one new answered call, there when the engine starts.
        Provider.rows = new MatrixCursor(new String[] {"type", "new"});
        Provider.rows.addRow(new Object[] {3, 1});
        Provider.rows.addRow(new Object[] {3, 0});
        Provider.rows.addRow(new Object[] {1, 1});
        Provider.rows.addRow(new Object[] {3, 1});
        // Registered under the "call_log" authority before MainWindow is built, because the engine
        // reads the rows when it starts.
        Robolectric.setupContentProvider(Provider.class, "call_log");
        // The read permission must be granted before startup too, or the call log could not be
        // read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        main = new MainWindow();
    }

    @After
    public void closeWindow() throws Exception {
        main.close();
    }

    /**
     * Idling right after sending runs the registered receivers, so the caller can read last
     * straight away.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void batteryBroadcastIsSentAndAnswered() throws Exception {
        // Level 40 over scale 80 gives a battery_level of 0.5; status 2 is the platform's charging
        // code and plugged 2 is its USB code, hence usb_power true and ac_power false.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 40).putExtra("scale", 80).putExtra("status", 2).putExtra("plugged", 2));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject status = last("core.status.battery");
        assertEquals(0.5, status.getDouble("battery_level"), 1e-6);
        assertEquals("charging", status.getString("battery_status"));
        assertTrue(status.getBoolean("usb_power"));
        assertFalse(status.getBoolean("ac_power"));
        assertEquals(status.toString(), ShadowVireJNI.invokeSlot(27));
    }

    @Test
    public void wifiStateConnectionAndSignalAreSent() throws Exception {
        // A disabled radio is reported with level -1.
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertEquals("disabled", last("core.status.wifi").getString("state"));
        assertEquals(-1, last("core.status.wifi").getInt("level"));
        // The shadow's signal level of 1.0 is reported as 100 once the state changes to enabled.
        ShadowWifiManager.setSignalLevelInPercent(1f);
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        assertEquals(100, last("core.status.wifi").getInt("level"));
        // A DISCONNECTED NetworkInfo of type 1 that is available but not connected yields
        // connected false.
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, 1, 0, true, false)));
        assertFalse(last("core.status.wifi").getBoolean("connected"));
        // An RSSI change alone updates the level to 40 while the state stays "enabled" from the
        // earlier broadcast, so the component keeps earlier fields between broadcasts.
        ShadowWifiManager.setSignalLevelInPercent(0.4f);
        broadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        JSONObject status = last("core.status.wifi");
        assertEquals(40, status.getInt("level"));
        assertEquals("enabled", status.getString("state"));
        assertEquals(status.toString(), ShadowVireJNI.invokeSlot(29));
    }

    @Test
    public void wifiWithoutANetworkIsReportedUnconnectedFromTheStart() throws Exception {
        // Nothing is broadcast here, so connected is already false in the slot's JSON from
        // startup.
        assertFalse(new JSONObject((String) ShadowVireJNI.invokeSlot(29)).getBoolean("connected"));
    }

    @Test
    public void bluetoothAdapterAndConnectionChangesAreSent() throws Exception {
        // The adapter state constant is reported in lowercase with an underscore, as "turning_on".
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        assertEquals("turning_on", last("core.status.bluetooth").getString("state"));
        // Connection state 2 is the platform's connected code, reported as "connected".
        broadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 2));
        JSONObject status = last("core.status.bluetooth");
        assertEquals("connected", status.getString("connection_state"));
        assertEquals(status.toString(), ShadowVireJNI.invokeSlot(62));
    }

    @Test
    public void cellularServiceSignalAndAirplaneModeAreSent() throws Exception {
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        ServiceState state = new ServiceState();
        state.setState(ServiceState.STATE_IN_SERVICE);
        // Setting the service state on the shadow notifies the registered listener once the looper
        // is idled.
        shadowOf(telephony).setServiceState(state);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("in_service", last("core.status.cellular").getString("state"));
        // A registered LTE cell with RSRP -90 and RSSI -60 is supplied, while the signal strength
        // carries no per-cell entries; the test requires only a positive network_level, not a
        // particular one.
        shadowOf(telephony).setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).setRssi(-60).build()).build()));
        shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.<CellSignalStrength>emptyList()).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(last("core.status.cellular").getInt("network_level") > 0);
        // The airplane-mode flag travels in the "state" extra and lands on the cellular status.
        broadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        JSONObject status = last("core.status.cellular");
        assertTrue(status.getBoolean("airplane_mode"));
        assertEquals(status.toString(), ShadowVireJNI.invokeSlot(28));
    }

    @Test
    public void newMissedCallsAreCountedByTheEngineStart() throws Exception {
        // The count is sent some time after startup, so the test waits until the JNI shadow has
        // recorded a sendEvent on "core.message".
        MainWindow.await(() -> ShadowVireJNI.calls().stream().anyMatch(c -> c.startsWith("sendEvent core.message ")));
        JSONObject message = last("core.message");
        assertEquals(2, message.getInt("type"));
        // Of the four rows, only the two with type 3 and new 1 are counted; the seen missed call
        // and the new answered call are left out.
        assertEquals(2, message.getInt("count"));
    }

    @Test
    public void gpsStartAndStopAreSent() throws Exception {
        LocationManager location = app.getSystemService(LocationManager.class);
        // Starting and stopping GNSS status on the shadow toggles the "enabled" field.
        shadowOf(location).simulateGnssStatusStarted();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(last("core.status.gps").getBoolean("enabled"));
        shadowOf(location).simulateGnssStatusStopped();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(last("core.status.gps").getBoolean("enabled"));
    }

    @Test
    public void packageChangesAreSent() throws Exception {
        // The package name is taken from the "package:" data URI; a plain add is reported as
        // action 1.
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.one")));
        assertEquals(1, last("core.application_update").getInt("action"));
        assertEquals("org.example.one", last("core.application_update").getString("package_name"));
        // A removal and an add that both carry EXTRA_REPLACING end with action 3 after the add, as
        // an update rather than a new install.
        broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.two")).putExtra(Intent.EXTRA_REPLACING, true));
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.two")).putExtra(Intent.EXTRA_REPLACING, true));
        assertEquals(3, last("core.application_update").getInt("action"));
        // A removal without the replacing flag is reported as action 2.
        broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.one")));
        assertEquals(2, last("core.application_update").getInt("action"));
    }
}
