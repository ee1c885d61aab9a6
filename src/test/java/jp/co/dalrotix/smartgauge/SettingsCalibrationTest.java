package jp.co.dalrotix.smartgauge;

import static jp.co.dalrotix.smartgauge.StartApp.idle;
import static jp.co.dalrotix.smartgauge.StartApp.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Jobs 10 to 12: settings, calibration and factory calibration, reached from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsCalibrationTest {
    @After
    public void close() {
        StartApp.close();
    }

    GaugeStandIn gauge;
    MainActivity main;

    /**
     * Starts the app with the gauge saved from an earlier pick, so it links without the list, and
     * waits for the link's start sequence (RXC, RGL, RDD; its polling is posted from a thread).
     */
    void start(boolean inRange) throws InterruptedException {
        gauge = GaugeStandIn.pair("D02341-0001");
        gauge.inRange = inRange;
        main = StartApp.launch(gauge);
        idle(1000);
        // The RDD wait applies only when the gauge answers. Out of range the loop is skipped.
        for (int i = 0; inRange && i < 100 && !gauge.commands.contains("RDD"); i++) tick(10);
        idle(1000);
        // The empty loop body is deliberate: each call removes one queued request until none
        // remain, so later open calls see only new ones.
        while (shadowOf(main).getNextStartedActivityForResult() != null) { }
    }

    <T extends Activity> T open(Activity from, Class<T> cls) {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        // Fails the test if the next started screen is not the expected class.
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next.intent).setup().get();
    }

    <T extends Activity> T menu(int id, Class<T> cls) {
        main.onOptionsItemSelected(main.mMenu.findItem(id));
        return open(main, cls);
    }

    /** Leaves a screen with back; MainActivity comes to the front again. */
    void back(Activity a) {
        a.onBackPressed();
        assertTrue(a.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // The screen was built apart from main, so main's pause and resume are run by hand.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        idle(100);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String s) {
        EditText e = a.findViewById(id);
        e.setText(s);
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    static void select(Activity a, int id, int pos) {
        ((Spinner) a.findViewById(id)).setSelection(pos);
        idle(300);
    }

    static void tab(Activity a, int id, int pos) {
        ((TabLayout) a.findViewById(id)).getTabAt(pos).select();
        idle(100);
    }

    /** Presses a run button; the run's sampling begins one second later, then every 500 ms. */
    static void run(Activity a, int id) throws InterruptedException {
        a.findViewById(id).performClick();
        tick(300);
    }

    /** Hands the gauge one reading per sampling tick. */
    void feed(int n, double g, double c) {
        for (int i = 0; i < n; i++) {
            gauge.reading(g, c);
            idle(500);
        }
    }

    List<String> sent() {
        // The copy is taken before the clear, so the returned list keeps its entries.
        List<String> c = List.copyOf(gauge.commands);
        gauge.commands.clear();
        return c;
    }

    /** Settings, long-press the twist-distance label, first context entry: the factory screen. */
    ActivityGaugeCalFactory factory() throws InterruptedException {
        ActivityConfig cfg = menu(R.id.menuIdConfig, ActivityConfig.class);
        // performLongClick returns true only when a long-click handler consumed it.
        assertTrue(cfg.findViewById(R.id.textCfgHeimensei).performLongClick());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ActivityGaugeCalFactory fac = open(cfg, ActivityGaugeCalFactory.class);
        tick(100);
        idle(3000);
        return fac;
    }

    @Test
    public void settingsAreSavedSentAndShown() throws Exception {
        start(true);
        ActivityConfig cfg = menu(R.id.menuIdConfig, ActivityConfig.class);
        assertEquals("1.1.3", text(cfg, R.id.editAppVer1));
        assertEquals(2, ((Spinner) cfg.findViewById(R.id.spinnerDispDecimal)).getSelectedItemPosition());
        // Drops the commands sent while linking, so the next check sees only WDD,1.
        sent();
        select(cfg, R.id.spinnerDispDecimal, 1);
        assertEquals(List.of("WDD,1"), sent());
        select(cfg, R.id.spinnerHeimenseiKyori, 3);
        select(cfg, R.id.spinnerDecimalKiro, 1);
        type(cfg, R.id.editIntrval1, "0.5");
        type(cfg, R.id.editIntrval3, "20");
        back(cfg);

        assertEquals(3, main.getSharedPreferences("SettingData", 0).getInt("HeimenseiSpin", -1));
        assertEquals(1, main.getSharedPreferences("SettingData", 0).getInt("DecimalStep", -1));
        assertEquals(1, main.getSharedPreferences("SettingData", 0).getInt("DecimalSpin", -1));
        // HeimenseiSpin 3 makes main show a twist distance of 5m.
        assertEquals("5m", text(main, R.id.editTextHeimensei));
        Locale was = Locale.getDefault();
        // The German locale writes decimals with a comma. The fields must still show 20.0 and 0.5
        // with a point.
        Locale.setDefault(Locale.GERMANY);
        cfg = menu(R.id.menuIdConfig, ActivityConfig.class);
        assertEquals(3, ((Spinner) cfg.findViewById(R.id.spinnerHeimenseiKyori)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) cfg.findViewById(R.id.spinnerDecimalKiro)).getSelectedItemPosition());
        type(cfg, R.id.editIntrval3, text(cfg, R.id.editIntrval3));
        assertEquals("20.0", text(cfg, R.id.editIntrval3));
        type(cfg, R.id.editIntrval1, ".");
        // A lone point is refused and the field keeps 0.5.
        assertEquals("0.5", text(cfg, R.id.editIntrval1));
        Locale.setDefault(was);
        back(cfg);
        tab(main, R.id.tabLayout02, 1);
        // The radios show the intervals as entered: 0.5 becomes 0.5m and 20 becomes 20.0m.
        assertEquals("0.5m", text(main, R.id.radio01));
        assertEquals("5.0m", text(main, R.id.radio05));
        assertEquals("20.0m", text(main, R.id.radio10));
    }

    @Test
    public void settingsListsAddKeepOfferAndDelete() throws Exception {
        start(true);
        MyGlobalClass app = (MyGlobalClass) main.getApplication();
        // Parallel arrays: index t belongs to config tab t + 1, its XML file and the main spinner
        // that offers its names.
        String[] files = {app.mFILE_CFG_MEASURER, app.mFILE_CFG_RAIL_NAME, app.mFILE_CFG_RAIL_TYPE, app.mFILE_CFG_RAIL_KIND};
        int[] offered = {R.id.spinnerMeasurer, R.id.spinnerRailName, R.id.spinnerRailType, R.id.spinnerRailKind};
        String[] names = {"Sato", "Tokaido", "Uphill", "Siding"};
        ActivityConfig cfg = menu(R.id.menuIdConfig, ActivityConfig.class);
        for (int t = 0; t < 4; t++) {
            tab(cfg, R.id.tabCfg, t + 1);
            ListView list = cfg.findViewById(R.id.listName);
            int n = list.getCount();
            cfg.findViewById(R.id.buttNameAdd).performClick();
            assertEquals("empty name", n, list.getCount());
            ((EditText) cfg.findViewById(R.id.editNameIn)).setText(names[t]);
            // On the rail-type tab a file tag is also given, and the list shows Uphill,W.
            if (t == 2) ((EditText) cfg.findViewById(R.id.editFileTag)).setText("W");
            cfg.findViewById(R.id.buttNameAdd).performClick();
            idle(100);
            assertEquals(n + 1, list.getCount());
            assertEquals(t == 2 ? "Uphill,W" : names[t], list.getItemAtPosition(n));
        }
        back(cfg);
        for (int t = 0; t < 4; t++) {
            String xml = new String(Files.readAllBytes(Paths.get(files[t])), StandardCharsets.UTF_8);
            // The XML file holds each name as element text.
            assertTrue(files[t], xml.contains(">" + names[t] + "<"));
            Spinner s = main.findViewById(offered[t]);
            // Each new name is the last choice of main's spinner.
            assertEquals(names[t], s.getItemAtPosition(s.getCount() - 1));
        }

        cfg = menu(R.id.menuIdConfig, ActivityConfig.class);
        for (int t = 0; t < 4; t++) {
            tab(cfg, R.id.tabCfg, t + 1);
            ListView list = cfg.findViewById(R.id.listName);
            int last = list.getCount() - 1;
            // getChildAt counts from the first visible row, so the list position is offset by
            // getFirstVisiblePosition.
            list.getChildAt(last - list.getFirstVisiblePosition()).performLongClick();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The long-press dialog is titled with the item. Its first entry removes the item from
            // the list and from the XML file.
            assertEquals(list.getItemAtPosition(last), shadowOf(d).getTitle().toString());
            shadowOf(d).clickOnItem(0);
            idle(100);
            assertEquals(last, list.getCount());
            String xml = new String(Files.readAllBytes(Paths.get(files[t])), StandardCharsets.UTF_8);
            assertFalse(files[t], xml.contains(names[t]));
        }
    }

    @Test
    public void calibrationNeedsTheLink() throws Exception {
        start(false);
        main.onOptionsItemSelected(main.mMenu.findItem(R.id.menuIdCal));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(main.getString(R.string.MsgBleNoConnect), shadowOf(d).getMessage().toString());
        // No calibration screen is started.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void calibrationZeroesCrossLevelAndGauge() throws Exception {
        start(true);
        Locale was = Locale.getDefault();
        // German locale again. The commands must still use a point, as WXZ,-1.30 shows.
        Locale.setDefault(Locale.GERMANY);
        gauge.values.put("RXZ", "0.3");
        gauge.values.put("RGZ", "-0.4");
        ActivityGaugeCal cal = menu(R.id.menuIdCal, ActivityGaugeCal.class);
        tick(100);
        idle(1000);
        cal.findViewById(R.id.textZeroCrossTitle).performLongClick();
        cal.findViewById(R.id.textZeroGaugeTitle).performLongClick();
        // The long presses add the gauge's RXZ 0.3 and RGZ -0.4 to the titles.
        assertEquals(cal.getString(R.string.ZeroCrossLevel) + " (0.3)", text(cal, R.id.textZeroCrossTitle));
        assertEquals(cal.getString(R.string.ZeroGauge) + " (-0.4)", text(cal, R.id.textZeroGaugeTitle));

        sent();
        // The second cross run is disabled before any first run.
        assertFalse(cal.findViewById(R.id.buttZeroCross2).isEnabled());
        run(cal, R.id.buttZeroCross1);
        run(cal, R.id.buttZeroCross1);
        // 13 readings alternating between 1.2 and 1.3 are steady enough for OK.
        for (int i = 0; i < 13; i++) feed(1, 0, 1.2 + i % 2 * 0.1);
        assertEquals("OK", text(cal, R.id.editTextCross1Ok));
        assertEquals(List.of("WXZ,0.0", "WXZ,0.0"), sent());
        run(cal, R.id.buttZeroCross2);
        feed(13, 0, 1.35);
        assertEquals("OK", text(cal, R.id.editTextCross2Ok));
        // The second run at 1.35 sends WXZ,-1.30, after which a reading of 1.3 shows as 0.0.
        assertEquals(List.of("WXZ,0.0", "WXZ,-1.30"), sent());
        gauge.reading(0, 1.3);
        assertEquals(0.0, main.mcCom.mcDat.dSuijyun, 1e-9);

        // The default base gauge is 1067.0. 1067.4 is saved as AdjustGaugeLengthF, and an empty
        // entry keeps it.
        assertEquals("1067.0", text(cal, R.id.editBaseGauge));
        type(cal, R.id.editBaseGauge, "1067.4");
        assertEquals(1067.4f, main.getSharedPreferences("SettingData", 0).getFloat("AdjustGaugeLengthF", 0), 1e-4);
        type(cal, R.id.editBaseGauge, "");
        assertEquals("1067.4", text(cal, R.id.editBaseGauge));

        // On a block 0.4 mm wider than the nominal gauge the gauge must then read +0.4.
        run(cal, R.id.buttZeroGauge);
        for (int i = 0; i < 13; i++) feed(1, 2.0 + i % 2 * 0.1, 0);
        assertEquals("OK", text(cal, R.id.editTextGaugeOk));
        // Readings alternating between 2.0 and 2.1 send WGZ,-1.65, and 2.05 - 1.65 gives the 0.4
        // read below.
        assertEquals(List.of("WGZ,0.00", "WGZ,-1.65"), sent());
        gauge.reading(2.05, 0);
        assertEquals(0.4, main.mcCom.mcDat.dKikan, 1e-9);
        Locale.setDefault(was);
    }

    @Test
    public void calibrationRestartsOnJumpsAndGivesNg() throws Exception {
        start(true);
        ActivityGaugeCal cal = menu(R.id.menuIdCal, ActivityGaugeCal.class);
        tick(100);
        idle(1000);
        ProgressBar progress = cal.findViewById(R.id.progressbarCross1);
        gauge.reading(0, 0.5);
        run(cal, R.id.buttZeroCross1);
        feed(6, 0, 0.5);
        // Six steady readings at 0.5 show progress 5.
        assertEquals(5, progress.getProgress());
        feed(1, 0, 0.8);
        // The jump to 0.8 resets progress to 0. Nine more readings reach 9, and one further
        // reading gives OK.
        assertEquals(0, progress.getProgress());
        feed(9, 0, 0.8);
        assertEquals(9, progress.getProgress());
        feed(1, 0, 0.8);
        assertEquals("OK", text(cal, R.id.editTextCross1Ok));

        sent();
        run(cal, R.id.buttZeroCross2);
        // Readings swinging between 0 and 0.5 never settle, so the run is NG and only its starting
        // WXZ,0.0 is sent.
        for (int i = 0; i < 12; i++) feed(1, 0, i % 2 * 0.5);
        assertEquals("NG", text(cal, R.id.editTextCross2Ok));
        assertEquals(List.of("WXZ,0.0"), sent());

        run(cal, R.id.buttZeroGauge);
        // The gauge run behaves the same way: readings swinging by 0.3 give NG, and only WGZ,0.00
        // is sent.
        for (int i = 0; i < 12; i++) feed(1, i % 2 * 0.3, 0);
        assertEquals("NG", text(cal, R.id.editTextGaugeOk));
        assertEquals(List.of("WGZ,0.00"), sent());
    }

    @Test
    public void factoryBaseAndCalibrationTabs() throws Exception {
        start(true);
        // Values the factory screen reads when it opens.
        gauge.values.putAll(Map.of("VER", "2.07", "RXF", "1", "SNR", "1234"));
        ActivityGaugeCalFactory fac = factory();
        assertEquals("2.07", text(fac, R.id.editFirmVersion));
        assertEquals(1, ((Spinner) fac.findViewById(R.id.spinnerCrossLevelCalc)).getSelectedItemPosition());
        assertEquals("1234", text(fac, R.id.editSerialNo));
        sent();
        select(fac, R.id.spinnerKikanLength, 3);
        // Length choice 3 sends WGL,1435 and WXC,1500. Choice 1 sends 1067 for both.
        assertEquals(List.of("WGL,1435", "WXC,1500"), sent());
        select(fac, R.id.spinnerKikanLength, 1);
        assertEquals(List.of("WGL,1067", "WXC,1067"), sent());
        type(fac, R.id.editCrossCoef, "");
        // An empty cross coefficient is refused and 1067 stays.
        assertEquals("1067", text(fac, R.id.editCrossCoef));
        type(fac, R.id.editCrossCoef, "1130");
        type(fac, R.id.editSerialNo, "0042");
        fac.findViewById(R.id.buttInitCalValue).performClick();
        idle(100);
        // Init sends the coefficient, the serial and INI,0, in that order.
        assertEquals(List.of("WXC,1130", "SNO,0042", "INI,0"), sent());

        gauge.values.put("RG1", "0.98");
        tab(fac, R.id.tabFactory, 1);
        tick(100);
        idle(2000);
        assertTrue(text(fac, R.id.textGaugeStatus1).endsWith("0.98"));
        type(fac, R.id.editCrossLevelValue, "100");
        type(fac, R.id.editCrossLevelValue, "x");
        // x is refused. The field keeps 100, shown as 100.0.
        assertEquals("100.0", text(fac, R.id.editCrossLevelValue));
        sent();
        run(fac, R.id.buttFactCrossStart1);
        run(fac, R.id.buttFactCrossStart1);
        feed(13, 0, 0.3);
        // A steady 0.3 in the first cross run gives -0.30.
        assertEquals("-0.30", text(fac, R.id.editFactCrossResult1));
        fac.onBackPressed();
        assertFalse(fac.isFinishing());
        assertEquals("設定が途中です", ShadowToast.getTextOfLatestToast());
        fac.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Both back and the home item are held while the run is half done.
        assertFalse(fac.isFinishing());
        run(fac, R.id.buttFactCrossStart2);
        feed(13, 0, 50.3);
        // The two INI,1 come from the two start clicks. WX1,2.00000 equals 100 / (50.3 - 0.3).
        assertEquals(List.of("INI,1", "INI,1", "WX1,2.00000"), sent());

        type(fac, R.id.editGaugeGainBase1, "1062");
        type(fac, R.id.editGaugeGainBase2, "1067");
        // The gauge zero run is disabled before the gain runs.
        assertFalse(fac.findViewById(R.id.buttFactGaugeStart1).isEnabled());
        run(fac, R.id.buttFactGaugeStartGain1);
        feed(13, -4.0, 0);
        assertEquals("OK", text(fac, R.id.editFactGaugeResultGain1));
        fac.onBackPressed();
        assertFalse(fac.isFinishing());
        run(fac, R.id.buttFactGaugeStartGain2);
        feed(13, 1.0, 0);
        // Readings of -4.0 and 1.0 span 5, as do the bases 1062 and 1067, so WG1,1.00000 is sent.
        assertEquals(List.of("INI,2", "WG1,1.00000"), sent());
        run(fac, R.id.buttFactGaugeStart1);
        feed(13, 0.7, 0);
        // A steady 0.7 sends WG0,-0.70.
        assertEquals(List.of("WG0,-0.70"), sent());
        back(fac);

        fac = factory();
        tab(fac, R.id.tabFactory, 1);
        // Reopening the screen keeps the entered cross value and both bases.
        assertEquals("100.0", text(fac, R.id.editCrossLevelValue));
        assertEquals("1062.0", text(fac, R.id.editGaugeGainBase1));
        assertEquals("1067.0", text(fac, R.id.editGaugeGainBase2));
    }

    @Test
    public void factoryGainOutsideWindowAndUnsteadyCrossGiveNg() throws Exception {
        start(true);
        ActivityGaugeCalFactory fac = factory();
        tab(fac, R.id.tabFactory, 1);
        tick(100);
        idle(2000);
        sent();
        run(fac, R.id.buttFactGaugeStartGain1);
        feed(13, 0, 0);
        run(fac, R.id.buttFactGaugeStartGain2);
        feed(13, 6.0, 0);
        // Readings of 0 and 6.0 span 6 against a base span of 5, and the gain run is NG.
        assertEquals("NG", text(fac, R.id.editFactGaugeResultGain2));
        assertFalse(fac.findViewById(R.id.buttFactGaugeStart1).isEnabled());
        assertEquals(List.of("INI,2"), sent());

        run(fac, R.id.buttFactCrossStart1);
        for (int i = 0; i < 12; i++) feed(1, 0, i % 2 * 0.5);
        assertEquals("NG", text(fac, R.id.editFactCrossResult1));
        assertEquals("OK", text(fac, R.id.editFactGaugeResultGain1));
        // After a NG first cross run, the second stays disabled.
        assertFalse(fac.findViewById(R.id.buttFactCrossStart2).isEnabled());

        // A gain run whose mean equals the zero is NG and sends nothing.
        run(fac, R.id.buttFactCrossStart1);
        feed(13, 0, 0.3);
        run(fac, R.id.buttFactCrossStart2);
        feed(13, 0, 0.3);
        assertEquals("NG", text(fac, R.id.editFactCrossResult2));
        // A gauge run stops when the calibration tab is left.
        run(fac, R.id.buttFactGaugeStartGain2);
        tab(fac, R.id.tabFactory, 0);
        feed(13, 10.0, 0);
        // No gauge command follows leaving the tab. VER, RXF and SNR come from the base tab's
        // reads.
        assertEquals(List.of("INI,1", "INI,1", "VER", "RXF", "SNR"), sent());
    }
}
