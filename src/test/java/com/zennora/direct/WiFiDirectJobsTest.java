/*
 * Drives the Wi-Fi Direct screen under Robolectric with ShadowWifiP2pDiscovery installed, whose
 * discovery and rename calls answer success on the main looper. The first test signs in through
 * AppHarness and checks that the home menu hides the Wi-Fi Direct item. It then starts
 * WiFiDirectActivity directly, taps find, sends a peers-changed broadcast holding one device, and
 * taps that device's row to connect. The second test renames the device through the options-menu
 * dialog, first with an empty name and then with a real one. It checks the menu title, the toast
 * and the "prename" preferences each time.
 */
package com.zennora.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvelin.AppHarness;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Home never shows the Wi-Fi Direct item; started directly, the screen searches, lists the
 * peer Wi-Fi Direct reports and connects to it on a tap, and renames the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class, shadows = ShadowWifiP2pDiscovery.class)
public class WiFiDirectJobsTest {

	@Test
	public void findsAPeerAndConnects() throws Exception {
		AppHarness.signIn(AppHarness.createUser("wifi"));
		Activity home = AppHarness.launch();
		// The item exists in the home menu but is hidden, which is why the screen is started by
		// class below rather than through the menu.
		assertFalse(AppHarness.optionsMenu(home).findItem(com.garvelin.R.id.wifi_direct).isVisible());

		Activity wifi = Robolectric.buildActivity(WiFiDirectActivity.class).setup().get();
		wifi.findViewById(R.id.find).performClick();
		// Read straight after the click, before the main looper is advanced, so this visibility is
		// set synchronously by the click itself.
		assertEquals(View.VISIBLE, wifi.findViewById(R.id.linearLayout3).getVisibility());
		// Seven seconds of main-looper time let the posted discovery callback run, along with any
		// delayed work the screen queues after the search starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));

		// Wi-Fi Direct reports a peer.
		WifiP2pDevice peer = new WifiP2pDevice();
		peer.deviceName = "Studio phone";
		peer.deviceAddress = "02:00:00:00:00:01";
		Intent peers = new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		peers.putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, new WifiP2pDeviceList(new ArrayList<>(Collections.singletonList(peer))));
		// Sent through the application context, so it reaches receivers registered by the activity
		// as well as by the application.
		RuntimeEnvironment.getApplication().sendBroadcast(peers);
		AppHarness.settle();

		ListView list = (ListView) wifi.findViewById(R.id.lv);
		// The row is built directly from the adapter with no recycled view, then handed to
		// performItemClick with position 0 and id 0.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Studio phone", ((TextView) row.findViewById(R.id.tvi)).getText().toString());
		list.performItemClick(row, 0, 0);
		AppHarness.settle();
		assertEquals("Device Connected Successfully", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void renameNeedsAName() {
		Activity wifi = Robolectric.buildActivity(WiFiDirectActivity.class).setup().get();
		Menu menu = AppHarness.optionsMenu(wifi);
		// The starting title is read back rather than written down, so the empty-name check
		// compares against whatever the screen showed first.
		String model = menu.findItem(R.id.subname).getTitle().toString();

		// An empty name keeps the old one.
		AlertDialog dialog = rename(wifi, menu, "");
		assertEquals(model, menu.findItem(R.id.subname).getTitle().toString());
		// No "name" key has been written, so the empty attempt saved nothing.
		assertNull(wifi.getSharedPreferences("prename", Context.MODE_PRIVATE).getString("name", null));

		((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText("Booth 4");
		// The dialog from the empty attempt is filled in again and its ok button clicked a second
		// time.
		dialog.findViewById(R.id.ok).performClick();
		AppHarness.settle();
		assertEquals("Booth 4", menu.findItem(R.id.subname).getTitle().toString());
		assertEquals("Device name changed successfully", ShadowToast.getTextOfLatestToast());
		assertEquals("Booth 4", wifi.getSharedPreferences("prename", Context.MODE_PRIVATE).getString("name", null));
	}

	private static AlertDialog rename(Activity wifi, Menu menu, String name) {
		// Selects the rename item as the options panel would, then takes the dialog it opened from
		// ShadowAlertDialog.
		wifi.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.renme));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(name);
		dialog.findViewById(R.id.ok).performClick();
		AppHarness.settle();
		return dialog;
	}
}
