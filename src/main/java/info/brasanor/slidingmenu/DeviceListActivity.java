/*
 * Fills two lists from the bonded devices in the same loop: display labels for the ListView and
 * bare addresses for the result. Both lists share one order, so a tapped row's position picks its
 * address directly. No row is selected on entry, and only a row tap replaces the preset result
 * before the screen finishes.
 */
package info.brasanor.slidingmenu;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import payit.et.wallet.R;

/**
 * Lists the paired Bluetooth devices. Tapping one returns RESULT_OK with its address in
 * EXTRA_DEVICE_ADDRESS; leaving the screen returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// This is preset before anything else so that any exit that skips the click handler,
		// including the back key, carries this result.
		setResult(Activity.RESULT_CANCELED);

		List<String> names = new ArrayList<String>();
		// This is final because the click listener reads it. Entry i matches row i of names, since
		// both lists are filled in the same loop.
		final List<String> addresses = new ArrayList<String>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		try {
			// With no Bluetooth adapter on the device, devices stays null and the list shows only
			// its empty view.
			Set<BluetoothDevice> devices = adapter == null ? null : adapter.getBondedDevices();
			if (devices != null) {
				for (BluetoothDevice device : devices) {
					names.add(device.getName() + "\n" + device.getAddress());
					addresses.add(device.getAddress());
				}
			}
		} catch (SecurityException e) {
			// Reading bonded devices can throw SecurityException when the Bluetooth permission is
			// missing. The screen then opens with whatever rows were added before the throw.
			e.printStackTrace();
		}

		ListView list = (ListView) findViewById(R.id.device_list_paired);
		list.setEmptyView(findViewById(R.id.device_list_empty));
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// The position indexes addresses directly, which works because the adapter holds
				// names in the same order.
				intent.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}
}
