/*
 * Shows five FragCondition pages in one container and switches between them with a TabLayout whose
 * tabs are labelled by their index. All pages are created in onCreate, so each tab keeps reusing
 * the same instance. Tab positions 0 to 3 map to the page with the same index, and any higher
 * position maps to the last page. The screen also reads the configuration once, locks the
 * orientation, and passes the position of an unselected or reselected tab to DispTabText.
 */
package jp.co.dalrotix.smartgauge;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

public class ActivityTab extends AppCompatActivity {

    private MyGlobalClass mGlobal;
    private TabLayout mTabs;
    /**
     * Number of pages created; the tab count itself comes from the layout, and every position from
     * 4 upwards shows fragment[4].
     */
    private final static int TAB_COUNT = 5;
    private MyGlobalClass.InCfgSmartGauge cInCfg = null;

    /**
     * One page for each tab, made in onCreate before the first transaction shows fragment[0].
     */
    FragCondition[] fragment = new FragCondition[TAB_COUNT];


    File1 mFile = new File1();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tab);
        // SCREEN_ORIENTATION_LOCKED keeps the current orientation, so rotating the device does not
        // recreate the activity and rebuild the pages.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        mGlobal = (MyGlobalClass)getApplication();
        // The configuration is read from the application object once, when the screen opens.
        cInCfg = mGlobal.GetInCfg();

        for (int i=0; i<TAB_COUNT; i++){
            fragment[i] = new FragCondition();
        }

        // Page 0 is shown at start without waiting for a tab event.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment01, fragment[0]);
        ft.commit();

        //タブレイアウト
        mTabs = (TabLayout) findViewById(R.id.tabLayout01);

        //タブ名
        for (int i=0; i<mTabs.getTabCount(); i++){
            // The tab text is the index itself, e.g. the third tab reads "2"; getTabAt does not
            // return null here because i stays below getTabCount.
            mTabs.getTabAt(i).setText(String.valueOf(i));
        }

        mTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each case replaces the container in a new transaction, and default also catches
                // every position above 4.
                switch (tab.getPosition()) {
                    case 0: {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.fragment01, fragment[0]);
                        ft.commit();
                        break;
                    }
                    case 1: {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.fragment01, fragment[1]);
                        ft.commit();
                        break;
                    }
                    case 2: {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.fragment01, fragment[2]);
                        ft.commit();
                        break;
                    }
                    case 3: {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.fragment01, fragment[3]);
                        ft.commit();
                        break;
                    }
                    default: {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.fragment01, fragment[4]);
                        ft.commit();
                        break;
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Unselected and reselected tabs both pass their position to DispTabText.
                int nTab = tab.getPosition();
                DispTabText(nTab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                int nTab = tab.getPosition();
                DispTabText(nTab);
            }
        });

    }

    @Override
    public void onBackPressed() {

        for (int i=0; i<TAB_COUNT; i++){
        }

        super.onBackPressed();
    }

    private void DispTabText(int nTab){
    }
}
