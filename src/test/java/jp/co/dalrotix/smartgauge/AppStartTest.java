/*
 * Robolectric tests of app start with a paired gauge. They check that the data and config folders
 * exist, that the tab bar has four tabs with the check tab fourth, and that the auto file name is
 * U, then today's yyMMdd, then 001. One test closes the screen and expects main.miTimeout to stop
 * changing. Another writes two CSV files, opens the check tab and taps the second file to reach
 * FragCsvView2. StartApp.close also runs after every test.
 */
package jp.co.dalrotix.smartgauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {
    @After
    public void close() {
        StartApp.close();
    }


    @Test
    public void startMakesFoldersShowsFourTabsAndAutoFileName() {
        MainActivity main = StartApp.launch(GaugeStandIn.pair("D02341-0001"));
        MyGlobalClass global = (MyGlobalClass) main.getApplication();

        assertTrue(new File(global.mFILE_PATH_DATA).isDirectory());
        assertTrue(new File(global.mFILE_PATH_CONFIG).isDirectory());
        TabLayout tabs = main.findViewById(R.id.tabLayout02);
        assertEquals(4, tabs.getTabCount());
        assertEquals(main.getString(R.string.TabCheck), tabs.getTabAt(3).getText().toString());
        // The expectation is built from the test machine's own date: six digits, two each for
        // year, month and day.
        String today = new SimpleDateFormat("yyMMdd").format(new Date());
        assertEquals("U" + today + "001", ((EditText) main.findViewById(R.id.editTextFileName)).getText().toString());
    }

    @Test
    public void closingTheScreenEndsItsLinkCheck() {
        MainActivity main = StartApp.launch(GaugeStandIn.pair("D02341-0001"));
        StartApp.idle(1000);
        StartApp.close();
        StartApp.idle(1000);
        // The count is read one second after close. It must not change during the next two
        // seconds, or the link check is still running after close.
        int checks = main.miTimeout;                                        // counts the checks without a link
        StartApp.idle(2000);
        assertEquals(checks, main.miTimeout);
    }

    @Test
    public void dataCheckListsCsvFilesAndOpensOne() throws Exception {
        MainActivity main = StartApp.launch(GaugeStandIn.pair("D02341-0001"));
        String data = ((MyGlobalClass) main.getApplication()).mFILE_PATH_DATA;
        for (String name : new String[] {"A1.csv", "B2.csv"}) {
            try (FileOutputStream out = new FileOutputStream(data + name)) {
                // Each file holds a date line, the header row from R.string.CsvHeader1 and one
                // data row. The title check below reads the date from the first line.
                out.write(("測定日,2026/12/18\n" + main.getString(R.string.CsvHeader1) + "\n12345.6,1.5,-0.5,,左レール,\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
        }
        ((TabLayout) main.findViewById(R.id.tabLayout02)).getTabAt(3).select();
        StartApp.idle(100);

        ListView files = main.findViewById(R.id.listCsvFile);
        // Exactly two entries requires that no other .csv file is in the data folder at this
        // point.
        assertEquals(2, files.getAdapter().getCount());
        // A1.csv is first because the list is sorted by name.
        assertEquals("A1.csv", files.getAdapter().getItem(0));
        // Position 1 is B2.csv.
        shadowOf(files).performItemClick(1);
        StartApp.idle(100);

        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment01);
        assertTrue(shown instanceof FragCsvView2);
        assertTrue(((TextView) main.findViewById(R.id.csv2Title)).getText().toString().startsWith("2026/12/18"));
        TextView gaugeHeading = main.findViewById(R.id.csv2ItemTitle).findViewById(R.id.textViewCsv01);
        assertEquals("軌間", gaugeHeading.getText().toString());
    }
}
