/*
 * The start: runs the app as a user would, with Robolectric as its host (an Android phone is not
 * part of this build). It pairs the gauge stand-in (GaugeStandIn), launches MainActivity, grants
 * its permissions, picks the gauge in the device list on this first start, lets the link come up,
 * hands the gauge a few readings, prints what the screen shows and writes it to
 * target/start-screen.png.
 *   mvn -B test -Dtest=StartApp
 * The tests share its steps (launch, grant, pick, idle, close).
 */
package jp.co.dalrotix.smartgauge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    static final String[] PERMISSIONS = {
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.BLUETOOTH_CONNECT"};

    static MainActivity launched;

    /** Launches MainActivity and grants what it asks for, as a user taps "allow". */
    static MainActivity launch() {
        MainActivity main = launched = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main.getApplication()).grantPermissions(PERMISSIONS);
        main.onRequestPermissionsResult(MainActivity.REQUEST_MULTI_USE, PERMISSIONS, new int[] {0, 0});
        idle(0);
        return main;
    }

    /** Launches MainActivity with this gauge saved from an earlier pick, so it links without the list. */
    static MainActivity launch(GaugeStandIn saved) {
        RuntimeEnvironment.getApplication().getSharedPreferences("SettingData", Context.MODE_PRIVATE)
                .edit().putString("BluetoothDeviceName", saved.device.getName()).commit();
        return launch();
    }

    /** Picks the first gauge listed in the device list that MainActivity opened. */
    static void pickGauge(MainActivity main) {
        ShadowActivity.IntentForResult list = shadowOf(main).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(ActivityBlueDeviceList.class, list.intent).setup().get();
        ShadowDialog.getLatestDialog().dismiss();
        ListView devices = picker.findViewById(R.id.devicelist);
        shadowOf(devices).performItemClick(0);
        shadowOf(main).receiveResult(list.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle(0);
    }

    /** Closes the launched MainActivity, so that its Timers stop before the next test starts. */
    static void close() {
        if (launched != null) InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(launched);
        launched = null;
    }

    /** Lets the app's main looper run for this long (handler time). */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the app's Timers (they run in real time) fire, then runs what they posted. */
    static void tick(long millis) throws InterruptedException {
        Thread.sleep(millis);
        idle(0);
    }

    @Test
    public void start() throws Exception {
        GaugeStandIn gauge = GaugeStandIn.pair("D02341-0001");
        MainActivity main = launch();
        pickGauge(main);
        idle(1000);
        gauge.reading(0.5, -1.2);
        gauge.battery(80);
        tick(1300);

        View screen = main.getWindow().getDecorView();
        TabLayout tabs = main.findViewById(R.id.tabLayout02);
        System.out.println("title:        " + main.getTitle());
        System.out.println("tab:          " + tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
        System.out.println("gauge length: " + ((EditText) main.findViewById(R.id.editGaugeLength)).getText());
        System.out.println("cross slope:  " + ((EditText) main.findViewById(R.id.editCrossSlope)).getText());
        System.out.println("file name:    " + ((EditText) main.findViewById(R.id.editTextFileName)).getText());
        System.out.println("battery item: " + (main.mMenu == null ? "none" : main.mMenu.findItem(R.id.menuIdBatt).getTitle())
                + " (" + main.mBatt + "%)");
        System.out.println("device item:  " + (main.mMenu == null ? "none" : main.mMenu.findItem(R.id.menuIdBlueList).getTitle()));
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen:       target/start-screen.png");
    }
}
