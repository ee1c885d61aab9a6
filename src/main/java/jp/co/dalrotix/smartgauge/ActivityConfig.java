/*
 * Hosts a settings screen whose TabLayout swaps one container between a FragConfig1 and four
 * FragListInput fragments built with indexes 0 to 3. All five fragments are created once in
 * onCreate and reused, so each tab selection replaces the container with the same instance. A
 * context menu built for the textCfgHeimensei view offers an entry that starts
 * ActivityGaugeCalFactory for result, matched through the generated id in miId. Back returns
 * RESULT_OK with an empty Intent, while the up arrow finishes with the default cancelled result.
 */
package jp.co.dalrotix.smartgauge;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

public class ActivityConfig extends AppCompatActivity {
    /**
     * Taken from the application object in onCreate; the cast there throws ClassCastException if
     * the application is not a MyGlobalClass.
     */
    MyGlobalClass.InCfgSmartGauge cInCfg;
    Button mButtAddMeasurer;
    Button mButtAddRailKind;
    Button mButtAddRailName;
    Button mButtAddRailType;
    EditText mEditAddMeasurer;
    ListView mListMeasure;
    ListView mListRailKind;
    ListView mListRailName;
    ListView mListRailType;
    MyGlobalClass mcMyGlobal;
    /**
     * Id of the menu entry that opens ActivityGaugeCalFactory; regenerated on every menu build and
     * matched in onContextItemSelected.
     */
    public int miId;
    private TabLayout mCfgTab = null;
    /**
     * Slot i holds the fragment for tab i, so five tabs map to five slots.
     */
    Fragment[] mFragCfg = new Fragment[5];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        this.mcMyGlobal = (MyGlobalClass) getApplication();
        this.cInCfg = this.mcMyGlobal.GetInCfg();
        this.mCfgTab = (TabLayout) findViewById(R.id.tabCfg);
        // Unselected and selected tab text colors.
        this.mCfgTab.setTabTextColors(Color.LTGRAY, Color.WHITE);
        this.mCfgTab.setBackgroundResource(R.color.SmartGauge1);
        this.mFragCfg[0] = new FragConfig1();
        this.mFragCfg[1] = new FragListInput(0);
        this.mFragCfg[2] = new FragListInput(1);
        this.mFragCfg[3] = new FragListInput(2);
        this.mFragCfg[4] = new FragListInput(3);
        // The tab 0 fragment is committed first so the container is filled before any tab is
        // picked.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentCfg, this.mFragCfg[0]).commit();
        this.mCfgTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Positions 1 to 4 replace the container with the matching slot; position 0 falls
                // through to the last line, and any other position changes nothing.
                if (position != 0) {
                    if (position == 1) {
                        ActivityConfig.this.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentCfg, ActivityConfig.this.mFragCfg[1]).commit();
                        return;
                    }
                    if (position == 2) {
                        ActivityConfig.this.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentCfg, ActivityConfig.this.mFragCfg[2]).commit();
                        return;
                    } else if (position == 3) {
                        ActivityConfig.this.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentCfg, ActivityConfig.this.mFragCfg[3]).commit();
                        return;
                    } else {
                        if (position == 4) {
                            ActivityConfig.this.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentCfg, ActivityConfig.this.mFragCfg[4]).commit();
                            return;
                        }
                        return;
                    }
                }
                ActivityConfig.this.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentCfg, ActivityConfig.this.mFragCfg[0]).commit();
            }

            // Leaving or reselecting a tab needs no work, since the container changes only when
            // another tab is selected.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller sees
        // RESULT_OK.
        setResult(RESULT_OK, new Intent());
        super.onBackPressed();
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
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        int cID = v.getId();
        // A fresh view id is generated on every menu build, skipping the DEBUG entry's fixed id 2;
        // onContextItemSelected compares against the latest one.
        do { this.miId = View.generateViewId(); } while (this.miId == 2);
        // Entries are added only for textCfgHeimensei; for any other view the menu stays empty,
        // though miId still changes.
        if (cID == R.id.textCfgHeimensei) {
            menu.setHeaderTitle("Select menu");
            menu.add(0, this.miId, 0, R.string.MenuFactory);
            menu.add(0, 2, 0, "DEBUG");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Compared with the id generated by the latest onCreateContextMenu call.
        if (item.getItemId() == this.miId) {
            IntentActivityFactory();
            return true;
        }
        // The "DEBUG" entry is consumed without any action.
        if (item.getItemId() == 2) {
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void IntentActivityFactory() {
        Intent intent = new Intent(this, ActivityGaugeCalFactory.class);
        // Started for result with request code 16.
        startActivityForResult(intent, 16);
    }
}
