/*
 * Lets the user choose a link mode and, in mode 0, a paired gauge by name, returning both to the
 * caller. The mode arrives as the COM_MODE extra, where 0 checks the BLE radio and 1 the Wi-Fi
 * radio, and is kept in miComMode and in the reusable result Intent mIntentRet, which each radio
 * click updates. GetParedDevice refills the string list mDeviceList0 behind the ArrayAdapter, in
 * onCreate when no device is current and on every onResume. Tapping a row sets RESULT_OK with
 * DEVICE_NAME and COM_MODE; leaving any other way returns RESULT_CANCELED with the mode alone.
 */
package jp.co.dalrotix.smartgauge;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ActivityComDeviceList extends AppCompatActivity implements AdapterView.OnItemClickListener {
    public static final String EXTRAS_COM_MODE = "COM_MODE";
    public static final String EXTRAS_CURRENT_DEVICE = "CURRENT_DEVICE";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Holds plain device names rather than BluetoothDevice objects, so the result carries no
     * address.
     */
    List<String> mDeviceList0;
    /**
     * Created once in onCreate and passed to every setResult, so the latest COM_MODE written by a
     * radio click stays in it.
     */
    Intent mIntentRet;
    ListView mListView;
    RadioButton mRadioBle;
    RadioButton mRadioWifi;
    public String strCurrentDevice = "";
    int miComMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_com_device_list);
        Intent intent = getIntent();
        setTitle(String.format(getString(R.string.BluetoothDeviceList), intent.getStringExtra(EXTRAS_CURRENT_DEVICE)));
        this.miComMode = intent.getIntExtra(EXTRAS_COM_MODE, 0);
        // Cancelled result set early; it is replaced further down by one that also carries the
        // mode.
        setResult(RESULT_CANCELED);
        this.mDeviceList0 = new ArrayList<>();
        this.mListView = (ListView) findViewById(R.id.devicelist);
        // The adapter wraps mDeviceList0 directly; GetParedDevice edits that list in place and then
        // notifies the adapter.
        ArrayAdapter myArrayAdapter = new ArrayAdapter<>(this, R.layout.my_list_item1, this.mDeviceList0);
        this.mListView.setAdapter(myArrayAdapter);
        this.mListView.setOnItemClickListener(this);
        this.mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        this.strCurrentDevice = intent.getStringExtra(EXTRAS_CURRENT_DEVICE);
        // A current device means only the up arrow is enabled; otherwise the list is filled now so
        // the dialog can tell whether any gauge is paired.
        if (!this.strCurrentDevice.equals(getString(R.string.NoBluetoothDevice))) {
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        } else {
            // miComMode is already read, so in mode 1 this returns at once, the list stays empty
            // and the pairing message is shown.
            GetParedDevice();
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            if (myArrayAdapter.isEmpty()) {
                dlg.setMessage(R.string.bluetooth_pairing).setTitle(R.string.Check).setPositiveButton(R.string.OK, null);
            } else {
                dlg.setMessage(R.string.Select_bluetooth_device).setTitle(R.string.Check).setPositiveButton(R.string.OK, null);
            }
            dlg.setCancelable(false);
            dlg.show();
        }
        this.mIntentRet = new Intent();
        this.mIntentRet.putExtra(EXTRAS_COM_MODE, this.miComMode);
        // Replaces the earlier cancelled result, so backing out still reports the chosen mode.
        setResult(RESULT_CANCELED, this.mIntentRet);
        this.mRadioBle = (RadioButton) findViewById(R.id.radioBle);
        this.mRadioWifi = (RadioButton) findViewById(R.id.radioWifi);
        // Each click unchecks the other radio button and writes the new mode to both miComMode and
        // mIntentRet.
        this.mRadioBle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityComDeviceList.this.mRadioWifi.setChecked(false);
                ActivityComDeviceList.this.miComMode = 0;
                ActivityComDeviceList.this.mIntentRet.putExtra(ActivityComDeviceList.EXTRAS_COM_MODE, ActivityComDeviceList.this.miComMode);
            }
        });
        this.mRadioWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityComDeviceList.this.mRadioBle.setChecked(false);
                ActivityComDeviceList.this.miComMode = 1;
                ActivityComDeviceList.this.mIntentRet.putExtra(ActivityComDeviceList.EXTRAS_COM_MODE, ActivityComDeviceList.this.miComMode);
            }
        });
        // Any mode other than 0 checks the Wi-Fi radio; the click listeners are not run by
        // setChecked, so miComMode keeps the passed value.
        if (this.miComMode == 0) {
            this.mRadioBle.setChecked(true);
        } else {
            this.mRadioWifi.setChecked(true);
        }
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
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Names are refreshed each time the screen returns; in mode 1 this does nothing.
        GetParedDevice();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ListView lv = (ListView) adapterView;
        // Rows hold the strings from mDeviceList0, so the item is the device name itself.
        String text = (String) lv.getItemAtPosition(position);
        if (text == null) {
            return;
        }
        this.mIntentRet.putExtra(EXTRAS_DEVICE_NAME, text);
        // The mode is written again so the result matches the radio selected at tap time.
        this.mIntentRet.putExtra(EXTRAS_COM_MODE, this.miComMode);
        setResult(RESULT_OK, this.mIntentRet);
        finish();
    }

    // In Wi-Fi mode no Bluetooth devices are listed; otherwise only supported gauge names are shown.
    private void GetParedDevice() {
        if (this.miComMode == 1) {
            return;
        }
        this.mDeviceList0.clear();
        for (BluetoothDevice BT_Dev : this.mBluetoothAdapter.getBondedDevices()) {
            // Names need more than six characters: "D02341" alone is dropped while "D02341A" is
            // listed, and substring(0, 6) stays in range.
            if (BT_Dev.getName() != null && BT_Dev.getName().length() > 6) {
                String prefix = BT_Dev.getName().substring(0, 6);
                if (prefix.equals("D02341")) {
                    this.mDeviceList0.add(BT_Dev.getName());
                } else if (prefix.equals("SP-TG1")) {
                    this.mDeviceList0.add(BT_Dev.getName());
                }
            }
        }
        ((ArrayAdapter) this.mListView.getAdapter()).notifyDataSetChanged();
    }
}
