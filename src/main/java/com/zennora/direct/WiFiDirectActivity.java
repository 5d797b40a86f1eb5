/*
 * Runs a Wi-Fi Direct screen. Tapping the find button swaps the search layout for a progress
 * layout with a wave animation and starts the WifiDirect service after a delay. The options menu
 * can search for peers after a delay, or rename this device and save the name in shared
 * preferences. WifiDirect reports back through the WifiDirectInterface methods: availableUser
 * lists the first peer found and connects to it on tap, and the name-change and connection results
 * show as toasts. Delayed tasks carry pending flags, so onResume can post again the tasks that
 * onPause removed; onPause also stops the service.
 */
package com.zennora.direct;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class WiFiDirectActivity extends Activity implements WifiDirectInterface {
	
	public static final String TAG = "BubblyWifiDirect";
	
	/** Starts this activity from the given context. */
    public static void start(Context c)
    {
        c.startActivity(new Intent(c, WiFiDirectActivity.class));
    }
	
	private WifiP2pManager manager;
	private final IntentFilter intentFilter = new IntentFilter();
	private WifiP2pManager.Channel channel;
	private boolean isWifiP2pEnabled = false;
	private boolean retryChannel = false;
	
	
	public void setIsWifiP2pEnabled(boolean isWifiP2pEnabled) {
		this.isWifiP2pEnabled = isWifiP2pEnabled;
	}
	
	private BroadcastReceiver receiver = null;
	
	/**
	 * Holds at most one name, the first peer's, and CustomList reads its row count and text from
	 * here, so it must be set before that adapter is drawn.
	 */
	String[] peerNames;
	WifiP2pDevice device;
	String devices;
    ListView peerList;
    ProgressDialog progressDoalog;
    private WaveDrawable waveDrawable;
    String newName;
    String deviceName;
    
    private Menu optionsMenu;
    MenuItem nameMenuItem;
    
    LinearLayout searchLayout;
    RelativeLayout progressLayout;
    Button find;
    /**
     * Built with no looper argument while the activity is constructed on the main thread, so both
     * tasks run on the UI thread.
     */
    private final Handler serviceHandler = new Handler();
    /**
     * True from a find tap until startServiceTask runs, so onResume knows to post the task again
     * after onPause removed it.
     */
    private boolean serviceStartPending = false;
    private final Runnable startServiceTask = new Runnable() {
        public void run() {
            // The flag is cleared first, so a later resume does not start the service a second
            // time.
            serviceStartPending = false;
            WifiDirect.StartService();
        }
    };
    /**
     * True from a discover menu choice until searchPeersTask runs; used by onResume the same way
     * as serviceStartPending.
     */
    private boolean searchPeersPending = false;
    private final Runnable searchPeersTask = new Runnable() {
        public void run() {
            searchPeersPending = false;
            WifiDirect.SearchPeers();
        }
    };
   
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		searchLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		progressLayout = (RelativeLayout) findViewById(R.id.linearLayout3);
	    find = (Button) findViewById(R.id.find);
	    // Needs find, searchLayout and progressLayout already assigned, since the click listener
	    // uses all three.
	    WaveAnimation();
        // Passes this activity both as the context and as the callback target for
        // WifiDirectInterface events.
        WifiDirect.SetUp(this, this);
        peerList = (ListView) findViewById(R.id.lv);
        
	}

	/**
	 * Installs a find listener that only swaps layouts and starts the wave. onResume always runs
	 * after onCreate and replaces this listener, and only that later listener schedules the
	 * service.
	 */
	private void WaveAnimation() {
		find.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            searchLayout.setVisibility(View.GONE);
 			progressLayout.setVisibility(View.VISIBLE);
 			find.setVisibility(View.GONE);
 			ImageView imageView = (ImageView) findViewById(R.id.image);
 			Toast.makeText(getApplicationContext(), "Searching device... ",
 				Toast.LENGTH_LONG).show();
        	LinearInterpolator interpolator = new LinearInterpolator();
 			 waveDrawable = new WaveDrawable(Color.parseColor("#42b5d9"), 500);
 			imageView.setBackgroundDrawable(waveDrawable);
 			waveDrawable.setWaveInterpolator(interpolator);
 			waveDrawable.startAnimation();
}
});
		
	}
	
	public void onResume() {
		super.onResume();
		// Posts the task again with its full delay, not the time left before the pause: a tap 5
		// seconds before pausing still waits 7 seconds after resuming.
		if (serviceStartPending) {
			serviceHandler.postDelayed(startServiceTask, 7000);
		}
		if (searchPeersPending) {
			serviceHandler.postDelayed(searchPeersTask, 5000);
		}
		// Runs on every resume, so each resume installs a new listener that replaces the previous
		// one.
		find.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            searchLayout.setVisibility(View.GONE);
 			progressLayout.setVisibility(View.VISIBLE);
 			find.setVisibility(View.GONE);
 			ImageView imageView = (ImageView) findViewById(R.id.image);
 			Toast.makeText(getApplicationContext(), "Searching device... ",
 				Toast.LENGTH_LONG).show();
        	LinearInterpolator interpolator = new LinearInterpolator();
 			 waveDrawable = new WaveDrawable(Color.parseColor("#42b5d9"), 500);
 			imageView.setBackgroundDrawable(waveDrawable);
 			waveDrawable.setWaveInterpolator(interpolator);
 			waveDrawable.startAnimation();
         	// The flag is set before posting, so a pause that comes during the 7-second wait
         	// leaves the flag true and the start is posted again on resume.
         	serviceStartPending = true;
            serviceHandler.postDelayed(startServiceTask, 7000);
        }
        });
	}
	
	public void onPause() {
		super.onPause();
		// Only the callbacks are removed and the pending flags stay as they are; that is what lets
		// onResume post them again.
		serviceHandler.removeCallbacks(startServiceTask);
		serviceHandler.removeCallbacks(searchPeersTask);
		// Called on every pause, even if the service was never started.
		WifiDirect.StopService();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.action_items, menu);
		
		nameMenuItem = menu.findItem(R.id.subname);		
		
		// Shows the name saved by the rename dialog, or the device model if none is saved. When
		// restoredText is non-null the key exists, so the second read returns the same saved value
		// and not the "Null" default.
		SharedPreferences prefs = getSharedPreferences("prename", MODE_PRIVATE);
		String restoredText = prefs.getString("name", null);
		if (restoredText != null) {
		    String namez = prefs.getString("name", "Null");
		    nameMenuItem.setTitle(namez);
		}
		else{
			deviceName = Build.MODEL;
			nameMenuItem.setTitle(deviceName);
		}
		
		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_refresh) {
            // refresh needs no action here
            return false;
        } else if (itemId == R.id.atn_direct_discover) {
        	searchLayout.setVisibility(View.GONE);
			progressLayout.setVisibility(View.VISIBLE);
			Toast.makeText(getApplicationContext(), "Searching device... ",
				Toast.LENGTH_LONG).show();
			searchPeersPending = true;
            serviceHandler.postDelayed(searchPeersTask, 5000);
        } else if (itemId == R.id.renme) {
        	LayoutInflater li = LayoutInflater.from(this);
            View promptView = li.inflate(R.layout.rename_dialog, null);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setView(promptView);

            // The dialog uses the layout's own ok and cancel buttons rather than AlertDialog
            // buttons, so each listener must dismiss aD itself.
            final EditText input = (EditText) promptView.findViewById(R.id.editTextDialogUserInput);
            Button can = (Button) promptView.findViewById(R.id.can);
            Button ok  = (Button) promptView.findViewById(R.id.ok);
            final AlertDialog aD = alertDialog.create();
            
            ok.setOnClickListener(new Button.OnClickListener() {	
				public void onClick(View v){
					 newName = input.getText().toString();
					// Empty input saves nothing and sends nothing to WifiDirect. The title is
					// reset to the saved name or the model, and the dialog stays open. Whitespace
					// such as "  " is not empty and takes the other branch.
					if(newName.equals("")){
						Toast.makeText(getApplicationContext(), "onclick ",
				 				Toast.LENGTH_LONG).show();
						SharedPreferences prefs = getSharedPreferences("prename", MODE_PRIVATE);
						String restoredText = prefs.getString("name", null);
						if (restoredText != null) {
						    String namez = prefs.getString("name", "Null");
						    nameMenuItem.setTitle(namez);
						    }
						else{
							deviceName = Build.MODEL;
							nameMenuItem.setTitle(deviceName);
						}
						}
					else{
					nameMenuItem.setTitle(newName);
                    // The result comes back through deviceNameChanged. The preference is written
                    // even before that result arrives.
                    WifiDirect.setDeviceName(newName);
                    SharedPreferences prefs = getSharedPreferences("prename", MODE_PRIVATE);   
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("name", newName);
                    // commit writes synchronously, so the name is stored before the dialog closes.
                    editor.commit();
                    aD.dismiss();
					}
				}
					 });
            
            can.setOnClickListener(new Button.OnClickListener() {	
				public void onClick(View v){
					aD.dismiss();
				}
					 });
            aD.show();
        } else {
            return super.onOptionsItemSelected(item);
        }
    
    // Every branch handled in this method returns false.
    return false;
}

	/**
	 * Logs a fixed message only; the device argument is not used.
	 */
	@Override
	public void DeviceStatus(WifiP2pDevice device) {
		Log.d(TAG,"Device Status:");				
	}

	/**
	 * Logs a fixed message only; the status argument is not used.
	 */
	@Override
	public void isWifiEnable(boolean status) {
		Log.d(TAG,"Wifi Status:");				

	}	

	/**
	 * Hides the progress layout and the find button and shows the search layout again. If the list
	 * has peers, the list view shows the first one. The tap listener is replaced even when the
	 * list is empty, and in that case the old adapter stays.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public void availableUser(final WifiP2pDeviceList wifiP2pDeviceList) {
		
			Log.d(TAG,"P@P:"+wifiP2pDeviceList.getDeviceList().toString());	
			devices = wifiP2pDeviceList.getDeviceList().toString();
					
					find.setVisibility(View.GONE);
					progressLayout.setVisibility(View.GONE);
					searchLayout.setVisibility(View.VISIBLE);
					
			List peers = new ArrayList();
		    peers.addAll(wifiP2pDeviceList.getDeviceList());
		    ArrayList<String> ar = new ArrayList<String>();
		    ar.add(devices);
		    String[] deviceListText = new String[]{devices};
		    if(wifiP2pDeviceList.getDeviceList().size() > 0){
		    // Only the first device from the iterator is used: with three peers found, the list
		    // shows one row.
		    device = wifiP2pDeviceList.getDeviceList().iterator().next();
		    String device_name = device.deviceName;
		    peerNames = new String[]{device_name};
		    ArrayList<String> dn = new ArrayList<String>();
			dn.add(device_name);
			CustomList adapter = new CustomList(this, dn);
			peerList.setAdapter(adapter);
		    }
		    final AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
		    	public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
		    		if(wifiP2pDeviceList.getDeviceList().size() > 0){
		    		 // The tapped position is ignored; every tap connects to the first device in
		    		 // the list this call received.
		    		 WifiP2pDevice device = wifiP2pDeviceList.getDeviceList().iterator().next();
		    		
		    			WifiP2pConfig config = new WifiP2pConfig();
		    			config.deviceAddress = device.deviceAddress;
		    			// Push-button WPS setup, so no PIN is exchanged.
		    			config.wps.setup = WpsInfo.PBC;
		    			// The outcome is reported later through deviceConnected.
		    			WifiDirect.connect(config);
		    		}		    
		    		}
		    };
		    peerList.setOnItemClickListener(clickListener );
	
	}
	
	@Override
	public void deviceNameChanged(boolean status) {
		Log.d(TAG,"Device Name changed:");
		if (status) {
			Toast.makeText(getApplicationContext(), "Device name changed successfully",
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(getApplicationContext(), "Device name change failed",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The toast reports success or failure according to status.
	 */
	@Override
	public void deviceConnected(boolean status) {
		Log.d(TAG,"Device Connected:");
		if (status) {
			Toast.makeText(getApplicationContext(), "Device Connected Successfully",
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(getApplicationContext(), "Device connection failed",
					Toast.LENGTH_LONG).show();
		}
		
	}

	/**
	 * Ignores the dn list passed in. Its count and row text come from the outer peerNames, so a
	 * later availableUser that reassigns peerNames also changes what an existing adapter reports.
	 */
	private class CustomList extends BaseAdapter{
	    
		private Activity context=null;
	    public CustomList(WiFiDirectActivity wiFiDirectActivity,
				ArrayList<String> dn) {
			context = wiFiDirectActivity;
		}

		@Override
	    public int getCount() {
	        return peerNames.length;
	    }

	    @Override
	    public Object getItem(int position) {
	        return null;
	    }

	    @Override
	    public long getItemId(int position) {
	        return 0;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent)	 {
	    	
    	LayoutInflater inflater = context.getLayoutInflater();
	    // A new row is inflated on every call and convertView is never reused. With a null root
	    // the attach flag has no effect, so the row comes back unattached for the ListView to add.
	    View rowView= inflater.inflate(R.layout.listitems, null, true);
	    TextView devicenme = (TextView) rowView.findViewById(R.id.tvi);
	    TextView sub_nme = (TextView) rowView.findViewById(R.id.tvisub);
	    ImageView view= (ImageView) rowView.findViewById(R.id.img);
	   
	    devicenme.setText(peerNames[position]);
	    // Every row shows the same fixed subtitle whatever the peer's state is.
	    sub_nme.setText("Available");
	    
		return rowView;
                
	   }
	  
}
}
