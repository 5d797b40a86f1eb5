/*
 * Tests WifiDirect's static API with a shadow whose discoverPeers and stopPeerDiscovery report
 * success at once. SetUp receives the application and a callback object that records every call
 * into reported. After StartService, a peers-changed broadcast carrying one device goes through
 * the application, and idling the main looper delivers it. The test then connects to that peer by
 * address, idles the looper again, and expects a deviceConnected(true) report before StopService.
 */
package com.zennora.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * While WifiDirect listens, the device's peers broadcast reaches availableUser with the peer list,
 * and a connect request is answered through deviceConnected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiDirectTest.DiscoveringWifiP2pManager.class)
public class WifiDirectTest {

    /**
     * Robolectric's Wi-Fi Direct device, plus the peer search it lacks: the search starts at once,
     * and found peers arrive by broadcast as on a device.
     */
    @Implements(WifiP2pManager.class)
    public static class DiscoveringWifiP2pManager extends ShadowWifiP2pManager {
        /**
         * Unlike ShadowWifiP2pDiscovery, the listener is called on the caller's thread at once,
         * not posted to the main looper.
         */
        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            listener.onSuccess();
        }

        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            listener.onSuccess();
        }
    }

    /**
     * Filled by the callbacks in call order. Device lists, devices and status strings share one
     * list, so its size and order carry the assertions.
     */
    private final List<Object> reported = new ArrayList<Object>();

    @Test
    public void peersReachTheScreenAndConnectIsAnswered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiDirect.SetUp(app, new WifiDirectInterface() {
            public void DeviceStatus(WifiP2pDevice device) { reported.add(device); }
            public void isWifiEnable(boolean status) { reported.add("wifi " + status); }
            public void availableUser(WifiP2pDeviceList list) { reported.add(list); }
            public void deviceNameChanged(boolean status) { reported.add("name " + status); }
            public void deviceConnected(boolean status) { reported.add("connected " + status); }
        });
        WifiDirect.StartService();

        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceName = "Peer phone";
        peer.deviceAddress = "02:00:00:00:00:01";
        WifiP2pDeviceList peers = new WifiP2pDeviceList(new ArrayList<WifiP2pDevice>(Arrays.asList(peer)));
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, peers));
        // Broadcast receivers run on the main looper, so nothing reaches the callback until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one report is expected, so neither StartService nor the broadcast may have fired
        // any callback other than availableUser.
        assertEquals(1, reported.size());
        WifiP2pDeviceList got = (WifiP2pDeviceList) reported.get(0);
        assertEquals("Peer phone", got.getDeviceList().iterator().next().deviceName);

        WifiP2pConfig config = new WifiP2pConfig();
        // Only the peer's address is set on the config.
        config.deviceAddress = peer.deviceAddress;
        WifiDirect.connect(config);
        shadowOf(Looper.getMainLooper()).idle();
        // Checked with contains rather than by index, so other reports added during the connect do
        // not break it.
        assertTrue(reported.contains("connected true"));
        // Ends the listening begun by StartService.
        WifiDirect.StopService();
    }
}
