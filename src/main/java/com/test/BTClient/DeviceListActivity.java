/*
 * Lists Bluetooth devices to pick from: bonded devices are added when the screen opens, then
 * discovery runs and a broadcast receiver appends each found device that is not bonded. Each row
 * is the device name and its address, separated by a newline. Tapping a row stops discovery, hands
 * the address back as EXTRA_DEVICE_ADDRESS with RESULT_OK and closes the screen; onDestroy cancels
 * discovery and unregisters the receiver.
 */
package com.test.BTClient;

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
import android.widget.ListView;

/**
 * 设备列表：显示已配对的设备和搜索到的附近设备，点击后把设备地址返回给 BTClient
 */
public class DeviceListActivity extends BaseActivity {

    // 返回的设备地址
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mDevicesArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        setTitleText(getString(R.string.selectdevice));

        mDevicesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView deviceList = (ListView) findViewById(R.id.device_list);
        deviceList.setAdapter(mDevicesArrayAdapter);
        deviceList.setOnItemClickListener(mDeviceClickListener);

        // 搜索到设备时的广播
        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Bonded devices come first in the list, ahead of any found by discovery.
        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            addDevice(device);
        }
        mBtAdapter.startDiscovery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Discovery keeps running after the screen closes unless cancelled, and the receiver must
        // be unregistered before the activity goes away.
        mBtAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }

    private void addDevice(BluetoothDevice device) {
        mDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
    }

    // 点击设备：停止搜索，返回设备地址（每项最后17个字符）
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mBtAdapter.cancelDiscovery();
            String info = mDevicesArrayAdapter.getItem(position);
            Intent intent = new Intent();
            // An address such as 00:11:22:33:44:55 is 17 characters, so the last 17 characters of
            // "lamp\n00:11:22:33:44:55" are exactly the address, whatever the length of the name.
            intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Bonded devices were already listed in onCreate, so only unbonded ones are added
            // here.
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                addDevice(device);
            }
        }
    };
}
