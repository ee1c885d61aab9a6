/*
 * Main measuring screen of the app, with four tab pages, a communication link and CSV recording.
 * onCreate builds the communication object (ClassCom) before the fragments, because two of the
 * fragments take it in their constructors. It then requests permissions; their results start
 * storage setup (InitFileDevice) and the device connection (InitBluetoothDevice, then the
 * StartBleConnectTask polling loop). A Timer hands BattCheck to the main thread every 500 ms to
 * track battery and connection state. WriteGaugeData builds one row, CheckKirotei compares it
 * against positions saved this session, and WriteCsv then appends the row or rewrites the matching
 * line through OverWriteKiro. ProcMeasureEnd resets that session state so the next write starts a
 * new file.
 */
package jp.co.dalrotix.smartgauge;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity  {

    /**
     * Minimum number of comma-separated cells String2RecData needs before it copies anything; it
     * matches the six cells RecData2String writes.
     */
    private static final int NRO_COL = 6;



    Context mMainContext;
    final static public int BAR = 1;
    /**
     * Chooses what onCreateOptionsMenu builds: 0 gives the top menu with the device and battery
     * items, 1 gives two fixed items, and any other value gives the toolbar menu.
     */
    public int mMenuMode = 0;
    /**
     * Battery percentage shown in the menu; BattCheck sets it to -10 while disconnected, and any
     * negative value selects the no-connection icon and toast.
     */
    public int mBatt = -100;
    /**
     * Last value BattCheck used to rebuild the menu; starting at -1 makes the first timer tick
     * always differ from mBatt and redraw the menu.
     */
    public int miPreBatt = -1;
    MyGlobalClass mcMyGlobal;
    public Menu mMenu;

    /**
     * Index of the tab currently selected, kept by onTabSelected; MsgFin reselects it when the
     * exit dialog is cancelled.
     */
    public int miTabPosi = 0;
    /**
     * Tab left most recently, written by onTabUnselected, which TabLayout calls before
     * onTabSelected for the new tab.
     */
    public int miPreTabPosi = 0;
    /**
     * Nothing sets it; when true, WriteCsv also adds each written row to mRecBuf.
     */
    private boolean mbSort = false;
    /**
     * Rows held in memory; leaving the measure tab rewrites Test.csv from them, and ProcMeasureEnd
     * clears them.
     */
    private ArrayList<RecData> mRecBuf = new ArrayList<>();
    /**
     * Row built by the latest WriteGaugeData call; WriteCsv adds this object, not its own
     * parameter, to mRecBuf.
     */
    private RecData mcOneLine;


//--------------------------------------------------------------
//  共通系M
//--------------------------------------------------------------
    MyGlobalClass.InCfgSmartGauge cInCfg;

    int miSysMode;                  // システムモード
    /**
     * 0 selects the Bluetooth path (connect permission, device list, device name in the CSV
     * header); 1 selects the path that uses mcCom.mWifiId.
     */
    int miComMode = 0;              // 通信モード
    BluetoothBle1 mcBle1;           // Bluetooth系
    ClassCom mcCom = null;          // 通信系
    String msBlueDeviceName = null;
    String msBlueDeviceAddr = null;
    File1 mcFile = new File1();
    /**
     * True until a session has written a CSV header; while true, WriteCsv and WriteCsvFile refuse
     * to touch an existing file so that a new session never appends to an old one.
     */
    boolean mNewFile = true;
    /**
     * Charset for writing CSV; when it is "UTF-8", three fixed prefix bytes go out before the
     * header.
     */
    String mCharSet = "UTF-8";

//--------------------------------------------------------------
//  タブ系
//--------------------------------------------------------------
    Fragment[] mFragment = new Fragment[4];
    public PlayPagerAdapter mPlayPagerAdapter = null;
    public ViewPager mViewPager = null;
    private TabLayout mTabs = null;
    /**
     * The tab bar that drives all page switching; indexes 0 to 3 match mFragment.
     */
    private TabLayout mTabs2;

//--------------------------------------------------------------
//  測定データバッファ管理系
//--------------------------------------------------------------
final public   int  MEAS_NORMAL = 1;
/**
 * Also used as bit flags in CheckKirotei through (Type & method) == method, so the two values must
 * stay distinct single bits.
 */
final public   int  MEAS_BG     = 2;

    /**
     * Positions registered in the current session, used for duplicate checks; ProcMeasureEnd
     * replaces it with an empty one.
     */
    public DataBuff mcBuff;
    public class DataBuff {
        /**
         * Number of filled slots; Kiro[i] and Type[i] describe the same write.
         */
        public int Count = 0;
        public int[] Kiro = new int[5000];  // 設定キロ程
        public int[] Type = new int[5000];  // 測定タイプ1:通常、2:BackGauge
    }

//--------------------------------------------------------------
//  パーミッション関連
//--------------------------------------------------------------
    public static final int REQUEST_BLUE_ON      = 11;      // BLUETOOTHの転送
    public static final int REQUEST_BLUE_LIST    = 12;      // BLUETOOTHリストの取得
    public static final int REQUEST_STORAGE_USE  = 13;      // ストレージ使用パーミッション
    public static final int REQUEST_ACT_CAL      = 14;      // 軌間補正からの復帰
    public static final int REQUEST_ACT_CONFIG   = 15;      // 初期設定からの復帰
    public static final int REQUEST_MULTI_USE    = 16;      // 複数パーミッション


//--------------------------------------------------------------
//  表組みデータ構造系
//--------------------------------------------------------------
    public static class RecData{
        /**
         * Position as an integer in 0.1 m units, for example 1005 for 100.5 m; String2RecData
         * leaves it at 0.
         */
        public int iKiro    = 0;
        /**
         * The six String fields are the CSV cells, in the order RecData2String writes them.
         */
        public String sKiro = "";
        public String sGauge = "";
        public String sCross = "";
        public String sBG = "";
        public String sBase = "";
        public String sComment = "";
    }

    /**
     * Ordering rule for RecData; sortType picks the rule, and AddRecBuffer uses type 2.
     */
    public class RecDataComparator implements Comparator<RecData> {
        public  int sortType = 1;
        public  RecDataComparator(int type){sortType = type;}

        //--------------------------------------------------------------
        //  コンペアデータ
        //--------------------------------------------------------------
        public int compare(RecData o1, RecData o2) {
            // Rule 0 orders by ascending iKiro (equal positions give 1) and rule 1 by descending
            // iKiro. Rule 2 gives 1 when the sKiro texts differ and -1 when they match, rule 3 the
            // reverse, and any other type gives 0. Example: rule 0 with iKiro 5 and 3 gives 1, so
            // the first record sorts after the second.
            int iResult = -1;
            if(sortType == 0) {
                iResult = (o1.iKiro >= o2.iKiro)?1:-1;
                return iResult;
            }else if (sortType == 1) {
                iResult = (o1.iKiro < o2.iKiro)?1:-1;
                return iResult;
            }else if(sortType == 2){        // COPYポイントの先頭判定
                iResult = (!o1.sKiro.equals(o2.sKiro))?1:-1;
                return iResult;
            }else if(sortType == 3){        // COPYポイントを抜いたバッファに登録用
                iResult = (o1.sKiro.equals(o2.sKiro))?1:-1;
                return iResult;
            }else {
                return 0;
            }
        }
    };


//--------------------------------------------------------------
//  ソート系
//--------------------------------------------------------------
    int miSort = 0;
    int miNoConnectTicks = 0;

//--------------------------------------------------------------
//  ライフサイクル
//--------------------------------------------------------------
    boolean mvConectSts = false;
    int miFileAppendMode = 0;


    /**
     * Setup order matters: the global state and communication object first, then the layout and
     * fragments, then permission requests, then the battery timer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //スリープをさせない
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final int dpi = this.getResources().getDisplayMetrics().densityDpi;

        mMainContext = this;
        // The Application object is cast to MyGlobalClass, which holds the shared configuration,
        // modes, folder paths and the communication object.
        mcMyGlobal = (MyGlobalClass)getApplication();
        cInCfg = mcMyGlobal.GetInCfg();
        miSysMode = mcMyGlobal.GetSystemMode();
        miComMode = mcMyGlobal.GetCommunicationMode();

        // Mode 0 uses the one-argument ClassCom constructor; other modes pass the mode. Both keep
        // a reference to the BLE helper for menu and device-list use.
        if(miComMode == 0) {
            mcCom = new ClassCom(this);
            mcBle1 = mcCom.getBleClass();
        }else{
            mcCom = new ClassCom(this,miComMode);
            mcBle1 = mcCom.getBleClass();
        }

        // Registers the communication object globally so other screens can use the same link.
        mcMyGlobal.setComClass(mcCom);

        mcBuff = new DataBuff();
        mcBuff.Count = 0;
        miPreBatt = -1;

        // The layout must be set before findViewById can find the tab bar.
        setContentView(R.layout.activity_main);

// タブ
        mTabs2 = findViewById(R.id.tabLayout02);
        mTabs2.setTabTextColors(Color.LTGRAY, Color.WHITE);

// フラグメント
        mFragment[0] = new FragCondition();
        mFragment[1] = new FragMeasure(mcCom);
        mFragment[2] = new FragBgMeasure(mcCom);
        mFragment[3] = new FragDataCheck();
        // The condition page is shown first, matching tab 0.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment01, mFragment[0]).commit();



    //--------------------------------------------------------------
    //      click tabLayout
    //--------------------------------------------------------------
        mTabs2.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                // Swaps the page shown in the fragment container to match the chosen tab.
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    int pos = tab.getPosition();
                    miTabPosi = pos;
                    switch (tab.getPosition()) {
                        case 0:
                            miTabPosi = pos;
                            getSupportFragmentManager().beginTransaction().replace(R.id.fragment01,mFragment[0]).commit();
                            // When the tab left last was also 0, the condition page's onResume is
                            // called directly, since no fragment change took place.
                            if(miPreTabPosi==0)mFragment[0].onResume();
                            break;
                        case 1:
                            miTabPosi = pos;
                            getSupportFragmentManager().beginTransaction().replace(R.id.fragment01,mFragment[1]).commit();
                            break;
                        case 2:
                            miTabPosi = pos;
                            getSupportFragmentManager().beginTransaction().replace(R.id.fragment01,mFragment[2]).commit();
                            break;
                        case 3:
                            miTabPosi = pos;
                            // Opening the data-check tab drops any append mode set by
                            // MoveFragMeasure.
                            if(miFileAppendMode > 0)miFileAppendMode = 0;
                            getSupportFragmentManager().beginTransaction().replace(R.id.fragment01,mFragment[3]).commit();
                            break;
                        // Positions outside 0 to 3 open the exit dialog and restore the previous
                        // tab index.
                        default:
                            MsgFin();
                            miTabPosi = miPreTabPosi;
                            break;
                    }
                }
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    switch (tab.getPosition()) {
                        case 0: miPreTabPosi = tab.getPosition(); break;
                        case 1:
                            miPreTabPosi = tab.getPosition();
                            if(mRecBuf.size() > 0){         // 測定データファイル更新
                                // WriteCsvFile rewrites this fixed file in the data folder
                                // completely from mRecBuf each time.
                                String pathFile = mcMyGlobal.mFILE_PATH_DATA+"Test.csv";
                                WriteCsvFile(pathFile,mRecBuf);
                            }
                            break;
                        case 2: miPreTabPosi = tab.getPosition(); break;
                        case 3: miPreTabPosi = tab.getPosition(); break;
                    }
                }
                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            }
        );

        // Bluetoothの場合はBLUETOOTH_CONNECT、それ以外は位置情報を要求する
        if(miComMode == 0) {
            String[] PERMISSIONS = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_MULTI_USE);
        }else{
            String[] PERMISSIONS = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION
            } ;
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_MULTI_USE);
        }

        // Starts the 500 ms BattCheck polling; StartTimerTaskMain ignores a second call while the
        // timer exists.
        StartTimerTaskMain();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

//--------------------------------------------------------------
//  ストレージデバイスの割り当て
//--------------------------------------------------------------
    private void InitFileDevice() {

        ArrayList<String> fileReadList = new ArrayList<>();

        fileReadList.add(mcMyGlobal.mFILE_PATH_LOOT);     // Fileフォルダ
        fileReadList.add(mcMyGlobal.mFILE_PATH_DATA);     // Dataフォルダ
        fileReadList.add(mcMyGlobal.mFILE_PATH_CONFIG);   // Configフォルダ

        mcFile.InitStorage(this, REQUEST_STORAGE_USE, fileReadList);
    }

//--------------------------------------------------------------
//      戻るボタン
//--------------------------------------------------------------
    @Override
    public void onBackPressed(){

        DispFinMessage();

    }

//--------------------------------------------------------------
//      onDestroy
//--------------------------------------------------------------
    @Override
    public void onDestroy() {

        // The link check loop ends and the link is closed before the timer stops; after that
        // BattCheck no longer runs.
        FinishBleConnectTask();
        DisconnectComDevice();
        FinishTimerTask();

        super.onDestroy();
    }

//--------------------------------------------------------------
//      メッセージ終了確認の表示
//--------------------------------------------------------------
    public void DispFinMessage() {

        MsgFin();

    }
//--------------------------------------------------------------
//      終了ダイアログ
//--------------------------------------------------------------
    public void MsgFin() {

        AlertDialog.Builder	alertDlg = new android.app.AlertDialog.Builder(this);
        String[]	strItems = new String[3];
        strItems[0] = getString(R.string.MsgExitMeasure);
        strItems[1] = getString(R.string.MsgNextMeasure);
        strItems[2] = getString(R.string.MsgExitCancel);
        alertDlg.setTitle(R.string.MsgExitTitle)
                .setItems(strItems,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(which == 0) {
                                    // Passing 0 also advances the stored next file number when
                                    // something was registered; the BLE polling loop is stopped
                                    // before the link is closed.
                                    ProcMeasureEnd(0);
                                    FinishBleConnectTask();
                                    DisconnectComDevice();  // 通信デバイスの解除
                                    finish();
                                }else if(which == 1){
                                    // The session is ended but the screen stays open, so the next
                                    // file starts fresh from the condition tab. Already on that tab,
                                    // select() changes nothing, so the page is refreshed directly.
                                    ProcMeasureEnd(0);
                                    if(miTabPosi == 0) mFragment[0].onResume();
                                    mTabs2.getTabAt(0).select();        //初期設定へ
                                }else{
                                    mTabs2.getTabAt(miTabPosi).select();        //原状復帰
                                }
                            }
                        });
        alertDlg.setCancelable(false);
        alertDlg.create().show();
    }

//--------------------------------------------------------------
//      メニュー表示
//--------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        mMenu = menu;

        // Only mode 0 shows the device and battery items.
        if (mMenuMode == 0) {

            getMenuInflater().inflate(R.menu.top_menu, menu);

            // Bluetoothデバイスリスト
            MenuItem menuitem = menu.findItem(R.id.menuIdBlueList);
            // The device-list title includes the current Bluetooth device name, or a placeholder
            // text when no device is set.
            if(miComMode == 0) {
                if (mcBle1.mBluetoothDevice != null) {
                    menuitem.setTitle(String.format(getString(R.string.BluetoothDeviceList), mcBle1.mBluetoothDevice.getName()));
                } else {
                    menuitem.setTitle(String.format(getString(R.string.BluetoothDeviceList), getString(R.string.NoBluetoothDevice)));
                }
            }else{
                // Outside Bluetooth mode the device-list item is removed instead of relabelled.
                menu.removeItem(menuitem.getItemId());
            }

            // バッテリーアイコンの設定
            menuitem = menu.findItem(R.id.menuIdBatt);
            // The thresholds step down in order; for example, mBatt 72 fails 100, 90 and 75 and
            // gets batt60. Anything below 0 (such as the -10 for disconnected) gets the
            // no-connection icon.
            if (mBatt >= 100) {
                menuitem.setIcon(R.drawable.batt100);
            } else if (mBatt >= 90) {
                menuitem.setIcon(R.drawable.batt90);
            } else if (mBatt >= 75) {
                menuitem.setIcon(R.drawable.batt75);
            } else if (mBatt >= 60) {
                menuitem.setIcon(R.drawable.batt60);
            } else if (mBatt >= 45) {
                menuitem.setIcon(R.drawable.batt45);
            } else if (mBatt >= 30) {
                menuitem.setIcon(R.drawable.batt30);
            } else if (mBatt >= 15) {
                menuitem.setIcon(R.drawable.batt15);
            } else if (mBatt >= 0) {
                menuitem.setIcon(R.drawable.batt00);
            } else {
                menuitem.setIcon(R.drawable.ble_no_con);
            }

        } else if (mMenuMode == 1) {
            menu.add(0, 0, 0, "メニュー1");
            menu.add(0, 1, 1, "メニュー2");
        } else {
            getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        }

        return true;
    }

    //--------------------------------------------------------------
//      メニュー選択
//--------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Menu items are told apart by resource id; every branch returns true, so the event is
        // always marked handled.
        int id = item.getItemId();
        switch (id) {
            case R.id.menuIdCal:

                // Calibration needs a live link; otherwise a dialog says so and nothing is
                // started.
                if(mcCom.mcDat.bConnect) {
                    Intent intent = new Intent(this, ActivityGaugeCal.class);
                    startActivityForResult(intent,REQUEST_ACT_CAL);
                }else{
                    MsgBleNoConnect();
                    return true;
                }
                break;

            case R.id.menuIdConfig:

                Intent intent = new Intent(this, ActivityConfig.class);
                startActivityForResult(intent,REQUEST_ACT_CONFIG);

                break;
            case R.id.menuIdBatt:

                // For example, mBatt 72 shows the battery label followed by " 72%"; a negative
                // value shows the not-connected message instead.
                Toast.makeText(MainActivity.this, (mBatt>=0)? getString(R.string.Batt) + String.format(" %d",mBatt) + "%" : getString(R.string.MsgBleNoConnect), Toast.LENGTH_SHORT).show();

                break;
            case R.id.menuIdBlueList:

                // The list activity's answer comes back to onActivityResult under
                // REQUEST_BLUE_LIST.
                mcBle1.IntentSelectBluetoothDevice(this, REQUEST_BLUE_LIST);

                break;
            default: break;
        }
        return true;
    }

//--------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the Bluetooth-enable and device-list answers are handled; other request codes only
        // reach super.
        switch (requestCode) {
            case REQUEST_BLUE_ON:               // BLUETOOTHの転送

                if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(this, R.string.MsgBleOn, Toast.LENGTH_LONG).show();
                } else if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth has just been turned on, so InitBluetoothDevice(1) skips
                    // InitBluetooth and goes straight to connecting.
                    mcBle1.bOnBlue = true;
                    InitBluetoothDevice(1);
                }

                break;

            case REQUEST_BLUE_LIST:             // Bluetoothデバイスの登録

                // The list activity may switch the communication mode; a change is stored globally
                // as well as locally.
                // Leaving the list without a pick returns no Intent: the mode stays as it is.
                int comMode = (data == null) ? miComMode : data.getIntExtra(ActivityComDeviceList.EXTRAS_COM_MODE,0);
                if(comMode != miComMode) {
                    miComMode = comMode;
                    mcMyGlobal.SetCommunicationMode(miComMode);
                }

                // Device selection applies only when the mode is not 1.
                if(miComMode != 1) {
                    // 終了した場合通信デバイスの変更なし
                    if (Activity.RESULT_OK == resultCode) {
                        // 選択したデバイス情報を取得する
                        String name = data.getStringExtra(ActivityBlueDeviceList.EXTRAS_DEVICE_NAME);
                        msBlueDeviceAddr = data.getStringExtra(ActivityBlueDeviceList.EXTRAS_DEVICE_ADDRESS);

                        // If the same device was picked again, it only reconnects when the link is
                        // down. A different device is saved under the same SharedPreferences key
                        // that InitBluetoothDevice reads, and the old link is closed before
                        // reconnecting.
                        if (msBlueDeviceName != null && msBlueDeviceName.equals(name)) {
                            if (!mcCom.mcDat.bConnect) {        // 繋がっていなければ接続を試みる。
                                InitBluetoothDevice(0);
                            }
                        } else {
                            msBlueDeviceName = name;
                            mcFile.WriteSharedData(this, "SettingData", "BluetoothDeviceName", msBlueDeviceName);
                            mcCom.FinishCom();
                            InitBluetoothDevice(0);
                        }
                        // Redraws the menu so the device-list title shows the new name.
                        invalidateOptionsMenu();
                    } else {
                        // Cancelling with no device ever saved, or with an empty saved name,
                        // closes the screen, since it cannot measure without one.
                        if (msBlueDeviceName == null) {
                            finish();
                        } else if (msBlueDeviceName.equals("")) {
                            finish();
                        }
                    }
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

//--------------------------------------------------------------
//  パーミッションコールバック関数
//--------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array (for example when the request was interrupted) is ignored.
        if (grantResults.length <= 0) {
            return;
        }

        switch (requestCode) {
            case REQUEST_STORAGE_USE:                        // ストレージ使用パーミッション

                // Storage granted sets up folders; denial shows a dialog whose only button closes
                // the screen.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    InitFileDevice();           // ファイルパーミッション成功
                } else {
                    AlertDialog.Builder	alertDlg = new android.app.AlertDialog.Builder(this);
                    alertDlg.setMessage(R.string.MsgNGApp)
                            .setTitle(R.string.Check)
                            .setPositiveButton(R.string.OK,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                    alertDlg.setCancelable(false);
                    alertDlg.show();
                }
                break;

            case REQUEST_MULTI_USE:                       // 複数パーミッション

                // Each index maps to a permission in the order requested in onCreate.
                for(int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        if(i == 0){
                            InitFileDevice();           // ファイルパーミッション成功
                        }else if(i == 1){
                            InitBluetoothDevice(0);     // 位置情報/BLUETOOTHパーミッション成功
                        }
                    } else {
                        // On SDK 30 or lower, a denial at index 1 still leads to a connection
                        // attempt. On newer versions MsgNg(1) closes the screen after a dialog;
                        // MsgNg(0) shows nothing.
                        if(i == 1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                            InitBluetoothDevice(0);
                        } else {
                            MsgNg(i);                    // パーミッション許可ができない
                        }
                    }
                }

                break;
        }
    }

//-------------------------------------------------
//  パーミッションNG時のメッセージ処理
//-------------------------------------------------
    public void MsgNg(int iWho) {

        AlertDialog.Builder	alertDlg = new android.app.AlertDialog.Builder(this);

        switch (iWho) {
            case 1:
                alertDlg.setMessage(R.string.MsgBleNg)
                        .setTitle(R.string.Check)
                        .setPositiveButton(R.string.OK,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                alertDlg.setCancelable(false);
                alertDlg.show();
                break;
        }
    }


//--------------------------------------------------------------
//  通信の開始、指定のダイアログを開く
//--------------------------------------------------------------
    public void IntentSelectComDevice(int requestCode) {

        Intent serverIntent;

        if(miComMode == 0) {

            if (!mcBle1.isEnableBluetooth())
                return;

            serverIntent = new Intent(this, ActivityComDeviceList.class);

            if (mcBle1.mBluetoothDevice != null) {
                serverIntent.putExtra(ActivityComDeviceList.EXTRAS_CURRENT_DEVICE, mcBle1.mBluetoothDevice.getName());
            } else {
                serverIntent.putExtra(ActivityComDeviceList.EXTRAS_CURRENT_DEVICE, getString(R.string.NoBluetoothDevice));
            }
        }else{
            serverIntent = new Intent(this, ActivityComDeviceList.class);
            serverIntent.putExtra(ActivityComDeviceList.EXTRAS_CURRENT_DEVICE, "WIFI");
        }

        serverIntent.putExtra(ActivityComDeviceList.EXTRAS_COM_MODE, miComMode);
        startActivityForResult(serverIntent, requestCode);
    }

//--------------------------------------------------------------
//  通信の開始、指定のデバイスで接続する
//--------------------------------------------------------------
    protected void InitBluetoothDevice(int reqOnBlue) {

        // 以前に使用したデバイス名を取得する
        SharedPreferences preferences = getSharedPreferences("SettingData", MODE_PRIVATE);
        msBlueDeviceName = preferences.getString("BluetoothDeviceName", null);

        if(reqOnBlue == 0) {
            // Bluetooth接続の初期化
            if (mcBle1.InitBluetooth(this, REQUEST_BLUE_ON)) {
                // 既にBluetoothデバイスが設定されている場合
            } else {
                // NG
                return;
            }
        }

        // In mode 1 no Bluetooth connection or device list is started here.
        if(miComMode == 1) return;

        // デバイス選択前であるか判定する
        if (msBlueDeviceName != null) {
            // Shows the connecting dialog; the polling loop dismisses it once connected or failed.
            MsgConnecting(this, 1,msBlueDeviceName);
            StartBleConnectTask();
        } else {
            // Bluetoothデバイス未設定の場合
            // リストからBluetoothデバイスを設定する
            mcBle1.IntentSelectBluetoothDevice(this, REQUEST_BLUE_LIST);
        }

    }

//--------------------------------------------------------------
//  通信の解除
//--------------------------------------------------------------
    protected void DisconnectComDevice(){

        mcCom.FinishCom();
    }

//--------------------------------------------------------------
//  接続中メッセージ
//--------------------------------------------------------------
    AlertDialog dlgConnecting;
    AlertDialog dlgConnectNG;

    /**
     * iSts 0 dismisses the current connecting dialog, 1 shows a new one, and other values do
     * nothing. Its Cancel button only clears mEnableBleMsg, which hides later loop messages; the
     * connection loop keeps running.
     */
    public void MsgConnecting(Context cnt, int iSts, String sDevName) {

        if(iSts == 0){
            if(dlgConnecting != null) dlgConnecting.dismiss();
        }else if(iSts == 1){
            AlertDialog.Builder alertDlg = new android.app.AlertDialog.Builder(cnt);
            alertDlg.setMessage(getString(R.string.connecting_message) + "\n(" +  sDevName + ")")
                    .setTitle(R.string.connecting_title);
            alertDlg.setNegativeButton(R.string.CANCEL,
                    new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which){
                            // 接続中止
                            mEnableBleMsg = 0;
                        }
                    });
            dlgConnecting = alertDlg.create();
            dlgConnecting.show();
        }

    }

