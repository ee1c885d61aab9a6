/*
 * Jobs 5 to 9 run as a user runs them: MainActivity with its four tabs, the gauge stand-in giving
 * the readings, real buttons, IME actions, dialogs and the files written to the Data folder.
 */
package jp.co.dalrotix.smartgauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeasureJobsTest {
    /**
     * Must equal a saved file's column-heading line exactly, because rows() splits the file at it.
     */
    static final String HEADINGS = "キロ程,軌間,水準,BG,基準レール,コメント";
    /**
     * Today's yyMMdd, the date part of auto file names such as first.
     */
    final String day = new SimpleDateFormat("yyMMdd").format(new Date());
    final String first = "U" + day + "001";
    GaugeStandIn gauge;
    MainActivity main;

    /** The app's saved settings ("SettingData"), as an earlier run left them. */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SettingData", Context.MODE_PRIVATE);
    }

    /**
     * File names are appended straight onto this path, so the path must end with a separator.
     */
    static String data() {
        return ((MyGlobalClass) RuntimeEnvironment.getApplication()).mFILE_PATH_DATA;
    }

    /** A gauge paired and saved as the one to use, so the app links to it without the list. */
    void start() throws Exception {
        gauge = GaugeStandIn.pair("D02341-0001");
        main = StartApp.launch(gauge);
        // The tick and idle let the link come up. start then asserts bConnect, so every later step
        // runs with the gauge linked.
        StartApp.tick(50);
        StartApp.idle(1000);
        assertTrue(main.mcCom.mcDat.bConnect);
    }

    /** The app's Timers run on threads of their own: its destruction stops them before the next test. */
    @After
    public void destroy() {
        StartApp.close();
    }

    TabLayout tabs() {
        return main.findViewById(R.id.tabLayout02);
    }

    void tab(int i) {
        tabs().getTabAt(i).select();
        // Each helper ends with StartApp.idle(0), so work the action posted has run before the
        // test reads views.
        StartApp.idle(0);
    }

    void click(int id) {
        main.findViewById(id).performClick();
        StartApp.idle(0);
    }

    void type(int id, String text) {
        EditText edit = main.findViewById(id);
        edit.setText(text);
        // The DONE action is sent after setText, so the app handles the field as it does for the
        // keyboard's done key.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        StartApp.idle(0);
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    void yes() {
        // Needs a dialog just opened by the test, because it presses the latest AlertDialog's
        // positive button.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.idle(0);
    }

    /** The back key, then an item of its dialog: 0 end, 1 next measurement, 2 cancel. */
    void back(int item) {
        main.onBackPressed();
        // Picks a list entry of the latest dialog by index.
        shadowOf(dialog()).clickOnItem(item);
        StartApp.idle(100);
    }

    static List<String> lines(String name) throws Exception {
        return Files.readAllLines(new File(data() + name + ".csv").toPath(), StandardCharsets.UTF_8);
    }

    /** The data rows of a saved file: the lines after the column headings. */
    static List<String> rows(String name) throws Exception {
        List<String> all = lines(name);
        // When HEADINGS is missing, indexOf gives -1, the sublist starts at 0 and every line is
        // returned.
        return all.subList(all.indexOf(HEADINGS) + 1, all.size());
    }

    /** Opens a file of the data check list and lets it be read and laid out. */
    RecyclerView open(int i) throws Exception {
        shadowOf((ListView) main.findViewById(R.id.listCsvFile)).performItemClick(i);
        // The tick and idle give the file time to be read and the RecyclerView time to lay out.
        // The view is looked up afterwards because it belongs to the newly shown screen.
        StartApp.tick(100);
        StartApp.idle(100);
        return main.findViewById(R.id.recyclerView1);
    }

    static String cell(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void conditionsTabNamesTheFileAndKeepsChoices() throws Exception {
        // mkdirs comes first because the data folder may not exist before the app's first start.
        new File(data()).mkdirs();
        assertTrue(new File(data() + first + ".csv").createNewFile());
        start();
        assertEquals("U" + day + "002", text(R.id.editTextFileName));     // 001 is used already

        ((Spinner) main.findViewById(R.id.spinnerRailType)).setSelection(1);
        ((Spinner) main.findViewById(R.id.spinnerRailKind)).setSelection(1);
        ((Spinner) main.findViewById(R.id.spinnerRailReference0)).setSelection(1);
        StartApp.idle(100);
        assertEquals("D" + day + "002", main.cInCfg.sFileName);         // the second section's letter
        type(R.id.editAddName, "X");
        // The added name X first goes in front. radioEnd then moves it to the end, giving D, day,
        // 002X.
        assertEquals("XD" + day + "002", main.cInCfg.sFileName);
        click(R.id.radioEnd);
        assertEquals("D" + day + "002X", main.cInCfg.sFileName);

        tab(1);
        assertEquals("D" + day + "002X", text(R.id.textFileName));
        assertEquals("下り線", text(R.id.textRailType));
        tab(0);
        StartApp.idle(100);
        // Back on tab 0, the three spinner choices and the added name must come back from the
        // settings checked next.
        assertEquals(1, ((Spinner) main.findViewById(R.id.spinnerRailType)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) main.findViewById(R.id.spinnerRailKind)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) main.findViewById(R.id.spinnerRailReference0)).getSelectedItemPosition());
        assertEquals("X", text(R.id.editAddName));
        // The fourth value, AddNamePosition 1, follows from the radioEnd click.
        assertEquals(Arrays.asList(1, 1, 1, 1, "X"), Arrays.asList(prefs().getInt("RailTypeSpin", 0),
                prefs().getInt("RailKindSpin", 0), prefs().getInt("RailReferenceSpin", 0),
                prefs().getInt("AddNamePosition", 0), prefs().getString("AddFileName", "")));

        click(R.id.checkAuto);                                              // the name typed by hand
        // a/b must be refused with MsgNgFileName. Both the field and cInCfg.sFileName keep the
        // last good name.
        type(R.id.editTextFileName, "a/b");
        assertEquals(main.getString(R.string.MsgNgFileName), message());
        assertEquals("D" + day + "002X", text(R.id.editTextFileName));
        assertEquals("D" + day + "002X", main.cInCfg.sFileName);
        type(R.id.editTextFileName, "Line7");
        // With checkAuto clicked, a typed name is kept under FileName.
        assertEquals("Line7", prefs().getString("FileName", ""));
    }

    @Test
    public void measureTabShowsReadingsAndSavesRowsStepByStep() throws Exception {
        start();
        tab(1);
        gauge.reading(2.7, -1.2);
        StartApp.tick(300);
        assertEquals("2.7 -1.2", text(R.id.editTextKikan) + " " + text(R.id.editTextSuijyun));   // RDD 0: 0.1
        // The field is set directly, and the next 300 ms tick redraws with it: 2.7 and -1.2 become
        // 2.5 and -1.0.
        main.cInCfg.iDecimalSpin = 1;                                       // as the settings' 0.5
        StartApp.tick(300);
        assertEquals("2.5 -1.0", text(R.id.editTextKikan) + " " + text(R.id.editTextSuijyun));
        main.cInCfg.iDecimalSpin = 0;                                       // as the settings' 1
        StartApp.tick(300);
        assertEquals("3 -1", text(R.id.editTextKikan) + " " + text(R.id.editTextSuijyun));
        // 2 brings back the 0.1 step used for the saved rows checked below.
        main.cInCfg.iDecimalSpin = 2;

        type(R.id.editTextStartM, "20");
        click(R.id.buttDataMemory);                                         // auto step up, 1 m
        assertEquals("21", text(R.id.editTextStartM));
        click(R.id.radio05);
        click(R.id.checkDec);
        click(R.id.buttDataMemory);                                         // step down, 5 m
        // 21 minus the 5 m step gives 16.
        assertEquals("16", text(R.id.editTextStartM));
        click(R.id.checkDec);
        click(R.id.buttDataMemory);                                         // no step
        assertEquals("16", text(R.id.editTextStartM));
        gauge.reading(3.1, 0.4);
        click(R.id.buttDataMemory);                                         // 16 m again: asks first
        assertEquals(main.getString(R.string.MsgSameKiro), message());
        yes();

        byte[] bytes = Files.readAllBytes(new File(data() + first + ".csv").toPath());
        // The file starts with the UTF-8 byte order mark EF BB BF.
        assertEquals("efbbbf", String.format("%02x%02x%02x", bytes[0], bytes[1], bytes[2]));
        List<String> lines = lines(first);
        assertEquals("\uFEFF測定日," + new SimpleDateFormat("yyyy/MM/dd").format(new Date()), lines.get(0));
        assertTrue(lines.contains("測定者,測定者1,ファイル名," + first + ".csv"));
        assertTrue(lines.contains("測定器,D02341-0001"));
        // The first save at 16 held 2.7,-1.2. The confirmed save replaced it with 3.1,0.4, so 16
        // appears only once.
        assertEquals(Arrays.asList("20,2.7,-1.2,,左レール,", "21,2.7,-1.2,,左レール,", "16,3.1,0.4,,左レール,"),
                rows(first));
    }

    @Test
    public void startPositionTakesAnEmptyOrOddField() throws Exception {
        start();
        tab(1);
        ((EditText) main.findViewById(R.id.editTextStartM)).setText("");
        type(R.id.editTextStartK, "12");                                  // metre field left empty
        assertEquals("12 0", text(R.id.editTextStartK) + " " + text(R.id.editTextStartM));
        ((EditText) main.findViewById(R.id.editTextStartK)).setText("");
        type(R.id.editTextStartM, "34");                                  // km field left empty
        assertEquals("0 34", text(R.id.editTextStartK) + " " + text(R.id.editTextStartM));
        tab(2);
        type(R.id.editTextStartMBG, ".");                                 // a decimal point alone
        // A lone point leaves the BG fields at the position entered on the measure tab.
        assertEquals("0 34", text(R.id.editTextStartKBG) + " " + text(R.id.editTextStartMBG));
    }

    @Test
    public void twistFollowsTheCrossLevelsSavedAlongTheTrack() throws Exception {
        start();
        tab(1);
        double[] cross = {0, 0, 5, 5};
        for (double c : cross) {                                            // at 0, 1, 2 and 3 m
            gauge.reading(0, c);
            click(R.id.buttDataMemory);
        }
        // At 3 m the level two metres back is 0, and 0 - 5 gives -5.0. The next save at 4 m gives
        // 5 - 9 = -4.0.
        StartApp.tick(300);
        assertEquals("-5.0 ", text(R.id.textHeimensei));
        gauge.reading(0, 9);
        click(R.id.buttDataMemory);                                         // at 4 m: 5 two metres back
        StartApp.tick(300);
        assertEquals("-4.0 ", text(R.id.textHeimensei));
    }

    @Test
    public void saveRefusesAnOldFileAndWorksOnlyLinked() throws Exception {
        new File(data()).mkdirs();
        Files.write(new File(data() + "Old.csv").toPath(), "old\n".getBytes(StandardCharsets.UTF_8));
        start();
        click(R.id.checkAuto);
        type(R.id.editTextFileName, "Old");
        tab(1);
        click(R.id.buttDataMemory);
        assertEquals(String.format(main.getString(R.string.MsgSameFile), data() + "Old.csv"),
                ShadowToast.getTextOfLatestToast());
        // The start position stays 0, so nothing was saved after the toast naming the old file's
        // full path.
        assertEquals("0", text(R.id.editTextStartM));

        gauge.dropLink();
        tab(0);
        type(R.id.editTextFileName, "New");
        tab(1);
        click(R.id.buttDataMemory);
        assertEquals(main.getString(R.string.MsgBleNoConnect), message());
        // Without the link the save is refused with a dialog. New.csv is never created, and
        // Old.csv keeps its content.
        assertEquals(Arrays.asList("Old.csv"), Arrays.asList(new File(data()).list()));
        assertEquals("old", lines("Old").get(0));
    }

    @Test
    public void bgTabMergesIntoTheRowOfItsPosition() throws Exception {
        start();
        tab(1);
        gauge.reading(2.7, -1.2);
        click(R.id.buttDataMemory);                                         // gauge at 0 m
        tab(2);
        StartApp.tick(300);
        assertEquals("1049.7", text(R.id.editTextKikanBG));                 // 1067 + 2.7 - 20
        click(R.id.buttDecBG);
        click(R.id.buttDataMemoryBG);                                       // BG at 0 m: same row
        click(R.id.buttDataMemoryBG);                                       // BG at 1 m: a row of its own
        // The 0 m row gets the BG in its fourth cell next to the gauge reading. The 1 m row has
        // empty gauge and level cells.
        assertEquals(Arrays.asList("0,2.7,-1.2,1049.7,左レール,", "1,,,1049.7,左レール,"), rows(first));

        tab(1);
        click(R.id.buttDec);
        gauge.reading(3.0, 0.5);
        click(R.id.buttDataMemory);                                         // gauge at 1 m keeps its BG
        // The gauge save at 1 m fills that row's gauge and level cells and keeps its 1049.7.
        assertEquals("1,3.0,0.5,1049.7,左レール,", rows(first).get(1));
    }

    @Test
    public void dataCheckListsOpensReMeasuresSendsAndDeletes() throws Exception {
        // On a phone the public Documents folder lies in the external storage the FileProvider
        // path names; Robolectric keeps them apart unless told.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
        prefs().edit().putInt("DecimalStep", 1).putInt("KiroteiStart", 123456).commit();    // 0.1 m, 12k345.6
        start();
        tab(1);
        gauge.reading(2.7, -1.2);
        click(R.id.buttDataMemory);
        click(R.id.buttDataMemory);
        tab(3);
        ListView list = main.findViewById(R.id.listCsvFile);
        // Only the file saved above is listed.
        assertEquals(first + ".csv", list.getItemAtPosition(0));
        RecyclerView table = open(0);
        // The title is a date-and-time stamp followed by the three default names shown.
        assertTrue(text(R.id.csv2Title).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d 路線1 本線 上り線"));
        View headings = main.findViewById(R.id.csv2ItemTitle);
        assertEquals("キロ程 コメント", cell(headings, R.id.textViewCsv00) + " " + cell(headings, R.id.textViewCsv05));
        // The two saves above gave two rows.
        assertEquals(2, table.getChildCount());
        // The second row is one 1 m step on from the start, so it reads 12k346.6.
        assertEquals("12k345.6 12k346.6", cell(table.getChildAt(0), R.id.textViewCsv00) + " "
                + cell(table.getChildAt(1), R.id.textViewCsv00));

        click(R.id.buttReMeasure);
        // With no row selected, re-measure first asks for one.
        assertEquals(main.getString(R.string.MsgCsvSelect), message());
        dialog().dismiss();
        table.getChildAt(0).performClick();
        click(R.id.buttReMeasure);
        assertEquals(1, tabs().getSelectedTabPosition());
        // Re-measure switches to the measure tab with the row's position split into km 12 and
        // metres 345.6.
        assertEquals("12 345.6", text(R.id.editTextStartK) + " " + text(R.id.editTextStartM));
        gauge.reading(3.1, 0.4);
        click(R.id.buttDataMemory);
        assertEquals(3, tabs().getSelectedTabPosition());
        // Saving returns to the check tab. The chosen row gets the new reading and the comment
        // 再測定, and the other row is unchanged.
        assertEquals(Arrays.asList("12345.6,3.1,0.4,,左レール,再測定", "12346.6,2.7,-1.2,,左レール,"), rows(first));

        open(0);
        // Clears earlier started intents so that the next one is the send intent.
        shadowOf(main).clearNextStartedActivities();
        click(R.id.buttPrint);
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared as a content URI under the app's provider authority, not as a file
        // path.
        assertEquals("content://jp.co.dalrotix.smartgauge.provider", uri.getScheme() + "://" + uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/" + first + ".csv"));

        click(R.id.buttDelete);
        assertEquals(String.format(main.getString(R.string.MsgDeleteFile), first + ".csv"), message());
        yes();
        StartApp.idle(100);
        assertFalse(new File(data() + first + ".csv").exists());
        // After the delete is confirmed, the file is gone and the list is empty.
        assertEquals(0, ((ListView) main.findViewById(R.id.listCsvFile)).getCount());
    }

    @Test
    public void leavingAFileWhileItIsStillReadGoesBackToTheList() throws Exception {
        new File(data()).mkdirs();
        StringBuilder csv = new StringBuilder(HEADINGS + "\n");
        for (int i = 0; i < 10005; i++) csv.append(i).append(",1.0,0.0,,左レール,\n");      // read in two passes
        Files.write(new File(data() + "Long.csv").toPath(), csv.toString().getBytes(StandardCharsets.UTF_8));
        start();
        tab(3);
        shadowOf((ListView) main.findViewById(R.id.listCsvFile)).performItemClick(0);
        StartApp.idle(0);
        StartApp.tick(100);                                                 // the first pass
        // Leaves while the long file is still being read. The list must show again with Long.csv.
        click(R.id.buttBackList);
        StartApp.idle(100);
        assertEquals("Long.csv", ((ListView) main.findViewById(R.id.listCsvFile)).getItemAtPosition(0));
    }

    /** The system recreates the screen (the phone is turned) on any tab: it starts again on the first one. */
    @Test
    public void screenRecreatedOnAnyTabStartsAgain() throws Exception {
        start();
        tab(1);
        click(R.id.buttDataMemory);
        for (int i = 1; i <= 3; i++) {
            tab(i);
            if (i == 3) open(0);
            main.recreate();
            StartApp.idle(100);
            // The recreated screen is a new activity object, so the resumed one is fetched and
            // stored in both main and StartApp.launched.
            main = StartApp.launched = (MainActivity) ActivityLifecycleMonitorRegistry.getInstance()
                    .getActivitiesInStage(Stage.RESUMED).iterator().next();
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment01) instanceof FragCondition);
        }
    }

    @Test
    public void backKeyEndsGoesOnOrCancels() throws Exception {
        start();
        tab(1);
        gauge.reading(2.7, -1.2);
        click(R.id.buttDataMemory);
        back(1);                                                            // next measurement
        assertEquals(0, tabs().getSelectedTabPosition());
        // Next measurement moves on to the next auto number, 002.
        assertEquals("U" + day + "002", text(R.id.editTextFileName));
        tab(1);
        click(R.id.buttDataMemory);
        // The new file's first row is at 1 m, the start position left by the last save.
        assertEquals(Arrays.asList("1,2.7,-1.2,,左レール,"), rows("U" + day + "002"));
        tab(0);
        back(1);                                                            // again, from this tab
        assertEquals("U" + day + "003", text(R.id.editTextFileName));

        tab(1);
        click(R.id.buttDataMemory);
        back(2);                                                            // cancel
        assertEquals(1, tabs().getSelectedTabPosition());
        assertFalse(main.isFinishing());
        assertTrue(main.mcCom.mcDat.bConnect);
        // NextFileNo is 3 while file 003 is open.
        assertEquals(3, prefs().getInt("NextFileNo", 0));

        back(0);                                                            // end
        assertTrue(main.isFinishing());
        assertFalse(main.mcCom.mcDat.bConnect);
        // Ending raises NextFileNo to 4 and drops the link.
        assertEquals(4, prefs().getInt("NextFileNo", 0));
    }
}
