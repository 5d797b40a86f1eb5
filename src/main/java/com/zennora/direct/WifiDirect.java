package com.zennora.direct;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

/**
 * Wi-Fi Direct for one screen at a time, on the platform's WifiP2pManager. SetUp binds the screen;
 * StartService listens to the Wi-Fi Direct broadcasts and searches for peers until StopService.
 * Results go to the screen's WifiDirectInterface.
 */
public class WifiDirect {

	private static final String TAG = "BubblyWifiDirect";

	private static Context context;
	private static WifiDirectInterface listener;
	private static WifiP2pManager manager;
	private static WifiP2pManager.Channel channel;
	private static final IntentFilter intentFilter = new IntentFilter();
	private static boolean receiverRegistered = false;
	private static Context receiverContext;

	static {
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
	}

	/**
	 * Turns the Wi-Fi Direct broadcasts into calls on the listener. The peers broadcast carries the
	 * whole peer list (API 18 and later).
	 */
	private static final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
				int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
				listener.isWifiEnable(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
			} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
				WifiP2pDeviceList peers = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
				listener.availableUser(peers);
			} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
				WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
				listener.DeviceStatus(device);
			}
		}
	};

	/**
	 * Binds the given context and listener and opens a Wi-Fi Direct channel on the main looper.
	 */
	public static void SetUp(Context pContext, WifiDirectInterface pListener) {
		context = pContext;
		listener = pListener;
		manager = (WifiP2pManager) pContext.getSystemService(Context.WIFI_P2P_SERVICE);
		channel = manager.initialize(pContext, pContext.getMainLooper(), null);
	}

	/**
	 * Starts listening to the Wi-Fi Direct broadcasts and searches for peers.
	 */
	public static void StartService() {
		listen();
		SearchPeers();
	}

	/**
	 * Stops listening and stops the peer search.
	 */
	public static void StopService() {
		if (receiverRegistered) {
			receiverContext.unregisterReceiver(receiver);
			receiverContext = null;
			receiverRegistered = false;
			manager.stopPeerDiscovery(channel, new LoggingActionListener("stopPeerDiscovery"));
		}
	}

	/**
	 * Searches for peers. Found peers arrive through availableUser while the broadcasts are
	 * listened to, so this starts listening too.
	 */
	public static void SearchPeers() {
		listen();
		manager.discoverPeers(channel, new LoggingActionListener("discoverPeers"));
	}

	/**
	 * Renames this device as other peers see it; the answer comes to deviceNameChanged.
	 */
	public static void setDeviceName(String name) {
		manager.setDeviceName(channel, name, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				listener.deviceNameChanged(true);
			}

			@Override
			public void onFailure(int reason) {
				Log.d(TAG, "setDeviceName failed: " + reason);
				listener.deviceNameChanged(false);
			}
		});
	}

	/**
	 * Connects to the peer the config names; the answer comes to deviceConnected.
	 */
	public static void connect(WifiP2pConfig config) {
		manager.connect(channel, config, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				listener.deviceConnected(true);
			}

			@Override
			public void onFailure(int reason) {
				Log.d(TAG, "connect failed: " + reason);
				listener.deviceConnected(false);
			}
		});
	}

	private static void listen() {
		if (!receiverRegistered) {
			context.registerReceiver(receiver, intentFilter);
			receiverContext = context;
			receiverRegistered = true;
		}
	}

	/**
	 * For requests whose answer is the broadcasts that follow: only the outcome is logged.
	 */
	private static class LoggingActionListener implements WifiP2pManager.ActionListener {
		private final String request;

		LoggingActionListener(String request) {
			this.request = request;
		}

		@Override
		public void onSuccess() {
			Log.d(TAG, request + " started");
		}

		@Override
		public void onFailure(int reason) {
			Log.d(TAG, request + " failed: " + reason);
		}
	}
}