//--------------------------------------------------------------
//  切断時のメッセージ
//--------------------------------------------------------------
    public void MsgConnectNg(Context cnt, String sDevName, int sts) {

        AlertDialog.Builder alertDlg = new android.app.AlertDialog.Builder(cnt);
        String message;

        if(sts == 0) {
            message = getString(R.string.bluetooth_did_not_connect) + "(" + sDevName + ")";
        }else if(sts == 1) {
            message = getString(R.string.MsgWifiNg);
        }else{
            return;
        }

        alertDlg.setMessage(message)
                .setPositiveButton(R.string.OK, null);
        alertDlg.setCancelable(false);
        dlgConnectNG = alertDlg.create();
        dlgConnectNG.show();

    }
//--------------------------------------------------------------
//      ファイルに書き込み
//--------------------------------------------------------------
    private void WriteCsv(String strFile, int wType, RecData fRecData, int overWrite, int iSameKiro){

        String strBuf ;
        boolean isExist = true;
        FileOutputStream stream = null;
        BufferedWriter writer = null;

        if(iSameKiro == -1) {
            try {

                //保存ファイルの存在チェック
                File checkFile = new File(strFile);

                isExist = checkFile.exists();

                // A new session with overWrite 0 never appends to a file that already exists: it
                // shows a toast and returns before any bookkeeping or position change.
                if (overWrite == 0 && mNewFile && isExist) {
                    Toast.makeText(this, String.format(getString(R.string.MsgSameFile), strFile), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Opened in append mode, so earlier rows of this session are kept.
                stream = new FileOutputStream(strFile, true);
                writer = new BufferedWriter(new OutputStreamWriter(stream, mCharSet));
                // For a new file, the prefix bytes go straight to the stream before anything
                // buffered in the writer, so they come before the header. mNewFile is then cleared
                // so later writes in the session append.
                if (!isExist) {
                    if (mCharSet.equals("UTF-8")) {
                        stream.write(0xef);
                        stream.write(0xbb);
                        stream.write(0xbf);
                    }
                    SetCsvHdr(writer);
                    mNewFile = false;
                }

                strBuf = RecData2String(fRecData);
                writer.write(strBuf);
                writer.newLine();
                writer.close();

            } catch (IOException e) {
                e.printStackTrace();
                // On a write failure it returns before registering the position or stepping it.
                return;
            }
        }else{
            OverWriteKiro(strFile,iSameKiro,fRecData,overWrite, wType);
        }

        // Only registration (overWrite 0) is recorded for duplicate checks. The same position can
        // be stored twice with different types, for example normal then BG.
        if(overWrite == 0) {
            mcBuff.Kiro[mcBuff.Count] = cInCfg.iStartKiro;  // 書き込んだこと保持して重複チェックに使う
            mcBuff.Type[mcBuff.Count] = wType;
            mcBuff.Count++;
        }
        // Only normal measurements pass the position, in whole metres as the twist buffer counts
        // them (four points a metre), and the displayed cross value to the communication object.
        if (wType == MEAS_NORMAL) {
            mcCom.SaveCrossBuff4(fRecData.iKiro / 10, mcCom.mcDat.dSuijyunDisp);
        }
        //------------------------
        /// キロ程インクリメント
        //------------------------
        if(wType == MEAS_NORMAL){
            FragMeasure fragMeasure = (FragMeasure)mFragment[1];

            fragMeasure.miSaveKiro = cInCfg.iStartKiro;
            fragMeasure.mTextSaveKiro.setText(String.format("%,." + "1f" + "m",fragMeasure.miSaveKiro/10.0f));

            if(fragMeasure.mChkInc.isChecked()){
                cInCfg.iStartKiro += cInCfg.iMeterStep;   // Step進める
                fragMeasure.UpdateKirotei();
            }else if(fragMeasure.mChkDec.isChecked()){
                cInCfg.iStartKiro -= cInCfg.iMeterStep;   // Step戻す
                if(cInCfg.iStartKiro < 0) cInCfg.iStartKiro = 0;
                fragMeasure.UpdateKirotei();
            }
        }else  if(wType == MEAS_BG){
            FragBgMeasure fragBgMeasure = (FragBgMeasure)mFragment[2];

            fragBgMeasure.miSaveKiroBG = cInCfg.iStartKiro;
            fragBgMeasure.mTextSaveKiroBG.setText(String.format("%,." + "1f" + "m",fragBgMeasure.miSaveKiroBG/10.0f));

            if(fragBgMeasure.mChkIncBG.isChecked()){
                cInCfg.iStartKiro += cInCfg.iMeterStep;   // Step進める
                fragBgMeasure.UpdateKirotei();
            }else if(fragBgMeasure.mChkDecBG.isChecked()){
                cInCfg.iStartKiro -= cInCfg.iMeterStep;   // Step戻す
                if(cInCfg.iStartKiro < 0) cInCfg.iStartKiro = 0;
                fragBgMeasure.UpdateKirotei();
            }
        }

        // セーブ時間の表示
        ClassCustomToast.makeText(this, R.string.ToastSave, 500L).show();

        if(mbSort){     // データ取得ボタンでソートした場合ソート済みのデータを
                        //参照しているが、計測でファイル更新した場合データを
                        //更新してソートしておく
            AddRecBuffer(mcOneLine);
        }
    }
//-------------------------
    String RecData2String(RecData cRec){

        String str ="";

        str += cRec.sKiro + ",";

        str += cRec.sGauge + ",";

        str += cRec.sCross + ",";

        str += cRec.sBG + ",";

        str += cRec.sBase + ",";

        str += cRec.sComment;

        return str;
    }
//--------------------------------------------------
    RecData String2RecData(String line){

        RecData recData = new RecData();
        String[] strAry = line.split(",",-1);

        if(strAry.length  >= NRO_COL){
            recData.sKiro       = strAry[0];
            recData.sGauge      = strAry[1];
            recData.sCross      = strAry[2];
            recData.sBG         = strAry[3];
            recData.sBase       = strAry[4];
            recData.sComment    = strAry[5];

        }

        return recData;
    }
//--------------------------------------------------------------
    private int OverWriteKiro(String strFile,int ioKiro,RecData recBuff, int overWrite, int method){
        String pathWork = mcMyGlobal.mFILE_PATH_DATA + "work";

        try {
            FileInputStream fileStream = new FileInputStream(strFile);
            // Reading uses the global charset, while CSV writing in this class uses mCharSet.
            InputStreamReader inStream = new InputStreamReader(fileStream, mcMyGlobal.mCharSet);
            int iKiro = -1;
            LineNumberReader reader = new LineNumberReader(inStream);
            while (true) {

                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                String[] strAry = line.split(",");

                try {
                    // キロ程を0.1m単位の整数に変換
                    iKiro = (int)Math.round(Double.parseDouble(strAry[0]) * 10);

                    if (iKiro == ioKiro) {
                        // Mode 3 writes the old line to the copy before its replacement, so both
                        // lines end up in the file.
                        if(overWrite == 3){         //追加指定ならバックアップ
                            mcFile.WriteTextFile(pathWork, line, true, false);
                        }

                        //同キロなら、各要素を測定タイプに応じて更新
                        RecData recAllLine = String2RecData(line);
                        // Merges the new row with the line in the file: a normal measurement keeps
                        // the BG cell from the file, and a BG measurement keeps the gauge and
                        // cross cells.
                        if(method == MEAS_NORMAL){      //通常測定のときは、BGを既存値のまま残す
                            recBuff.sBG = recAllLine.sBG;
                        }else if(method == MEAS_BG){    //BG測定はBGだけ上書き
                            recBuff.sGauge = recAllLine.sGauge;
                            recBuff.sCross = recAllLine.sCross;
                        }

                        line = RecData2String(recBuff);
                    }
                } catch (Exception e) {

                }

                // Matched or not, each line goes to the copy in the order read, so the row order
                // is kept.
                mcFile.WriteTextFile(pathWork, line, true, false);
            }
            reader.close();

            // The original is closed and deleted before the copy is renamed to its name.
            File oldFile = new File(strFile);
            oldFile.delete();
            File newFile = new File(pathWork);
            newFile.renameTo(oldFile);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Returns 1 on every path, including errors.
        return 1;
    }

//--------------------------------------------------------------
    public void WriteGaugeData(String strFile, int method,String comment, int overWrite){
//--------------------------------------------------------------

        if(!mcCom.mcDat.bConnect){
            MsgBleNoConnect();
            return;
        }

        if(strFile.equals("")){
            MsgNoFileName();
            return;
        }

        // Modes 1 to 3 replace the caller's comment with a fixed label.
        if(overWrite == 1) comment = getString(R.string.FileAppend);
        if(overWrite == 2) comment = getString(R.string.ReMeasure);
        if(overWrite == 3) comment = getString(R.string.ReMeasure);
        mcOneLine = new RecData();
        mcOneLine.sComment = comment;

        // The reference-rail spinner index picks entry 0 or 1 of this string array for the base
        // cell.
        String [] arr = this.getResources().getStringArray(R.array.ReferenceRail);

        String sBase = "";
        if(cInCfg.iRailReferenceSpin == 0) {
            sBase = arr[0];
        }else {
            sBase = arr[1];
        }
        mcOneLine.sBase = sBase;

        // The bare name becomes a path in the data folder with ".csv" added.
        strFile = mcMyGlobal.mFILE_PATH_DATA+strFile+".csv";

        //------------------------
        /// キロ程編集
        //------------------------
        mcOneLine.iKiro = cInCfg.iStartKiro;
        // Example: iStartKiro 1234 gives "123.4" with one decimal, or "123" with no decimals; 1235
        // gives "124", since the formatter rounds half up.
        if(cInCfg.iDecimalStep == 1) {
            mcOneLine.sKiro = String.format("%." + "1f", cInCfg.iStartKiro / 10.0f);
        }else{
            mcOneLine.sKiro = String.format("%." + "0f", cInCfg.iStartKiro / 10.0f);
        }
        mcOneLine.sGauge = "";
        mcOneLine.sBG = "";
        mcOneLine.sCross = "";

        //------------------------
        /// ゲージ関連の編集
        //------------------------
            if(method == 0){
                return;
            }else if(method == MEAS_NORMAL){
                // A normal row fills gauge and cross with one decimal; a BG row fills only the BG
                // cell.
                mcOneLine.sGauge = String.format("%." +"1f", mcCom.mcDat.dKikan);
                mcOneLine.sCross = String.format("%." +"1f", mcCom.mcDat.dSuijyunDisp);
            }else if(method == MEAS_BG){
                mcOneLine.sBG = String.format("%." +"1f", mcCom.mcDat.dBackGauge);
            }else {
                return;
            }

        // Check result 0 appends, 1 asks the user first, and 2 merges into the existing line.
        // Example: a normal row at 1000 is registered, then BG at 1000 gives 1 & 2 = 0, so the
        // result is 2 and the row is merged.
        if(overWrite == 0) {    //登録時

            int iResult = CheckKirotei(cInCfg.iStartKiro, method);
            if (iResult == 0) {                     // 重複なし
                WriteCsv(strFile, method, mcOneLine, overWrite, -1);
            } else if (iResult == 1) { // 同じモードならメッセージ表示
                MsgSameKiro(strFile, method, mcOneLine, cInCfg.iStartKiro);
            } else {                                // 違うモードなら上書き処理
                WriteCsv(strFile, method, mcOneLine, overWrite, cInCfg.iStartKiro);
            }
        }else if(overWrite == 1) {  // 追記
            WriteCsv(strFile, method, mcOneLine, overWrite,-1);
        }else if(overWrite == 2) {  // 再測定
            WriteCsv(strFile, method, mcOneLine, overWrite,cInCfg.iStartKiro);
            mTabs2.getTabAt(3).select();        //データ照合へ
        }else if(overWrite == 3) {  // 前回記録の変更
            WriteCsv(strFile, method, mcOneLine, overWrite,cInCfg.iStartKiro);
            mTabs2.getTabAt(3).select();
        }
    }


//--------------------------------------------------------------
/// キロ程重複チェック
/// 引数：キロ程、測定モード
/// 戻値：0：OK 重複無し
///      1：NG 同モード
///      2：COK 違うモード
//--------------------------------------------------------------
    public int CheckKirotei(int iKiro, int method){

        int result = 0;

        for(int i=0; i<mcBuff.Count; i++){

            if(mcBuff.Kiro[i] == iKiro){

                if((mcBuff.Type[i] & method) == method){ // 同モードなら上書き確認
                    result = 1;
                    return result;
                }else {
                    result = 2;  // 違うモード 上書き処理
                }
            }
        }
        return result;
    }
    //-------------------------
    int AddRecBuffer(RecData pOneLine) {

        mRecBuf.add(pOneLine);
        Collections.sort(mRecBuf,new RecDataComparator(2));
        return mRecBuf.size();

    }

    //-------------------------
    void WriteCsvFile(String strFile,ArrayList records){

        String strBuff;
        boolean isExist = true;
        FileOutputStream stream = null;
        BufferedWriter writer = null;
        RecData erec;

        try {
            //保存ファイルの存在チェック
            File checkFile = new File(strFile);
            isExist = checkFile.exists();

            if (mNewFile && isExist) {
                Toast.makeText(this, String.format(getString(R.string.MsgSameFile), strFile), Toast.LENGTH_SHORT).show();
                return;
            }
            stream = new FileOutputStream(strFile, false);
            writer = new BufferedWriter(new OutputStreamWriter(stream, mCharSet));
            if (mCharSet.equals("UTF-8")) {
                stream.write(0xef);
                stream.write(0xbb);
                stream.write(0xbf);
            }

            SetCsvHdr(writer);
            mNewFile = false;


            for(int i=0; i < records.size(); i++){
                // The list is raw, so each element is cast to RecData.
                erec= (RecData)records.get(i);

                strBuff =
                        erec.sKiro + ","
                                + erec.sGauge + ","
                                + erec.sCross + ","
                                + erec.sBG + ","
                                + erec.sBase + ","
                                + erec.sComment;

                writer.write(strBuff);
                writer.newLine();
            }

            writer.close();

        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

//--------------------------------------------------------------
//  接続ができない時のメッセージ
//--------------------------------------------------------------
    public void MsgBleNoConnect(){

        AlertDialog.Builder	alertDlg = new android.app.AlertDialog.Builder(this);
        alertDlg.setMessage(R.string.MsgBleNoConnect)
                .setTitle(R.string.Check)
                .setPositiveButton(R.string.OK,null);
        alertDlg.create().show();
    }
    //--------------------------------------------------------------
//      ファイル名未設定のメッセージ
//--------------------------------------------------------------
    public void MsgNoFileName(){

        AlertDialog.Builder	alertDlg = new android.app.AlertDialog.Builder(this);
        alertDlg.setMessage(R.string.MsgNoFileName)
                .setTitle(R.string.Check)
                .setPositiveButton(R.string.OK,null);
        alertDlg.create().show();
    }

//--------------------------------------------------------------
/// キロ程上書き確認のメッセージ
///     PARAM : strFile ファイル名
///          : method 測定タイプ(一般測定/BG測定)
//--------------------------------------------------------------
    public void MsgSameKiro(String strFile, int method, RecData fRecData, int iSameKiro){

        AlertDialog.Builder	alertDlg = new android.app.AlertDialog.Builder(this);
        alertDlg.setMessage(R.string.MsgSameKiro)
                .setTitle(R.string.Check)
                .setPositiveButton(R.string.YES,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // YES選択
                                WriteCsv(strFile,method,fRecData,0,iSameKiro);
                            }
                        })
                .setNegativeButton(R.string.NO, null); // NO選択
        alertDlg.setCancelable(false);
        alertDlg.create().show();
    }
//--------------------------------------------------------------
//  測定終了時の処理
//--------------------------------------------------------------
    public void ProcMeasureEnd(int iWho){

        if(mcBuff.Count > 0) {
            mcBuff = new DataBuff();
            mcBuff.Count = 0;
            if(iWho == 0) {
                cInCfg.iNextFileNo++;
                mcMyGlobal.SetInCfg(cInCfg);    // 次のファイル番号で登録
            }
        }
        miFileAppendMode = 0;
        mcMyGlobal.sFileNameAppend = null;
        mcFile.scanDirectory(this,mcMyGlobal.mFILE_PATH_DATA);

        // The next write in a new session will create a file with a header and will refuse to
        // append to an existing one.
        mNewFile = true;
        mRecBuf.clear();
        mcCom.mPreKiro = -1;
        mcCom.mcDat.dTwist = 0;
   }
//--------------------------------------------------------------
//  CsvHeadeにレール座標を設定
//--------------------------------------------------------------
    public void SetCsvHdr(BufferedWriter writer) throws IOException {
        // 機器名、レール名、レール種別
        String strTemp;
        String[] array =getResources().getStringArray(R.array.CsvTitleNameArray);
        SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.CsvTimeFormat));
        SimpleDateFormat sdd = new SimpleDateFormat(getString(R.string.CsvDateFormat));
        String strTime = sdf.format(new Date());
        String strDate = sdd.format(new Date());

        for (int i = 0; i <= 13 ; i++) {
            switch (i) {
                case 0:
                    strTemp = array[i] + "," + strDate;
                    break;
                case 1:
                    strTemp = array[i] + "," + strTime;
                    break;
                case 3:
                    strTemp = array[i] + "," + mcMyGlobal.mStrRailName;
                    break;
                case 4:
                    strTemp = array[i] + "," + mcMyGlobal.mStrRailKind;
                    break;
                case 5:
                    strTemp = array[i] + "," + mcMyGlobal.mStrRailType;
                    break;
                case 8:
                    // This line always carries the fixed values shown, not configured ones.
                    strTemp = array[i] + ",2.5m" + ","+ array[i+1] + ",1435";
                    break;
                case 10:
                    strTemp = array[i] + "," + cInCfg.sMeasurer
                            + "," + array[i+1] + "," + cInCfg.sFileName+".csv";
                    break;
                case 13:
                    // Mode 0 writes the current Bluetooth device name, other modes the ID from the
                    // communication object.
                    if(miComMode == 0) {
                        strTemp = array[i] + ","
                                + mcBle1.mBluetoothDevice.getName();
                    }else{
                        strTemp = array[i] + ","
                                + mcCom.mWifiId;
                    }
                    break;
                default:
                    continue;
            }

            writer.write(strTemp);
            writer.newLine();
        }
        // The column-title row comes last, right before the data rows.
        writer.write(getString(R.string.CsvHeader1));
        writer.newLine();

    }
//--------------------------------------------------------------
//  タイマーの定期処理でBATTチェック
//--------------------------------------------------------------
    public void BattCheck(){

        // mvConectSts holds the last link state seen, so the title is only set on a change.
        if(mvConectSts != mcCom.mcDat.bConnect){

            if(miComMode == 1) {
                if(mcCom.mcDat.bConnect ){
                    setTitle(getString(R.string.app_name) + " " + mcCom.mWifiId);
                }else{
                    setTitle(getString(R.string.app_name) + " (" + "no device" + ")");
                }
            }

            mvConectSts = mcCom.mcDat.bConnect;

        }

        mBatt = (int)mcCom.mcDat.dBatt;
        if(!mcCom.mcDat.bConnect) {
            mBatt = -10;        // 通信接続なし
            if(miComMode == 1) {
                // miNoConnectTicks is reset to 0 on connection. The message
                // fires only on exactly the 4th tick (about 2 s) and not again until after the
                // next reconnect. Which message appears depends on the ID length and its first six
                // characters.
                if (++miNoConnectTicks == 4) {
                    if (mcCom.mWifiId.length() > 6) {
                        if (!mcCom.mWifiId.substring(0, 6).equals("D02341")) {
                            MsgConnectNg(mMainContext, "WIFI", 0);
                        } else {
                            MsgConnectNg(mMainContext, "",1);       // 測定器の通信接続なし
                        }
                    }else{
                        MsgConnectNg(mMainContext, "",1);           // 測定器の通信接続なし
                    }
                    setTitle(getString(R.string.app_name) + " (" + "no device" + ")");
                }
            }
        }else{
            miNoConnectTicks = 0;
        }

        // The menu is rebuilt only when the shown level changes, which also swaps the battery
        // icon.
        if(miPreBatt != mBatt) {
            invalidateOptionsMenu();
            miPreBatt = mBatt;
        }
    }
//--------------------------------------------------------------
//      ファイルに追記
//--------------------------------------------------------------
    public void MoveFragMeasure(String strFile,int strPosi, int method, int where){

        miFileAppendMode = method;
        mcMyGlobal.sFileNameAppend = strFile.substring(0,strFile.length() - 4);
        cInCfg.iStartKiro = strPosi;
        if(where == 0) {
            mTabs2.getTabAt(1).select();        //計測へ
        }else {
            mTabs2.getTabAt(2).select();        //ＢＧ計測へ
        }

    }

//--------------------------------------------------------------
//  BLE接続処理を作業タスクとして起動
//--------------------------------------------------------------
    int mStsBleTask = 0;
    /**
     * Tested with masks 0x01 (close the link on error) and 0x10 (connect again on error); starting
     * at 0, neither action runs.
     */
    int mBleRetry = 0;      // bit1 = 1 ... ペアリング情報の削除, bit5 = 1 ... 再接続要求
    /**
     * Cleared by FinishBleConnectTask; once false, the next tick does not repost and the loop
     * ends.
     */
    boolean mbEnConnectCycle = true;
    /**
     * 1 lets the loop show its result dialog once; the loop, or Cancel in the connecting dialog,
     * sets it to 0.
     */
    int mEnableBleMsg = 1;

    /**
     * Asks the BLE helper to connect on every call, then starts the check loop only once. The
     * thread only posts the first check, 100 ms later, to the main looper, so every check and
     * dialog runs on the main thread.
     */
    public void StartBleConnectTask() {

        final Handler handler = new Handler(Looper.getMainLooper());
        mcBle1.ConnectBluetooth(msBlueDeviceName);

        if(mStsBleTask != 0) {
            mEnableBleMsg = 1;
            return;
        }
        mStsBleTask = 1;

        // メインスレッドのハンドラーで定期的にBLE接続を確認する
        new Thread(new Runnable(){
            @Override
            public void run(){

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if(mbEnConnectCycle) {
                            int result = CheckBleConnect();

                            // 0 means still trying, so it checks again in 500 ms. 1 means
                            // connected: the connecting dialog is closed once and checks continue
                            // every second, so a later disconnect is seen. 2 means timed out: the
                            // error is shown once, the optional retry steps run, and checks go on
                            // every 500 ms.
                            if (result == 0) {
                                // 接続処理中は500msごとに確認を行う
                                handler.postDelayed(this, 500 /* ミリ秒 */);  // ハンドラーに送信
                            } else if (result == 1) {
                                if(mEnableBleMsg == 1) {
                                    // 一度だけメッセージ表示
                                    MsgConnecting(mMainContext, 0, msBlueDeviceName);
                                    mEnableBleMsg = 0;      // 有効 / 無効 フラグ
                                }
                                handler.postDelayed(this, 1000 /* ミリ秒 */);  // ハンドラーに送信

                            } else {
                                // 接続エラーメッセージ表示
                                if(mEnableBleMsg == 1) {
                                    MsgConnecting(mMainContext, 0, msBlueDeviceName);
                                    MsgConnectNg(mMainContext,msBlueDeviceName,0);
                                    mEnableBleMsg = 0;      // 有効 / 無効 フラグ
                                }
                                if((mBleRetry & 0x01) == 1){        // 通信の解除
                                    DisconnectComDevice();
                                }
                                if((mBleRetry & 0x10) == 0x10){
                                    mcBle1.ConnectBluetooth(msBlueDeviceName);
                                }
                                handler.postDelayed(this, 500 /* ミリ秒 */);  // ハンドラーに送信
                            }
                        }

                    }
                }, 100);
            }
        }).start();

    }

    public void FinishBleConnectTask(){
        mbEnConnectCycle = false;
    }

