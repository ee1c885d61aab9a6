/*
 * Hosts a factory setup screen that swaps two fragments, FragFactoryBase and FragFactoryCal, into
 * one container as the tab selection changes, starting with the base page. A short message is
 * shown when the shared communication data reports no connection. Both the back key and the
 * action-bar Up arrow go through onBackPressed. That method closes the screen only when
 * FragFactoryCal's miFinCross is not 1 and its miFinGauge is not 2.
 */
package jp.co.dalrotix.smartgauge;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

public class ActivityGaugeCalFactory extends AppCompatActivity {

    private MyGlobalClass mMyGlobal;
    private ClassCom mcCom1;

    Wifi1 mWifi1 = null;

	private TabLayout mTabFactory = null;
    /**
     * Both fragments are created once with the activity, so switching tabs reattaches the same
     * instances and keeps their fields, which onBackPressed reads.
     */
    private FragFactoryBase mFragFactoryBase = new FragFactoryBase();
    private FragFactoryCal mFragFactoryCal = new FragFactoryCal();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gauge_cal_factory);

        //スリープにさせない
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //戻るキーのボタンを表示
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        mMyGlobal = (MyGlobalClass)getApplication();
        mcCom1 = mMyGlobal.getComClass();

		mTabFactory = findViewById(R.id.tabFactory);
		mTabFactory.setTabTextColors(Color.LTGRAY, Color.WHITE);	// 非選択のタブ・選択中のタブの文字色
		mTabFactory.setBackgroundResource(R.color.SmartGauge1);        // タブの背景色

        // 最初に表示するフラグメントをセット
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentFactory, mFragFactoryBase).commit();		  // 第一タブを初期表示

        mTabFactory.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only positions 0 and 1 are handled; any other tab leaves the current page in
                // place.
                switch (tab.getPosition()) {
                    case 0:
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentFactory, mFragFactoryBase).commit();
                        break;
                    case 1:
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentFactory, mFragFactoryCal).commit();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });


        //BLEに繋がらない時、メッセージ表示
        if (!mcCom1.mcDat.bConnect){
            // The connection is checked only once, in onCreate, so a connection lost later is not
            // reported here.
            Toast.makeText(this, "スマホゲージと通信ができません", Toast.LENGTH_SHORT).show();
        }

    }

    //Android端末：戻るキー操作
    @Override
    public void onBackPressed() {
        // When miFinCross is 1 or miFinGauge is 2, leaving is refused with a toast; otherwise the
        // default back handling closes the activity.
        if (mFragFactoryCal.miFinCross != 1 && mFragFactoryCal.miFinGauge != 2) {
            super.onBackPressed();
        }else{
            Toast.makeText(this, "設定が途中です", Toast.LENGTH_SHORT).show();
        }

    }

    //[ActionBar] 戻るボタン押下
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // 遷移もとのViewIDで分岐
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();    //戻るキーと同じく設定途中は閉じない
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
