/*
 * Holds app-wide state for the gauge app. onCreate builds the storage paths, and the other methods
 * read and write settings under them, caching each result in a field so a file or preference store
 * is read once per process. System mode, character set and communication mode come from the system
 * XML through mFile1, and the screen settings object comes from the "SettingData" shared
 * preferences. The measurer, rail type, rail kind and rail name lists come from their own XML
 * files as numbered keys. Each list method keeps its in-memory list and its file in step by
 * rewriting every key from index 00 after a change, and onCreate must run before any config method
 * because they all use the paths it sets.
 */
package jp.co.dalrotix.smartgauge;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class MyGlobalClass extends Application {
    /**
     * Prefix for the rail name keys; ProcRailName appends a two-digit index, giving RailName00 to
     * RailName99.
     */
    public static final String KEY_RAIL_NAME = "RailName";
    /**
     * Prefix for the measurer keys, Measurer00 to Measurer99; the same string is also the
     * SharedPreferences key for the selected measurer in SetInCfg and GetInCfg.
     */
    public static final String KEY_MEASURER_NAME = "Measurer";
    /**
     * Communication mode value 0; GetCommunicationMode maps any other stored text to mBleWifi + 1,
     * so a value read from the file is only ever 0 or 1.
     */
    public static final int mBleWifi = 0;

    String mStrRailName, mStrRailType, mStrRailKind;

    /**
     * Communication object handed between screens through setComClass and getComClass; this class
     * only stores it.
     */
    ClassCom mcCom1;

    /**
     * -1 means not yet read; GetCommunicationMode reads the saved mode from the system file once.
     */
    public int mComMode = -1;

    public byte[]  mCfgManage;
    /**
     * Folder for measurement data, set by onCreate in its branch for targetSdkVersion 30 and
     * above.
     */
    public String  mFILE_PATH_DATA ;
    /**
     * Root folder for the app's files; Config/ and the XML setting file paths are built under it.
     */
    public String  mFILE_PATH_LOOT ;
    public String  mFILE_PATH_CONFIG ;
    /**
     * Log files share the Config folder with the setting files.
     */
    public String  mFILE_PATH_LOG ;
    public String  mFILE_CFG_SYSTEM  ;
    public String  mFILE_CFG_SETTING  ;
    public String  mFILE_CFG_MEASURER ;
    public String  mFILE_CFG_RAIL_TYPE ;
    public String  mFILE_CFG_RAIL_KIND ;
    public String  mFILE_CFG_RAIL_NAME ;
    /**
     * Character set text from the CharSet string resource, set in onCreate; separate from the
     * value GetCharSet reads from the system XML.
     */
    public String  mCharSet    ;

    /**
     * matches() is true for any string containing one of the characters \ | / : * ? " < >.
     */
    public String   STR_NG_FILE_NAME = "^.*[\\\\|/|:|\\*|?|\"|<|>|\\|].*$";    // ファイル名に使えない文字

    public String sFileNameAppend= null;
    @Override
    public void onCreate() {
        super.onCreate();

        mCharSet =  getResources().getString( R.string.CharSet );
        // With targetSdkVersion 30 or more, data goes to the shared Documents/SmartGauge/Data/
        // folder and the config root is the app-specific external folder from getExternalFilesDir;
        // below 30 the root is SmartGauge/ at the top of external storage.
        if( targetSdkVersion >= 30 ){
            File path =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            String Fpath = path + "/";
            mFILE_PATH_DATA = Fpath + "SmartGauge/Data/";
            mDrivePath = getExternalFilesDir(null).getPath() + "/";
            mFILE_PATH_LOOT = mDrivePath;
        } else {
            File path =  Environment.getExternalStorageDirectory();
            mDrivePath = path + "/";
            mFILE_PATH_LOOT = mDrivePath + "SmartGauge/";
        }
        // All six setting files live in Config/, so every config method below depends on these
        // paths being set here first.
        mFILE_PATH_CONFIG = mFILE_PATH_LOOT + "Config/";
        mFILE_PATH_LOG = mFILE_PATH_LOOT + "Config/";

        mFILE_CFG_SETTING = mFILE_PATH_CONFIG + "Setting.xml";
        mFILE_CFG_SYSTEM = mFILE_PATH_CONFIG + "System.xml";
        mFILE_CFG_MEASURER = mFILE_PATH_CONFIG + "Measurer.xml";
        mFILE_CFG_RAIL_KIND = mFILE_PATH_CONFIG + "RailKind.xml";
        mFILE_CFG_RAIL_TYPE = mFILE_PATH_CONFIG + "RailType.xml";
        mFILE_CFG_RAIL_NAME = mFILE_PATH_CONFIG + "RailName.xml";
    }

    public int miStatus = 0;        // ステータス

    /**
     * Used for every ReadPropertiesEx and WritePropertiesEx call on the XML setting files.
     */
    private File1 mFile1  = new File1();
    public String mDrivePath = "";
    private int targetSdkVersion = 30;
    /**
     * Cache for GetSystemMode; -1 means the system file has not been read yet.
     */
    private int mSystemMode = -1;
    /**
     * Cache for GetCharSet; it stays empty until a CharSet value has been read from the system
     * file.
     */
    private String mCfgCharSet = "" ;

    /**
     * GetInCfg で取得する設定値のクラス
     */
    public static class InCfgSmartGauge {
        public int     iGaugeLength ;
        public int     iCrossSlope ;
        public int     iAutoInc;
        public int     iRailNameSpin;
        public int     iRailTypeSpin;
        public int     iRailKindSpin;
        public int     iRailReferenceSpin;
        public int     iHeimenseiSpin;
        public int     iDecimalSpin ;
        public String    sMeasurer ;
        public String    sFileName ;
        public int       iAutoFileNo;
        public int       iNextFileNo;
        public String    strToday;
        public int       iStartKiro;
        public int       iMeterStep;
        /**
         * Three meter-step choices; GetInCfg overwrites the constructor's 1, 5 and 10 and uses 10,
         * 50 and 100 as its defaults.
         */
        public int[]     iMeterStepCfg = new int[3];
        public int       iDecimalStep;
        public int       iAddNamePosition;
        public String    sAddFileName ;
        public double    dAdjustGaugeLength;     // 軌間補正値
        /**
         * Defaults for a fresh object; GetInCfg replaces every field except iGaugeLength and
         * iCrossSlope with stored values or its own defaults.
         */
        public InCfgSmartGauge() {
            this.iGaugeLength=0 ;
            this.iCrossSlope=0 ;
            this.iAutoInc=0 ;
            this.iRailNameSpin=0 ;
            this.iRailTypeSpin=0 ;
            this.iRailKindSpin=0 ;
            this.iRailReferenceSpin=0 ;
            this.iHeimenseiSpin=0 ;
            this.iDecimalSpin = 2;
            this.sMeasurer = "" ;
            this.sFileName = "";
            this.iAutoFileNo=1;
            this.iNextFileNo=1;
            this.strToday="";
            this.iStartKiro=0;
            this.iMeterStep=50;
            this.iMeterStepCfg[0] = 1;
            this.iMeterStepCfg[1] = 5;
            this.iMeterStepCfg[2] = 10;
            this.iDecimalStep=0;
            this.iAddNamePosition=0;
            this.sAddFileName="";
            this.dAdjustGaugeLength = 0.0;     // 軌間補正値
        }
    }
    /**
     * Cached settings object, null until GetInCfg first runs; SetInCfg dereferences it, so
     * GetInCfg must be called before SetInCfg.
     */
    public InCfgSmartGauge mInCfg = null;

    public void setComClass(ClassCom mcCom) {
        mcCom1 = mcCom;
    }
    public ClassCom getComClass( ) {
        return mcCom1;
    }

    // システムモードの取得
    //   戻り値：システムモード
    public int GetSystemMode( ) {

        final String sTagItem = "SystemMode";
        // After the first call the cached mode is returned and the file is not read again.
        if( mSystemMode >= 0 )
            return mSystemMode;

        //設定ファイルから読み込む
        String sValue  = mFile1.ReadPropertiesEx( mFILE_CFG_SYSTEM, sTagItem, 0);
        // Mapping: a missing key, "Product" or any unknown text give 0, "Factory0" gives 240 and
        // "Factory1" gives 241.
        if( sValue == null ){
            mSystemMode = 0;
        } else if( sValue.equals("Product") ){
            mSystemMode = 0;
        } else if( sValue.equals("Factory0") ){
            mSystemMode = 240;
        } else if( sValue.equals("Factory1") ){
            mSystemMode = 241;
        } else {
            mSystemMode = 0;
        }
        return mSystemMode;
    }

    // 文字セットの取得
    // 　 戻り値：文字セット
    public String GetCharSet() {
        // Returns the cached value once a CharSet entry has been read.
        if( mCfgCharSet != "" )
            return mCfgCharSet;

        final String sTagItem = "CharSet";
        String sValue = mFile1.ReadPropertiesEx( mFILE_CFG_SYSTEM, sTagItem , 0 );
        // A missing key yields "UTF-8" without caching it, so the file is read again on the next
        // call.
        if( sValue == null ) {
            sValue = "UTF-8";
        } else {
            mCfgCharSet = sValue;
        }
        return sValue;
    }
    // 通信モードの取得
    // 　 戻り値：通信モード
    public int GetCommunicationMode( ) {

        final String sTagItem = "ComMode";
        // Cached after the first call; SetCommunicationMode also updates the cache.
        if( mComMode >= 0 )
            return mComMode;

        //設定ファイルから読み込む
        String sValue = mFile1.ReadPropertiesEx( mFILE_CFG_SYSTEM, sTagItem , 0 );
        // A missing key or "0" gives mBleWifi (0); any other text, such as "1" or "2", gives 1.
        if( sValue == null ){
            mComMode = mBleWifi;
        } else if( sValue.equals("0") ){
            mComMode = mBleWifi;
        } else {
            mComMode = mBleWifi + 1;
        }
        return mComMode;
    }

    // 通信モードの設定
    // 　 引数：通信モード
    // 　 戻り値：通信モード
    public int SetCommunicationMode( int iMode ) {

        final String sTagItem = "ComMode";
        //設定ファイルへ書き込む
        if( iMode == mBleWifi ) {
            mFile1.WritePropertiesEx( mFILE_CFG_SYSTEM, sTagItem, "0",0 );
        } else {
            mFile1.WritePropertiesEx( mFILE_CFG_SYSTEM, sTagItem, "1",0 );
        }
        mComMode = iMode;
        return iMode;
    }

    /**
     * 画面で使う設定値を保存
     */
    public void SetInCfg( InCfgSmartGauge inCfg ) {
        final String KEY_RAIL_NAME_SPIN = "RailNameSpin";
        final String KEY_RAIL_KIND_SPIN = "RailKindSpin";
        final String KEY_RAIL_TYPE_SPIN = "RailTypeSpin";
        final String KEY_RAIL_REF_SPIN = "RailReferenceSpin";
        final String KEY_AUTO_FILENAME = "AutoFileName";
        final String KEY_HEIMENSEI_SPIN = "HeimenseiSpin";
        final String KEY_AUTO_INC = "AutoIncrement";
        final String KEY_TODAY = "Today";
        final String KEY_NEXTFILE_NO = "NextFileNo";
        final String KEY_ADD_FILENAME = "AddFileName";
        final String KEY_ADD_NAME_POSITION = "AddNamePosition";
        final String KEY_DATA_MEASURER = "Measurer";
        final String KEY_DATA_FILENAME = "FileName";
        final String KEY_ADJUST_GAUGE_LEN   = "AdjustGaugeLengthF";
        final String KEY_STARTKIRO = "KiroteiStart";
        final String KEY_METERSTEP = "MeterStep";
        final String KEY_METERSTEP0 = "MeterStep0";     // 1m区間
        final String KEY_METERSTEP1 = "MeterStep1";     // 5m区間
        final String KEY_METERSTEP2 = "MeterStep2";     // 10m区間

        // GetInCfg reads the same "SettingData" preferences, so the key strings here must match
        // those there.
        SharedPreferences prefs = getSharedPreferences("SettingData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // When iDecimalStep is 0, the start and step values held in mInCfg are cut down to a
        // multiple of 10 (57 becomes 50); when inCfg is the object from GetInCfg, these rounded
        // values are the ones written below.
        if( mInCfg.iDecimalStep== 0  ) {
            mInCfg.iMeterStepCfg[0] = (mInCfg.iMeterStepCfg[0] / 10) * 10;
            mInCfg.iMeterStepCfg[1] = (mInCfg.iMeterStepCfg[1] / 10) * 10;
            mInCfg.iMeterStepCfg[2] = (mInCfg.iMeterStepCfg[2] / 10) * 10;
            mInCfg.iMeterStep = (mInCfg.iMeterStep / 10) * 10;
            mInCfg.iStartKiro = (mInCfg.iStartKiro / 10) * 10;
        }
        editor.putInt( KEY_RAIL_NAME_SPIN ,inCfg.iRailNameSpin);
        editor.putInt( KEY_RAIL_KIND_SPIN ,inCfg.iRailKindSpin);
        editor.putInt( KEY_RAIL_TYPE_SPIN ,inCfg.iRailTypeSpin);
        editor.putInt( KEY_RAIL_REF_SPIN ,inCfg.iRailReferenceSpin);
        editor.putInt( KEY_AUTO_FILENAME ,inCfg.iAutoFileNo);
        editor.putInt( KEY_HEIMENSEI_SPIN ,inCfg.iHeimenseiSpin);
        editor.putInt( KEY_AUTO_INC ,inCfg.iAutoInc);
        editor.putString( KEY_TODAY ,inCfg.strToday);
        editor.putInt( KEY_NEXTFILE_NO ,inCfg.iNextFileNo);
        editor.putString( KEY_ADD_FILENAME ,inCfg.sAddFileName);
        editor.putInt( KEY_ADD_NAME_POSITION ,inCfg.iAddNamePosition);
        editor.putString( KEY_DATA_MEASURER,inCfg.sMeasurer );
        editor.putString( KEY_DATA_FILENAME,inCfg.sFileName );
        // Narrowed to float; GetInCfg reads it back with getFloat, so the round trip yields the
        // float value.
        editor.putFloat( KEY_ADJUST_GAUGE_LEN, (float)inCfg.dAdjustGaugeLength );
        editor.putInt( KEY_STARTKIRO ,inCfg.iStartKiro);
        editor.putInt( KEY_METERSTEP ,inCfg.iMeterStep);
        editor.putInt( KEY_METERSTEP0 ,inCfg.iMeterStepCfg[0]);
        editor.putInt( KEY_METERSTEP1 ,inCfg.iMeterStepCfg[1]);
        editor.putInt( KEY_METERSTEP2 ,inCfg.iMeterStepCfg[2]);
        // These two keys are written as literals; GetInCfg reads "DecimalSpin" as a literal and
        // "DecimalStep" through KEY_DECIMAL_STEP.
        editor.putInt( "DecimalSpin" ,inCfg.iDecimalSpin);
        editor.putInt( "DecimalStep" ,inCfg.iDecimalStep);
        // apply writes to disk asynchronously, but later reads of these preferences in this
        // process already see the new values.
        editor.apply();
    }
    /**
     * 画面で使う設定値を取得
     */
    public InCfgSmartGauge GetInCfg( ) {
        // After the first call the same object is returned, so changes callers make to it are
        // shared app-wide until SetInCfg saves them.
        if( mInCfg != null ) {
            return mInCfg;
        }

        final String KEY_RAIL_NAME_SPIN = "RailNameSpin";
        final String KEY_RAIL_KIND_SPIN = "RailKindSpin";
        final String KEY_RAIL_TYPE_SPIN = "RailTypeSpin";
        final String KEY_RAIL_REF_SPIN = "RailReferenceSpin";
        final String KEY_AUTO_FILENAME = "AutoFileName";
        final String KEY_HEIMENSEI_SPIN = "HeimenseiSpin";
        final String KEY_AUTO_INC = "AutoIncrement";
        final String KEY_TODAY = "Today";
        final String KEY_NEXTFILE_NO = "NextFileNo";
        final String KEY_ADD_FILENAME = "AddFileName";
        final String KEY_ADD_NAME_POSITION = "AddNamePosition";
        final String KEY_DATA_MEASURER = "Measurer";
        final String KEY_DATA_FILENAME = "FileName";
        final String KEY_DECIMAL_STEP = "DecimalStep";
        final String KEY_METERSTEP = "MeterStep";
        final String KEY_METERSTEP0 = "MeterStep0";     // 1m区間
        final String KEY_METERSTEP1 = "MeterStep1";     // 5m区間
        final String KEY_METERSTEP2 = "MeterStep2";     // 10m区間
        final String KEY_STARTKIRO = "KiroteiStart";
        final String KEY_ADJUST_GAUGE_LEN   = "AdjustGaugeLengthF";
        SharedPreferences prefs;

        // A new object starts from the constructor defaults, and each field is then overwritten
        // from preferences using the defaults given here.
        mInCfg = new InCfgSmartGauge();
        prefs = getSharedPreferences("SettingData", Context.MODE_PRIVATE);

        mInCfg.iRailNameSpin = prefs.getInt( KEY_RAIL_NAME_SPIN, 0);
        mInCfg.iRailKindSpin = prefs.getInt( KEY_RAIL_KIND_SPIN, 0);
        mInCfg.iRailTypeSpin = prefs.getInt( KEY_RAIL_TYPE_SPIN, 0);
        mInCfg.iRailReferenceSpin = prefs.getInt( KEY_RAIL_REF_SPIN, 0);
        mInCfg.strToday = prefs.getString( KEY_TODAY, "");
        mInCfg.iNextFileNo = prefs.getInt( KEY_NEXTFILE_NO, 1);
        mInCfg.iHeimenseiSpin = prefs.getInt( KEY_HEIMENSEI_SPIN, 0);
        mInCfg.iDecimalSpin = prefs.getInt( "DecimalSpin", 2);
        mInCfg.iAutoInc = prefs.getInt( KEY_AUTO_INC, 1);
        mInCfg.sAddFileName = prefs.getString( KEY_ADD_FILENAME, "");
        mInCfg.iAddNamePosition = prefs.getInt( KEY_ADD_NAME_POSITION, 0);
        mInCfg.iAutoFileNo = prefs.getInt( KEY_AUTO_FILENAME, 1);
        mInCfg.sMeasurer = prefs.getString( KEY_DATA_MEASURER, "");
        mInCfg.sFileName = prefs.getString( KEY_DATA_FILENAME, "");
        mInCfg.dAdjustGaugeLength  = prefs.getFloat( KEY_ADJUST_GAUGE_LEN, 0.0F );
        // The default of -1 marks that DecimalStep was never saved, which the check below relies
        // on.
        mInCfg.iDecimalStep = prefs.getInt( KEY_DECIMAL_STEP, -1);
        mInCfg.iStartKiro = prefs.getInt( KEY_STARTKIRO, 0);
        mInCfg.iMeterStep = prefs.getInt( KEY_METERSTEP, 10);
        mInCfg.iMeterStepCfg[0] = prefs.getInt( KEY_METERSTEP0, 10 );
        mInCfg.iMeterStepCfg[1] = prefs.getInt( KEY_METERSTEP1, 50);
        mInCfg.iMeterStepCfg[2] = prefs.getInt( KEY_METERSTEP2, 100);
        // With no saved DecimalStep, the steps are forced to 10, 50 and 100, the meter step to 10,
        // the start to 0 and DecimalStep to 0, whatever the other keys held.
        if( mInCfg.iDecimalStep < 0 ){
            mInCfg.iMeterStepCfg[0] = 10;
            mInCfg.iMeterStepCfg[1] = 50;
            mInCfg.iMeterStepCfg[2] = 100;
            mInCfg.iMeterStep = 10;
            mInCfg.iDecimalStep = 0;
            mInCfg.iStartKiro = 0;
        }

        return mInCfg;
    }


    /**
     * Cache of measurer names in key order; index i corresponds to key MeasurerNN, with NN being i
     * as two digits.
     */
    public ArrayList<String> mMeasurerArray = new ArrayList<>();// 測定者名の配列
    /**
     * 測定者名取得
     * @return 測定者名の配列
     */
    public ArrayList GetMeasurerName( ) {
        String sValue;

        // 測定者名
        if( mMeasurerArray.size() > 0  ) {
            return mMeasurerArray;
        }

        // Reads Measurer00 upward and stops at the first missing key, so a gap ends the list; at
        // most 100 names are read.
        for( int i = 0; i < 100; ++i ) {
            String sKey = KEY_MEASURER_NAME + String.format("%02d", i);

            sValue = mFile1.ReadPropertiesEx(mFILE_CFG_MEASURER, sKey, 0);
            if( sValue == null ) {
                break;
            }

            mMeasurerArray.add(sValue);
        }

        // When the file has no names, the first entry of the DefaultMeasurer resource is added and
        // saved as Measurer00, so the list is not empty on return.
        if( mMeasurerArray.size() == 0 ) {
            // 前回の測定者名が無いので、デフォルトの測定者を表示
            String[] aryDefaultMeasurer;
            aryDefaultMeasurer = getResources().getStringArray(R.array.DefaultMeasurer); // 定義済測定者
            sValue = aryDefaultMeasurer[0];

            mMeasurerArray.add(  sValue );
            mFile1.WritePropertiesEx(mFILE_CFG_MEASURER, "Measurer00", sValue, 0);
        }

        return mMeasurerArray;
    }

    /**
     * 測定者名追加
     * @param sName 測定者名
     */
    public void AddMeasurer( String sName ) {

        // 測定者名
        if( mMeasurerArray.size() >= 100  ) {
            // At 100 names the call returns without adding, matching the two-digit key range 00 to
            // 99.
            return ;
        }

        // Works on the in-memory list, so GetMeasurerName needs to have loaded it first; every
        // name is then rewritten from key 00.
        mMeasurerArray.add( sName );
        // Rewriting all keys keeps them numbered without gaps, which the reading loop needs
        // because it stops at the first missing key.
        for( int i = 0; i < mMeasurerArray.size(); ++i ) {
            String sKey = KEY_MEASURER_NAME + String.format("%02d", i);
            mFile1.WritePropertiesEx(mFILE_CFG_MEASURER, sKey, mMeasurerArray.get(i), 0);
        }

        return ;
    }

    /**
     * 測定者名削除
     * @param iIndex 測定者名のインデックス
     */
    public ArrayList DelMeasurerName( int iIndex ) {

        // An empty list is returned unchanged; otherwise remove throws IndexOutOfBoundsException
        // for an index outside 0 to size-1.
        if( mMeasurerArray.size() == 0 ) {
            return mMeasurerArray;
        }

        mMeasurerArray.remove( iIndex );
        // The file is deleted before the remaining names are written back, so no key above the new
        // count is left; for example, after deleting index 1 of three names only Measurer00 and
        // Measurer01 are written, and an old Measurer02 would otherwise be read again.
        File file = new File(mFILE_CFG_MEASURER);
        file.delete();

        for( int i = 0; i < mMeasurerArray.size(); ++i ) {
            String sKey = KEY_MEASURER_NAME + String.format("%02d", i);
            mFile1.WritePropertiesEx(mFILE_CFG_MEASURER, sKey, mMeasurerArray.get(i), 0);
        }

        return mMeasurerArray;
    }

    /**
     * Rail type names; index i pairs with index i of mDirCharArray.
     */
    public ArrayList<String> mRailTypeArray = new ArrayList<>(); // 軌間名の配列
    public ArrayList<String> mDirCharArray = new ArrayList<>(); // 方向表示の配列
    /**
     * Display list built from the two arrays as "type,dirchar" entries; when Sw is 0, a non-empty
     * display list counts as already loaded.
     */
    public ArrayList<String> mArrayDirDisp = new ArrayList<>(); // 軌間名&方向表示
    /**
     * 軌道名,方向表示処理　取得(0)、追加(1)、削除(2)
     * @param Sw 処理内容
     * @param sRailType 追加する軌道名
     * @param sDirChar 追加する方向表示
     * @param index 削除するインデックス
     */
    public ArrayList ProcRailType( int Sw, String sRailType, String sDirChar, int index ) {

        int i;
        String sValue, sDirValue;

        // 軌道名
        if( Sw == 0 ) {
            // The cache check uses the display list, which is rebuilt at the end of every call
            // that does not return early.
            if( mArrayDirDisp.size() > 0  ) {
                return mArrayDirDisp;
            }

            // Reads RailTypeNN and DirCharNN pairs from 00 up to the first missing RailType key; a
            // missing DirChar becomes an empty string so both arrays stay the same length.
            for( i = 0; i < 100; ++i ) {
                String sKey ;
                sKey = String.format("%s%02d","RailType",i);
                sValue = mFile1.ReadPropertiesEx(mFILE_CFG_RAIL_TYPE, sKey, 0);
                if( sValue == null ) {
                    break;
                }
                mRailTypeArray.add(sValue);

                sKey = String.format("%s%02d","DirChar",i);
                sDirValue = mFile1.ReadPropertiesEx(mFILE_CFG_RAIL_TYPE, sKey, 0);
                if( sDirValue == null ) {
                    mDirCharArray.add("");
                } else {
                    mDirCharArray.add(sDirValue);
                }
            }

            // With no saved types, the first two entries of DefaultDirection and
            // DefaultDirectionChar are added and saved under keys 00 and 01.
            if( mRailTypeArray.size() == 0 ) {
                // 軌間名が１つも登録されていないので、デフォルトを登録
                String[] aryDefaultDirection;
                aryDefaultDirection = getResources().getStringArray(R.array.DefaultDirection); // 軌間名の初期値
                mRailTypeArray.add(  aryDefaultDirection[0] );
                mRailTypeArray.add(  aryDefaultDirection[1] );
                mFile1.WritePropertiesEx(mFILE_CFG_RAIL_TYPE, "RailType00", aryDefaultDirection[0], 0);
                mFile1.WritePropertiesEx(mFILE_CFG_RAIL_TYPE, "RailType01", aryDefaultDirection[1], 0);

                String[] aryDefaultDirectionChar;
                aryDefaultDirectionChar = getResources().getStringArray(R.array.DefaultDirectionChar); // 方向表示の初期値
                mDirCharArray.add(  aryDefaultDirectionChar[0] );
                mDirCharArray.add(  aryDefaultDirectionChar[1] );
                mFile1.WritePropertiesEx(mFILE_CFG_RAIL_TYPE, "DirChar00", aryDefaultDirectionChar[0], 0);
                mFile1.WritePropertiesEx(mFILE_CFG_RAIL_TYPE, "DirChar01", aryDefaultDirectionChar[1], 0);
            }

        } else if( Sw == 1 ) {
            // 軌道名追加
            if( mRailTypeArray.size() >= 100  ) {
                // On the limit nothing is added and the display list is returned unchanged.
                return mArrayDirDisp;
            }

            // Both arrays grow together, then every pair is rewritten from index 00 so the keys
            // stay contiguous.
            mRailTypeArray.add( sRailType );
            mDirCharArray.add( sDirChar );

            for( i = 0; i < mRailTypeArray.size(); ++i ) {
                String sKey = String.format("%s%02d","RailType",i);
                mFile1.WritePropertiesEx(mFILE_CFG_RAIL_TYPE, sKey, mRailTypeArray.get(i), 0);
                sKey = String.format("%s%02d","DirChar",i);
                mFile1.WritePropertiesEx(mFILE_CFG_RAIL_TYPE, sKey, mDirCharArray.get(i), 0);
            }
        } else if( Sw == 2 ) {
            // 軌道名削除
            if( mRailTypeArray.size() == 0 ) {
                return mRailTypeArray;
            }

            // The pair at index is removed from both arrays; the file is then deleted and rebuilt
            // so keys above the new count disappear.
            mRailTypeArray.remove( index );
            mDirCharArray.remove( index );
            File file = new File(mFILE_CFG_RAIL_TYPE);
            file.delete();

            for( i = 0; i < mRailTypeArray.size(); ++i ) {
                String sKey = String.format("%s%02d","RailType",i);
                mFile1.WritePropertiesEx(mFILE_CFG_RAIL_TYPE, sKey, mRailTypeArray.get(i), 0);
                sKey = String.format("%s%02d","DirChar",i);
                mFile1.WritePropertiesEx(mFILE_CFG_RAIL_TYPE, sKey, mDirCharArray.get(i), 0);
            }
        }

        // Calls that did not return early reach here, including Sw values other than 0 to 2, and
        // the display list is rebuilt; for example, type "A" with direction "" becomes "A,".
        mArrayDirDisp.clear();
        for( i = 0; i < mRailTypeArray.size(); ++i ){
            mArrayDirDisp.add(mRailTypeArray.get(i)+","+mDirCharArray.get(i) );
        }

        return mArrayDirDisp;
    }

    /**
     * Rail kind names; index i maps to key RailKindNN.
     */
    public ArrayList<String> mRailKindArray = new ArrayList<>();// 名称の配列
    /**
     * 軌道種別　取得(0)、追加(1)、削除(2)処理
     * @param Sw 処理内容
     * @param sRailKind 種別
     * @param index 削除するインデックス
     */
    public ArrayList ProcRailKind( int Sw, String sRailKind, int index ) {

        int i;
        String sValue;

        // 軌道種別
        if( Sw == 0 ) {
            // Cached after the first load; the file is read only while the list is empty.
            if( mRailKindArray.size() > 0  ) {
                return mRailKindArray;
            }

            // Reads RailKind00 upward to the first missing key, at most 100 entries.
            for( i = 0; i < 100; ++i ) {
                String sKey = "RailKind";
                sKey = sKey + String.format("%02d", i);

                sValue = mFile1.ReadPropertiesEx(mFILE_CFG_RAIL_KIND, sKey, 0);
                if( sValue == null ) {
                    break;
                }
                mRailKindArray.add(sValue);
            }

            // With none saved, the first two entries of DefaultTrackType are added and saved as
            // RailKind00 and RailKind01.
            if( mRailKindArray.size() == 0 ) {
                // 軌道種別が１つも登録されていないので、デフォルトを登録
                String[] aryDefaultTypes;
                aryDefaultTypes = getResources().getStringArray(R.array.DefaultTrackType); // 名称配列
                mRailKindArray.add(  aryDefaultTypes[0] );
                mRailKindArray.add(  aryDefaultTypes[1] );
                mFile1.WritePropertiesEx(mFILE_CFG_RAIL_KIND, "RailKind00", aryDefaultTypes[0], 0);
                mFile1.WritePropertiesEx(mFILE_CFG_RAIL_KIND, "RailKind01", aryDefaultTypes[1], 0);
            }
        } else if( Sw == 1 ) {
            // 軌道種別追加
            if( mRailKindArray.size() >= 100  ) {
                // At 100 entries nothing is added.
                return mRailKindArray;
            }

            mRailKindArray.add( sRailKind );

            // Every entry is rewritten from 00 so the keys have no gaps.
            for( i = 0; i < mRailKindArray.size(); ++i ) {
                String sKey = "RailKind";
                sKey = sKey + String.format("%02d", i);
                mFile1.WritePropertiesEx(mFILE_CFG_RAIL_KIND, sKey, mRailKindArray.get(i), 0);
            }
        } else if( Sw == 2 ) {
            // 軌道種別削除
            if( mRailKindArray.size() == 0 ) {
                return mRailKindArray;
            }

            // Throws IndexOutOfBoundsException when index is outside the list; after removal the
            // file is deleted and rewritten so the old last key is gone.
            mRailKindArray.remove( index );
            File file = new File(mFILE_CFG_RAIL_KIND);
            file.delete();

            for( i = 0; i < mRailKindArray.size(); ++i ) {
                String sKey = "RailKind";
                sKey = sKey + String.format("%02d", i);
                mFile1.WritePropertiesEx(mFILE_CFG_RAIL_KIND, sKey, mRailKindArray.get(i), 0);
            }
        } else {
            // Sw values other than 0, 1 and 2 return the list without touching the file.
            return mRailKindArray;
        }

        return mRailKindArray;
    }

    /**
     * Rail names; index i maps to key RailNameNN, built from KEY_RAIL_NAME.
     */
    public ArrayList<String> mRailNameArray = new ArrayList<>();// 名称の配列
    /**
     * 路線名　取得(0)、追加(1)、削除(2)処理
     * @param Sw 処理内容
     * @param sRailName 路線名
     * @param index 削除するインデックス
     */
    public ArrayList ProcRailName( int Sw, String sRailName, int index ) {

        int i;
        String sValue;

        // 路線名
        if( Sw == 0 ) {
            // Returns the cached list once it has been loaded.
            if( mRailNameArray.size() > 0  ) {
                return mRailNameArray;
            }

            // Reads RailName00 upward to the first missing key, up to 100 names.
            for( i = 0; i < 100; ++i ) {
                String sKey = KEY_RAIL_NAME;
                sKey = sKey + String.format("%02d", i);

                sValue = mFile1.ReadPropertiesEx(mFILE_CFG_RAIL_NAME, sKey, 0);
                if( sValue == null ) {
                    break;
                }
                mRailNameArray.add(sValue);
            }

            // With none saved, only the first entry of DefaultLineName is added and saved as
            // RailName00, unlike the two defaults for types and kinds.
            if( mRailNameArray.size() == 0 ) {
                // 路線名が１つも登録されていないので、デフォルトを登録
                String[] aryDefaultTypes;
                aryDefaultTypes = getResources().getStringArray(R.array.DefaultLineName); // 名称配列
                mRailNameArray.add(  aryDefaultTypes[0] );
                mFile1.WritePropertiesEx(mFILE_CFG_RAIL_NAME, "RailName00", aryDefaultTypes[0], 0);
            }
        } else if( Sw == 1 ) {
            // 路線名追加
            if( mRailNameArray.size() >= 100  ) {
                // At 100 names nothing is added.
                return mRailNameArray;
            }

            // Appends the name and rewrites all names from key 00.
            mRailNameArray.add( sRailName );

            for( i = 0; i < mRailNameArray.size(); ++i ) {
                String sKey = KEY_RAIL_NAME;
                sKey = sKey + String.format("%02d", i);
                mFile1.WritePropertiesEx(mFILE_CFG_RAIL_NAME, sKey, mRailNameArray.get(i), 0);
            }
        } else if( Sw == 2 ) {
            // 路線名削除
            if( mRailNameArray.size() == 0 ) {
                return mRailNameArray;
            }

            // Removes the name at index, then deletes and rewrites the file so no old key remains
            // past the new end.
            mRailNameArray.remove( index );
            File file = new File(mFILE_CFG_RAIL_NAME);
            file.delete();

            for( i = 0; i < mRailNameArray.size(); ++i ) {
                String sKey = KEY_RAIL_NAME;
                sKey = sKey + String.format("%02d", i);
                mFile1.WritePropertiesEx(mFILE_CFG_RAIL_NAME, sKey, mRailNameArray.get(i), 0);
            }
        } else {
            // Other Sw values change nothing.
            return mRailNameArray;
        }

        return mRailNameArray;
    }

    /**
     * アプリケーションのバージョン名を取得する
     * @param context 　アプリケーションコンテキスト
     * @return  バージョン名
     */
    public static String getVersionName(Context context) {
        // Static, so any Context works; the lookup uses that context's own package name.
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        String versionName = "";

        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, the stack trace is printed and the empty string is
            // returned.
            e.printStackTrace();
        }

        return versionName;
    }

}
