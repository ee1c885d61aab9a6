package jp.co.dalrotix.smartgauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GaugeLinkTest {
    @After
    public void close() {
        StartApp.close();
    }


    @Test
    public void firstStartListsOnlyGaugesAndPickingOneLinksIt() throws Exception {
        // The second device is not a gauge. The picker must leave it out, so the device count
        // below is 1.
        GaugeStandIn gauge = GaugeStandIn.pair("D02341-0001", GaugeStandIn.otherDevice("Headset-12", "AA:BB:CC:DD:EE:FF"));
        gauge.values.put("RGL", "1435");
        gauge.values.put("RXC", "1500");
        gauge.values.put("RDD", "1");
        // Launched without a gauge, so the app starts the device list for a result, which is
        // checked next.
        MainActivity main = StartApp.launch();

        ShadowActivity.IntentForResult list = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(ActivityBlueDeviceList.class.getName(), list.intent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(ActivityBlueDeviceList.class, list.intent).setup().get();
        ListView devices = picker.findViewById(R.id.devicelist);
        assertEquals(1, devices.getAdapter().getCount());
        StartApp.pickGauge(main);
        StartApp.idle(1000);
        // Up to 100 ticks of 10 ms wait for RDD, the last command of the start sequence.
        for (int i = 0; i < 100 && !gauge.commands.contains("RDD"); i++) StartApp.tick(10);  // polled from a thread
        StartApp.idle(1000);

        assertEquals("D02341-0001", main.getSharedPreferences("SettingData", Context.MODE_PRIVATE)
                .getString("BluetoothDeviceName", null));
        assertTrue(main.mcCom.mcDat.bConnect);
        assertFalse(main.dlgConnecting.isShowing());
        assertEquals(java.util.List.of("RXC", "RGL", "RDD"), gauge.commands);
        // After 1300 more ms the seeded values must show in the app: RGL 1435 as the gauge length,
        // RXC 1500 as the cross slope and RDD 1 as iDecimalSpin.
        StartApp.tick(1300);
        assertEquals("1435", ((EditText) main.findViewById(R.id.editGaugeLength)).getText().toString());
        assertEquals("1500", ((EditText) main.findViewById(R.id.editCrossSlope)).getText().toString());
        assertEquals(1, main.cInCfg.iDecimalSpin);
    }

    @Test
    public void savedGaugeConnectsWithoutTheList() {
        GaugeStandIn gauge = GaugeStandIn.pair("D02341-0001");
        MainActivity main = StartApp.launch(gauge);
        StartApp.idle(1000);

        // A saved gauge must not lead to an activity started with the device-list request code.
        assertNotEquals(MainActivity.REQUEST_BLUE_LIST, shadowOf(main).getNextStartedActivityForResult().requestCode);
        assertTrue(main.mcCom.mcDat.bConnect);
        assertFalse(main.dlgConnecting.isShowing());
    }

    @Test
    public void gaugeThatNeverAnswersGivesDidNotConnectAfterTheTimeout() {
        GaugeStandIn gauge = GaugeStandIn.pair("D02341-0001");
        gauge.inRange = false;
        MainActivity main = StartApp.launch(gauge);
        StartApp.idle(10000);
        assertTrue(main.dlgConnecting.isShowing());

        StartApp.idle(7000);
        // 7 s later the dialog is gone and the latest alert is the did-not-connect message. The
        // timeout therefore falls between 10 and 17 s.
        assertFalse(main.dlgConnecting.isShowing());
        AlertDialog ng = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ng).getMessage().toString().startsWith(main.getString(R.string.bluetooth_did_not_connect)));
    }

    @Test
    public void batteryIconAndToastFollowTheGaugeAndTheLink() throws Exception {
        GaugeStandIn gauge = GaugeStandIn.pair("D02341-0001");
        MainActivity main = StartApp.launch(gauge);
        StartApp.idle(1000);
        // A battery of 80 must give the batt75 icon and a toast with the Batt label followed by
        // 80%.
        gauge.battery(80);
        StartApp.tick(1300);

        MenuItem batt = main.mMenu.findItem(R.id.menuIdBatt);
        assertEquals(R.drawable.batt75, shadowOf(batt.getIcon()).getCreatedFromResId());
        main.onOptionsItemSelected(batt);
        assertEquals(main.getString(R.string.Batt) + " 80%", ShadowToast.getTextOfLatestToast());

        gauge.dropLink();
        // 700 ms after the link drops, the icon is ble_no_con and the same menu item gives the
        // no-connect toast.
        StartApp.tick(700);
        batt = main.mMenu.findItem(R.id.menuIdBatt);
        assertEquals(R.drawable.ble_no_con, shadowOf(batt.getIcon()).getCreatedFromResId());
        main.onOptionsItemSelected(batt);
        assertEquals(main.getString(R.string.MsgBleNoConnect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheListWithNoGaugeSavedClosesTheApp() {
        GaugeStandIn.pair("D02341-0001");
        MainActivity main = StartApp.launch();
        ShadowActivity.IntentForResult list = shadowOf(main).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(ActivityBlueDeviceList.class, list.intent).setup().get();
        // The picker's latest dialog is dismissed first, then back is pressed, so the picker ends
        // with RESULT_CANCELED.
        ShadowDialog.getLatestDialog().dismiss();
        picker.onBackPressed();

        // receiveResult hands the picker's code and intent to main. With no gauge saved, a cancel
        // must finish main.
        shadowOf(main).receiveResult(list.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertTrue(main.isFinishing());
    }
}
