package com.zennora.direct;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;

/**
 * What WifiDirect reports back to the screen that set it up.
 */
public interface WifiDirectInterface {

	/** This device's Wi-Fi Direct details changed (name, status). */
	void DeviceStatus(WifiP2pDevice device);

	/** Wi-Fi Direct was switched on (true) or off (false). */
	void isWifiEnable(boolean status);

	/** The peers found so far; sent each time the list changes. */
	void availableUser(WifiP2pDeviceList wifiP2pDeviceList);

	/** Answer to WifiDirect.setDeviceName: true when the device took the new name. */
	void deviceNameChanged(boolean status);

	/** Answer to WifiDirect.connect: true when the connection was started. */
	void deviceConnected(boolean status);
}
