/*
 * Lets the user pick a paired Bluetooth gauge and returns its name and address to the activity
 * that started it. onCreate titles the screen from the CURRENT_DEVICE extra and sets a cancelled
 * result first. GetParedDevice fills the inner DeviceListAdapter from the adapter's bonded set, in
 * onCreate when no device is current and again in every onResume. A tap in onItemClick reads the
 * BluetoothDevice at that position, sets RESULT_OK with DEVICE_NAME and DEVICE_ADDRESS, and
 * finishes. When a device is already current, only the up arrow is added; otherwise a dialog asks
 * the user to pair or to choose.
 */
package jp.co.dalrotix.smartgauge;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Objects;

public class ActivityBlueDeviceList extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Intent extra keys: the caller supplies CURRENT_DEVICE on launch and reads DEVICE_NAME and
     * DEVICE_ADDRESS from the result.
     */
    public static final String EXTRAS_CURRENT_DEVICE = "CURRENT_DEVICE";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    private BluetoothAdapter mBluetoothAdapter;
    private DeviceListAdapter mDeviceListAdapter;
    /**
     * Copied from the CURRENT_DEVICE extra in onCreate and compared with the NoBluetoothDevice
     * text to decide whether the prompt dialog appears.
     */
    public String strCurrentDevice = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blue_device_list);
        Intent intent = getIntent();
        // The BluetoothDeviceList string is used as a format pattern, with the current device name
        // as its only argument.
        setTitle(String.format(getString(R.string.BluetoothDeviceList), intent.getStringExtra(EXTRAS_CURRENT_DEVICE)));
        // Leaving by back or home returns no device.
        setResult(RESULT_CANCELED);
        this.mDeviceListAdapter = new DeviceListAdapter(this);
        ListView lv = (ListView) findViewById(R.id.devicelist);
        lv.setAdapter(this.mDeviceListAdapter);
        lv.setOnItemClickListener(this);
        // Fetched before GetParedDevice runs, since listing reads the bonded set from this
        // adapter.
        this.mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        this.strCurrentDevice = intent.getStringExtra(EXTRAS_CURRENT_DEVICE);
        // A name other than the "no device" text means a device is already chosen, so the early
        // return skips listing and the dialog; onResume still fills the list afterwards.
        if (!this.strCurrentDevice.equals(getString(R.string.NoBluetoothDevice))) {
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            return;
        }
        // The list is filled before the dialog is built, so isEmpty below reflects the matching
        // paired gauges.
        GetParedDevice();
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        // No matching paired device leads to the pairing message; one or more leads to the select
        // message.
        if (this.mDeviceListAdapter.isEmpty()) {
            dlg.setMessage(R.string.bluetooth_pairing).setTitle(R.string.Check).setPositiveButton(R.string.OK, null);
        } else {
            dlg.setMessage(R.string.Select_bluetooth_device).setTitle(R.string.Check).setPositiveButton(R.string.OK, null);
        }
        // Not cancelable, so the prompt closes only through its OK button.
        dlg.setCancelable(false);
        dlg.show();
    }

    @Override
    public void onBackPressed() {
        if (!this.strCurrentDevice.equals(getString(R.string.NoBluetoothDevice))) {
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action-bar up arrow is handled here; it finishes with the cancelled result set
        // in onCreate.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bonded devices are re-read each time the screen returns, so a gauge paired meanwhile in
        // system settings appears.
        GetParedDevice();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes mDeviceList directly, because getItemId hands back the position
        // itself.
        BluetoothDevice device = (BluetoothDevice) this.mDeviceListAdapter.getItem(position);
        if (device == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(EXTRAS_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRAS_DEVICE_ADDRESS, device.getAddress());
        // Name and address travel together so the caller can connect by address.
        setResult(RESULT_OK, intent);
        finish();
    }

    // Lists only paired devices whose name starts with a supported gauge prefix.
    private void GetParedDevice() {
        // Cleared first so the repeated calls from onCreate and onResume do not pile up entries.
        this.mDeviceListAdapter.clear();
        for (BluetoothDevice BT_Dev : this.mBluetoothAdapter.getBondedDevices()) {
            // A name must be longer than six characters: "SP-TG1" alone is skipped while "SP-TG1X"
            // passes, and substring(0, 6) cannot go out of range.
            if (BT_Dev.getName() != null && BT_Dev.getName().length() > 6) {
                String prefix = BT_Dev.getName().substring(0, 6);
                if (prefix.equals("D02341")) {
                    this.mDeviceListAdapter.addDevice(BT_Dev);
                } else if (prefix.equals("SP-TG1")) {
                    this.mDeviceListAdapter.addDevice(BT_Dev);
                }
            }
        }
    }

    /**
     * Backs the ListView with BluetoothDevice objects in the order they were added; every change
     * notifies the ListView so it redraws.
     */
    static class DeviceListAdapter extends BaseAdapter {
        private LayoutInflater mInflator;
        private ArrayList<BluetoothDevice> mDeviceList = new ArrayList<>();

        public DeviceListAdapter(Activity activity) {
            this.mInflator = activity.getLayoutInflater();
        }

        public void addDevice(BluetoothDevice dev) {
            // contains relies on BluetoothDevice.equals, which compares hardware addresses, so one
            // device is listed once.
            if (this.mDeviceList.contains(dev)) {
                return;
            }
            this.mDeviceList.add(dev);
            notifyDataSetChanged();
        }

        public void clear() {
            this.mDeviceList.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.mDeviceList.size();
        }

        @Override
        public Object getItem(int position) {
            return this.mDeviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they are not stable across a refill.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A recycled row reuses the ViewHolder stored in its tag, so findViewById runs only
            // when a row is first inflated.
            if (view == null) {
                view = this.mInflator.inflate(R.layout.activity_blue_device_list, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.deviceAddress = (TextView) view.findViewById(R.id.textview_deviceaddress);
                viewHolder.deviceName = (TextView) view.findViewById(R.id.textview_devicename);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            BluetoothDevice device = this.mDeviceList.get(position);
            String deviceName = device.getName();
            // A null or empty name shows the unknown_device text instead.
            if (deviceName != null && deviceName.length() > 0) {
                viewHolder.deviceName.setText(deviceName);
            } else {
                viewHolder.deviceName.setText(R.string.unknown_device);
            }
            viewHolder.deviceAddress.setText(device.getAddress());
            return view;
        }

        /**
         * Holds the two TextViews of one row and is attached to that row as its tag.
         */
        static class ViewHolder {
            TextView deviceAddress;
            TextView deviceName;

            ViewHolder() {
            }
        }
    }
}
