/*
 * Tests NaxWiFiModule and SyrerixWifiModule against Robolectric's shadow WifiManager and
 * ConnectivityManager. setUp fakes one scan result, cam-ap, and CAM_AP repeats it as connect
 * arguments with a password added. Connecting needs an earlier scan made with location permission;
 * the test then fires the registered network callback by hand and reads the module's answer.
 * Permission results are fed to both modules at once, and each request's callback must still get
 * exactly one answer.
 */
package com.syrerix.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiModulesTest {
    /**
     * Coarse before fine, the order in which both modules are expected to request them.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Mirrors the scan result from setUp field by field, plus a password.
     */
    private static final String CAM_AP = "{\"SSID\":\"cam-ap\",\"BSSID\":\"02:00:00:00:00:01\",\"capabilities\":\"[WPA2-PSK-CCMP][ESS]\","
        + "\"level\":-50,\"frequency\":2412,\"password\":\"12345678\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = app.getSystemService(WifiManager.class);
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    private TestHost host;
    private NaxWiFiModule nax;
    private SyrerixWifiModule syrerix;

    @Before
    public void setUp() {
        host = new TestHost();
        nax = host.module(NaxWiFiModule.class);
        syrerix = host.module(SyrerixWifiModule.class);
        // A single network with a WPA2-PSK capability string at -50 dBm on 2412 MHz.
        ScanResult result = new ScanResult();
        result.SSID = "cam-ap";
        result.BSSID = "02:00:00:00:00:01";
        result.capabilities = "[WPA2-PSK-CCMP][ESS]";
        result.level = -50;
        result.frequency = 2412;
        List<ScanResult> results = new ArrayList<>();
        results.add(result);
        shadowOf(wifi).setScanResults(results);
    }

    /** The system reports the scan results again. */
    private void reportScan() {
        // EXTRA_RESULTS_UPDATED set to true marks the broadcast as carrying fresh results.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
    }

    private JSONObject scanWithNax() {
        TestHost.Callback scan = new TestHost.Callback();
        nax.startScan(scan);
        TestHost.await(() -> !scan.received.isEmpty());
        // The first answer is a bare list, so it is wrapped in an object to be read back as list.
        return JSON.parseObject("{\"list\":" + JSON.toJSONString(scan.received.get(0)) + "}");
    }

    private TestHost.Callback connect(String args) {
        TestHost.Callback callback = new TestHost.Callback();
        nax.connectWifi(JSON.parseObject(args), callback);
        // Returns without waiting, because the answer depends on the network callback the test
        // fires later.
        return callback;
    }

    private JSONObject disconnect(String args) {
        TestHost.Callback callback = new TestHost.Callback();
        nax.disconnectWifi(JSON.parseObject(args), callback);
        return callback.awaitNext(0);
    }

    @Test
    public void checkLocationPermissionAnswersAtOnceWhenGranted() {
        shadowOf(app).grantPermissions(LOCATION);
        TestHost.Callback nCallback = new TestHost.Callback();
        TestHost.Callback sCallback = new TestHost.Callback();

        nax.checkLocationPermission(nCallback);
        syrerix.checkLocationPermission(sCallback);

        // Both modules answer code 0 synchronously, without making a request.
        assertEquals(0, nCallback.json(0).getIntValue("code"));
        assertEquals(0, sCallback.json(0).getIntValue("code"));
    }

    @Test
    public void checkLocationPermissionRequestsBothAndOneDenialAnswersMinusOneOnce() {
        // Each module goes through the same steps in turn.
        for (WifiCheck check : new WifiCheck[]{nax::checkLocationPermission, syrerix::checkLocationPermission}) {
            TestHost.Callback callback = new TestHost.Callback();
            check.check(callback);
            ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
            // Both location permissions are requested together, and no answer comes before the
            // result.
            assertArrayEquals(LOCATION, request.requestedPermissions);
            assertTrue(callback.received.isEmpty());

            // Results go to both modules, first with fine location denied and then with both
            // granted; the requesting callback must hold one -1 and nothing from the later grant.
            nax.onRequestPermissionsResult(request.requestCode, LOCATION, new int[]{0, -1});
            syrerix.onRequestPermissionsResult(request.requestCode, LOCATION, new int[]{0, -1});
            nax.onRequestPermissionsResult(request.requestCode, LOCATION, new int[]{0, 0});
            syrerix.onRequestPermissionsResult(request.requestCode, LOCATION, new int[]{0, 0});

            assertEquals(1, callback.received.size());
            assertEquals(-1, callback.json(0).getIntValue("code"));
        }
    }

    private interface WifiCheck {
        void check(TestHost.Callback callback);
    }

    @Test
    public void stateAndConnectionInfoComeFromTheWifiManager() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The shadow holds the SSID in quotes, as the system reports it, and both modules answer
        // it without them.
        shadowOf(info).setSSID("\"Home\"");
        shadowOf(info).setFrequency(2437);
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(false);
        TestHost.Callback nCallback = new TestHost.Callback();
        TestHost.Callback sCallback = new TestHost.Callback();
        shadowOf(app).grantPermissions(LOCATION);

        nax.connectedWifiInfo(nCallback);
        syrerix.connectedWifiInfo(sCallback);

        assertFalse(nax.isWiFiEnable());
        assertFalse(syrerix.isWifiEnable());
        // Only NaxWiFiModule adds the frequency, under the key freq.
        assertEquals(JSON.parseObject("{\"freq\":2437,\"wifiName\":\"Home\"}"), nCallback.json(0));
        assertEquals(JSON.parseObject("{\"wifiName\":\"Home\"}"), sCallback.json(0));
    }

    @Test
    public void startScanGivesTheResultsOnlyWithLocationPermission() {
        // Without location permission the scan answers an empty list.
        assertEquals("[]", scanWithNax().getString("list"));

        shadowOf(app).grantPermissions(LOCATION);

        // With the permission, the entry keeps the scan fields and adds wifiName equal to the
        // SSID.
        JSONObject bean = scanWithNax().getJSONArray("list").getJSONObject(0);
        assertEquals(JSON.parseObject("{\"BSSID\":\"02:00:00:00:00:01\",\"SSID\":\"cam-ap\",\"capabilities\":\"[WPA2-PSK-CCMP][ESS]\","
            + "\"frequency\":2412,\"level\":-50,\"wifiName\":\"cam-ap\"}"), bean);
    }

    @Test
    public void syrerixStartScanSwitchesWifiOnAndAnswersOnce() {
        wifi.setWifiEnabled(false);
        TestHost.Callback callback = new TestHost.Callback();

        // Scanning with Wi-Fi off switches it on; the first answer is awaited before a second
        // results broadcast is sent.
        syrerix.startScan(callback);
        TestHost.await(() -> callback.received.size() == 1);
        reportScan();
        // After settling there is still only one recorded answer despite the extra broadcast.
        TestHost.settle();

        assertTrue(wifi.isWifiEnabled());
        assertEquals(1, callback.received.size());
        assertEquals("cam-ap", callback.json(0).getJSONArray("wifiList").getJSONObject(0).getString("SSID"));
    }

    /** Without a password the module hands an empty one on. */
    @Test
    public void connectWifiRequestsTheScannedNetworkAndAnswersWhenItIsAvailable() {
        shadowOf(app).grantPermissions(LOCATION);
        scanWithNax();
        // Dropping the password pair leaves the five scanned fields intact.
        TestHost.Callback callback = connect(CAM_AP.replace(",\"password\":\"12345678\"", ""));
        // connectWifi registers exactly one network callback, which the test then fires with a
        // made-up network.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());

        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(7));

        // Availability answers code 0 with an empty msg.
        assertEquals(JSON.parseObject("{\"code\":0,\"msg\":\"\"}"), callback.awaitNext(0));
        assertEquals(0, disconnect("{\"ssid\":\"cam-ap\"}").getIntValue("code"));
        // Disconnecting unregisters the callback; a second disconnect finds nothing and answers -1
        // with NO_WIFI_FOUND in the message.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        assertEquals(JSON.parseObject("{\"code\":-1,\"msg\":\"WiFi disconnect failed:NO_WIFI_FOUND\"}"), disconnect("{\"ssid\":\"cam-ap\"}"));
    }

    @Test
    public void connectionErrorsAreOffsetBy1000() {
        shadowOf(app).grantPermissions(LOCATION);
        scanWithNax();
        TestHost.Callback callback = connect(CAM_AP);

        // When the network request fails, the answer is code 1000 with the reason text.
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onUnavailable();

        assertEquals(JSON.parseObject("{\"code\":1000,\"msg\":\"COULD_NOT_CONNECT\"}"), callback.awaitNext(0));
    }

    @Test
    public void connectWifiNeedsAllFiveFieldsToMatchTheScan() {
        shadowOf(app).grantPermissions(LOCATION);
        scanWithNax();
        // Each pair rewrites one field of CAM_AP (SSID, BSSID, level, capabilities, frequency),
        // and any mismatch answers -1 without requesting a network.
        String[][] changes = {{"cam-ap\"", "cam-ap2\""}, {":01\"", ":02\""}, {"-50", "-51"}, {"[ESS]", "[IBSS]"}, {"2412", "5180"}};
        for (String[] change : changes) {
            TestHost.Callback callback = connect(CAM_AP.replace(change[0], change[1]));
            assertEquals(-1, callback.awaitNext(0).getIntValue("code"));
            assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        }
    }

    @Test
    public void connectAndDisconnectCheckTheirArguments() {
        TestHost.Callback callback = new TestHost.Callback();
        // No permission is granted yet, so these answers show that the arguments are checked
        // first.
        nax.connectWifi(null, callback);
        assertEquals("params invalid", callback.json(0).getString("msg"));
        assertEquals("SSID empty", connect("{\"SSID\":\"\"}").json(0).getString("msg"));
        // disconnectWifi reads a lowercase ssid key, unlike the SSID key of connectWifi.
        assertEquals("params invalid", disconnect("{}").getString("msg"));
        assertEquals("SSID empty", disconnect("{\"ssid\":\"\"}").getString("msg"));

        shadowOf(app).grantPermissions(LOCATION);
        scanWithNax();
        // Revoking fine location after a successful scan makes connectWifi answer -2.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(-2, connect(CAM_AP).awaitNext(0).getIntValue("code"));
    }
}
