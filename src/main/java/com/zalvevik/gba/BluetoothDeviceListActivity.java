/*
 * Lets the user pick a Bluetooth device and returns its address to the calling activity. onCreate
 * fills one list with bonded devices and registers a receiver. The scan button runs
 * startDiscovery, and the receiver adds each unbonded device it hears about to a second list. A
 * tap on a row in either list goes to the same click listener, which returns the address after the
 * row's last newline as the result and closes the screen. onDestroy cancels any discovery still
 * running and unregisters the receiver.
 */
package com.zalvevik.gba;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvevik.gbafree.R;

import java.util.Set;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class BluetoothDeviceListActivity extends Activity {

  /**
   * Key under which the chosen address is put in the result intent.
   */
  public static String EXTRA_DEVICE_ADDRESS = "device_address";

  private BluetoothAdapter bluetoothAdapter;
  private ArrayAdapter<String> pairedDevicesAdapter;
  private ArrayAdapter<String> newDevicesAdapter;

  /**
   * Each row reads "name\naddress", so the text after the last newline is the address; a row with
   * no newline gives no address and the tap is ignored.
   */
  private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
      String info = ((TextView) view).getText().toString();

      int i = info.lastIndexOf('\n');
      if (i < 0) return;
      String address = info.substring(i + 1);

      // Discovery is stopped before leaving so the radio is not still scanning when the caller
      // connects.
      bluetoothAdapter.cancelDiscovery();

      Intent intent = new Intent();
      intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
      setResult(RESULT_OK, intent);
      finish();
    }
  };

  /**
   * One receiver serves both registered actions: found devices grow the new-devices list, and a
   * finished scan restores the title and progress indicator.
   */
  private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (BluetoothDevice.ACTION_FOUND.equals(action)) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Bonded devices already appear in the paired list, so they are skipped here.
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
          newDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
        }
      } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
        setProgressBarIndeterminateVisibility(false);
        setTitle(R.string.select_device);
        // When a scan finds nothing, a placeholder row keeps the list from showing empty.
        if (newDevicesAdapter.getCount() == 0) {
          String noDevices = getResources().getText(R.string.none_found).toString();
          newDevicesAdapter.add(noDevices);
        }
      }
    }
  };

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Window features must be requested before setContentView, or the progress indicator is
    // unavailable.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

    setContentView(R.layout.bluetooth_device_list);
    // Canceled is the default result, so leaving with back reports no device.
    setResult(RESULT_CANCELED);

    ((Button) findViewById(R.id.button_scan)).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        startDiscovery();
        // The button is hidden after one press, so each visit to this screen runs at most one
        // scan.
        v.setVisibility(View.GONE);
      }
    });

    pairedDevicesAdapter = new ArrayAdapter<String>(this, R.layout.bluetooth_device_name);
    newDevicesAdapter = new ArrayAdapter<String>(this, R.layout.bluetooth_device_name);

    ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
    pairedListView.setAdapter(pairedDevicesAdapter);
    pairedListView.setOnItemClickListener(deviceClickListener);

    ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
    newDevicesListView.setAdapter(newDevicesAdapter);
    newDevicesListView.setOnItemClickListener(deviceClickListener);

    IntentFilter filter;

    filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    registerReceiver(discoveryReceiver, filter);

    // The same receiver is registered a second time for a second action; the single
    // unregisterReceiver in onDestroy removes both.
    filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    registerReceiver(discoveryReceiver, filter);

    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

    if (pairedDevices.size() > 0) {
      findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
      for (BluetoothDevice device : pairedDevices) {
        pairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
      }
    } else {
      // With no bonded devices, the paired list gets one placeholder row instead.
      String none = getResources().getText(R.string.none_paired).toString();
      pairedDevicesAdapter.add(none);
    }
  }

  protected void onDestroy() {
    super.onDestroy();

    // Checked for null because onDestroy can run without onCreate having got as far as assigning
    // the adapter.
    if (bluetoothAdapter != null) {
      bluetoothAdapter.cancelDiscovery();
    }

    unregisterReceiver(discoveryReceiver);
  }

  private void startDiscovery() {
    setProgressBarIndeterminateVisibility(true);
    setTitle(R.string.scanning);

    findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

    // A scan already in progress is canceled first, so startDiscovery starts a fresh one.
    if (bluetoothAdapter.isDiscovering()) {
      bluetoothAdapter.cancelDiscovery();
    }

    bluetoothAdapter.startDiscovery();
  }
}