//--------------------------------------------------------------
//  Bluetooth接続の確認
// 戻り値　0 : 作業タスク継続要求
//        1 : 接続完了
//        2 : 接続エラー
//--------------------------------------------------------------
    int miTimeout = 0;
    /**
     * miTimeout counts consecutive calls without a link. Example: calls 1 to 31 see 0 to 30 and
     * return 0, and the 32nd sees 31 > 30, so it returns 2 and resets the count; at 500 ms spacing
     * that is about 16 s. A connected call also resets the count.
     */
    private int CheckBleConnect() {

        if(mcCom.mcDat.bConnect){
            miTimeout = 0;
            return 1;
        }else if(miTimeout++ > 30){
            miTimeout = 0;
            return 2;
        }

        return 0;
    }


    //--------------------------------------------------------------
    //  タイマー一定周期処理開始(非同期タスク)
    //--------------------------------------------------------------
    private Timer mTimer = null;
    private Handler mHandler = null;

    public void StartTimerTaskMain() {

        if(mTimer != null)return;

        mTimer = new Timer();
        mHandler = new Handler(Looper.getMainLooper());

        // The first run comes after 1000 ms, then one every 500 ms.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    public void run() {
                        // バッテリー等の変化監視
                        BattCheck();
                    }
                });
            }
        }, 1000, 500);

    }
    //--------------------------------------------------------------
    //  タイマーの終了
    //--------------------------------------------------------------
    public void FinishTimerTask(){

        if(mTimer == null)return;
        mTimer.cancel();
        mTimer = null;
    }

//--------------------------------------------------------------
//  AsynchTask********************
//--------------------------------------------------------------
    MyAsyncTask  myAsyncTask;
    /**
     * Runs one background step: doExe sleeps 500 ms, adds one to param[0] and returns it, so the
     * initial {0, 0, 0} gives 1. The other callbacks are empty. It uses mMainContext, which
     * onCreate sets.
     */
    public void StartAsyncTask(){

        myAsyncTask = new MyAsyncTask(
            new MyAsyncTask.MyAsyncTaskCallback() {

                @Override
                public void postExecute(int result) {
                    //タスク実行が終わった後、Activityに通知する
                }

                @Override
                public Integer doExe(Integer[] param) {

                    //非同期処理中に実行する

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }

                    //インクリメントしてUI変更をさせる。
                    param[0]++;
                    return param[0];
                }

                @Override
                public void progressUpdate(Integer[] progress) {
                    //進捗度更新があったら通知する（たぶん使わない）
                }

                @Override
                public void preExecute() {
                    //前処理に実行させる

                }

                @Override
                public void cancel() {
                    //キャンセル（バックキーなど）したら通知する

                }

            },mMainContext);

            Integer[] initial = {0, 0 ,0};
            myAsyncTask.execute(initial);
        }
}
