// Stand-in for the Bluetooth SPP library no registry serves: the device picker BT.scan starts.
// Lists the bonded devices and those discovery finds, with the labels passed as extras, and
// returns the chosen address with RESULT_OK.
package app.akexorcist.bluetotohspp.library;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes its labels only from the intent extras. A missing extra leaves that text null, unlike the
 * library's device list, which falls back to built-in default labels.
 */
public class DeviceList extends Activity {
    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    private final List<String> mAddresses = new ArrayList<>();
    private ArrayAdapter<String> mNames;
    private Button mScan;
    private TextView mHeader;

    private final BroadcastReceiver mFound = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                mScan.setText(getIntent().getStringExtra("scan_for_devices"));
                return;
            }
            add((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("select_device"));
        setResult(RESULT_CANCELED);
        mNames = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(mNames);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.cancelDiscovery();
                setResult(RESULT_OK, new Intent().putExtra(BluetoothState.EXTRA_DEVICE_ADDRESS, mAddresses.get(position)));
                finish();
            }
        });
        mScan = new Button(this);
        mScan.setText(getIntent().getStringExtra("scan_for_devices"));
        mScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mScan.setText(getIntent().getStringExtra("scanning"));
                mAdapter.startDiscovery();
            }
        });
        mHeader = new TextView(this);
        mHeader.setText(getIntent().getStringExtra("no_devices_found"));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(mScan);
        root.addView(mHeader);
        root.addView(list);
        setContentView(root);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mFound, filter);
        for (BluetoothDevice device : mAdapter.getBondedDevices()) add(device);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAdapter.cancelDiscovery();
        unregisterReceiver(mFound);
    }

    private void add(BluetoothDevice device) {
        if (device == null || mAddresses.contains(device.getAddress())) return;
        mAddresses.add(device.getAddress());
        mNames.add(device.getName() + "\n" + device.getAddress());
        mHeader.setText(getIntent().getStringExtra("bluetooth_devices"));
    }
}
