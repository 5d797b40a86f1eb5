package com.zennora.direct;

import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Robolectric's Wi-Fi P2P shadow, plus the requests it leaves to the system service: peer
 * discovery starts (peers are then reported by the WIFI_P2P_PEERS_CHANGED broadcast) and the
 * device takes a new name. Each answers its listener on the main thread, as the service does.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiP2pDiscovery extends ShadowWifiP2pManager {

	@Implementation
	protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
		succeed(listener);
	}

	@Implementation
	protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
		succeed(listener);
	}

	@Implementation
	protected void setDeviceName(WifiP2pManager.Channel channel, String name, WifiP2pManager.ActionListener listener) {
		succeed(listener);
	}

	private static void succeed(final WifiP2pManager.ActionListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onSuccess();
			}
		});
	}
}
