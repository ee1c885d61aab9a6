/*
 * A settings screen for the measurement conditions, backed by the config object that the
 * application class returns from GetInCfg. Each widget listener writes its value into cInCfg and
 * hands it back with SetInCfg. onResume fills every widget from that config and rebuilds the
 * spinner adapters from lists held by the application class. The automatic file name is a
 * per-line-type character, the date as yyMMdd and a three-digit sequence, with optional extra text
 * before or after it. A Timer started in onViewCreated posts to the main thread every 200 ms to
 * refresh the gauge length and cross slope fields; onDestroy cancels it.
 */
package jp.co.dalrotix.smartgauge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class FragCondition extends Fragment {

    private static final String ARG_PARAM1 = "param1" ;
    private static final String ARG_PARAM2 = "param2" ;

    /**
     * Stays 0 until MakeAutoFileName finds a name whose .csv file does not exist yet; from then on
     * that instance builds names without checking the disk.
     */
    private int miStartProgram = 0 ; // 最初のファイル名をセットしたフラグ

    FragmentActivity mMyContext;

    public FragCondition() {
        // Required empty public constructor
    }

    /**
     * Stores both strings in the arguments Bundle under ARG_PARAM1 and ARG_PARAM2; nothing shown
     * here reads them back.
     */
    public static FragCondition newInstance(String param1, String param2) {
        FragCondition fragment = new FragCondition();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    }

    @Override
    public void onAttach(Activity activity) {
        // Set before super, and onCreate depends on it to reach the Application object; the cast
        // throws ClassCastException if the host activity is not a FragmentActivity.
        mMyContext = (FragmentActivity)activity;
        super.onAttach(activity);
    }

    // 以降のメンバは、このフラグメント画面のものとする
    private MyGlobalClass			mMyGlobal ;		// アプリのグローバルなデータを管理するクラス
    /**
     * Taken once in onCreate. Listeners change its fields and pass it back through SetInCfg,
     * MakeAutoFileName updates its counter fields, and the timer task polls iGaugeLength and
     * iCrossSlope from it.
     */
    MyGlobalClass.InCfgSmartGauge	cInCfg ;		// 入力の設定値

    // ID順に画面のパーツ定義（例：EditText eGaugeLength）
    EditText			mEditGaugeLength ;          // ゲージ長
    EditText			mEditCrossSlope ;			// カントアキ
    EditText			mEditHeimensei ;			// 平面性距離
    Spinner				mSpinRailReference ;		// 測定基準
    Spinner				mSpinRailType ;				// 線区
    Spinner				mSpinRailName ;				// レール名称
    Spinner				mSpinRailKind ;				// 軌道種別
    EditText			mEditFileName ;				// ファイル名
    CheckBox			mCheckAuto ;				// 自動採番のチェック
    EditText			mEditAddName ;				// 追加文字列
    RadioGroup			mRadioGroupAdd ;			// 文字列の位置
    Spinner				mSpinMeasurer ;

    Timer mTimer = null;                        // 画面再描画用にタイマーを使う

    /**
     * Both start at 0, so the first timer tick rewrites a field whose config value is non-zero
     * (for example 1067), then records it so later ticks skip it until the value changes again.
     */
    private int preGaugeLength = 0;				// ゲージ長の変更有無チェック用
    private int preCrossSlope = 0;				// カントアキの変更有無チェック用

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs mMyContext, which onAttach sets before onCreate runs in the fragment lifecycle.
        mMyGlobal = (MyGlobalClass) mMyContext.getApplication();    // アプリのグローバルエリア値を取得
        cInCfg = mMyGlobal.GetInCfg();                              // 入力設定値クラスのアドレスを取得
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only finds the views and attaches listeners here; every displayed value is filled in
        // onResume, so each return to the screen shows the current config.
        View view = inflater.inflate(R.layout.frag_condition, container, false);

        // ID順に画面パーツ定義（例：mEditGaugeLength=view.findViewById(R.id.editGaugeLength)）と処理を書いていく
        // int / String型入力
        mEditGaugeLength=view.findViewById(R.id.editGaugeLength);

        // int / String型入力
        mEditCrossSlope=view.findViewById(R.id.editCrossSlope);

        // int / String型入力
        mEditHeimensei=view.findViewById(R.id.editTextHeimensei);

        // プルダウン選択（条件に応じて表示文字列の変化あり）
        mSpinRailReference = view.findViewById(R.id.spinnerRailReference0);
        // Stores only the index; setSelection in onResume can also fire this listener, writing the
        // same index back.
        mSpinRailReference.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> spinnerRailReference0, View view, int position, long id) {
                cInCfg.iRailReferenceSpin = position;
                mMyGlobal.SetInCfg(cInCfg);				// グローバルバッファにも書き込み
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // プルダウン選択（条件に応じて表示文字列の変化あり）
        mSpinRailName = view.findViewById(R.id.spinnerRailName);
        mSpinRailName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> spinnerRailName, View view, int position, long id) {
                cInCfg.iRailNameSpin = position;
                mMyGlobal.SetInCfg(cInCfg);
                // The global holds the visible text of the choice alongside the index saved in
                // cInCfg.
                mMyGlobal.mStrRailName = mSpinRailName.getSelectedItem().toString() ;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // プルダウン選択（条件に応じて表示文字列の変化あり）
        mSpinRailType = view.findViewById(R.id.spinnerRailType);
        mSpinRailType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                cInCfg.iRailTypeSpin = position;
                mMyGlobal.SetInCfg(cInCfg);				// グローバルバッファにも書き込み
                // The name is rebuilt before mStrRailType changes because MakeAutoFileName picks
                // its leading character from mDirCharArray by iRailTypeSpin, not from the text.
                UpdateFileName(); // ファイル名更新
                mMyGlobal.mStrRailType = mSpinRailType.getSelectedItem().toString() ;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // プルダウン選択（条件に応じて表示文字列の変化あり）
        mSpinRailKind = view.findViewById(R.id.spinnerRailKind);
        mSpinRailKind.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                cInCfg.iRailKindSpin = position;
                mMyGlobal.SetInCfg(cInCfg);				// グローバルバッファにも書き込み
                mMyGlobal.mStrRailKind = mSpinRailKind.getSelectedItem().toString() ;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // プルダウン選択（条件に応じて表示文字列の変化あり）
        mSpinMeasurer = view.findViewById(R.id.spinnerMeasurer);
        mSpinMeasurer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // Saved by text rather than position; onResume finds it again with getPosition,
                // which falls back to the first entry when the name is no longer in the list.
                cInCfg.sMeasurer = mSpinMeasurer.getSelectedItem().toString() ;
                mMyGlobal.SetInCfg(cInCfg) ;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // ファイル名の入力
        mEditFileName = view.findViewById(R.id.editTextFileName);
        mEditFileName.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other IME actions are ignored; returning false lets the default handling for
                // Done or Next (closing the keyboard, moving focus) still happen.
                if( (actionId==EditorInfo.IME_ACTION_DONE)||(actionId==EditorInfo.IME_ACTION_NEXT) ) {
                    String strInput = mEditFileName.getText().toString() ;
                    // String.matches tests the whole input against the STR_NG_FILE_NAME pattern; a
                    // match rejects the input and shows the dialog.
                    if( strInput.matches(mMyGlobal.STR_NG_FILE_NAME) ) {
                        new AlertDialog.Builder(getContext())
                                .setMessage(R.string.MsgNgFileName)                                    //メッセージ表示
                                .setTitle(R.string.Check)
                                .setPositiveButton(R.string.YES,null)
                                .show();
                        // Restores the last accepted name so the field and cInCfg.sFileName stay
                        // the same.
                        mEditFileName.setText(cInCfg.sFileName);		// 文字を戻す
                    } else {
                        cInCfg.sFileName = strInput;
                        mMyGlobal.SetInCfg(cInCfg);				// グローバルバッファにも書き込み
                    }
                }
                return false;
            }
        });

        // 自動採番
        mCheckAuto = view.findViewById(R.id.checkAuto);
        // isChecked already gives the new state inside onClick. While checked the field cannot
        // take focus and the name is generated; unchecking must restore both focusable flags so
        // touch editing works again.
        mCheckAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCheckAuto.isChecked()) {
                    cInCfg.iAutoFileNo=1;
                    mEditFileName.setFocusable(false);
                    UpdateFileName(); // 自動のファイル名に更新
                } else {
                    cInCfg.iAutoFileNo=0;
                    mEditFileName.setFocusable(true);
                    mEditFileName.setFocusableInTouchMode(true);
                }
                mMyGlobal.SetInCfg(cInCfg);				// グローバルバッファにも書き込み
            }
        });

        // 追加文字列の入力
        mEditAddName = view.findViewById(R.id.editAddName);
        mEditAddName.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if( (actionId==EditorInfo.IME_ACTION_DONE)||(actionId==EditorInfo.IME_ACTION_NEXT) ) {
                    String strInput = mEditAddName.getText().toString() ;
                    if( strInput.matches(mMyGlobal.STR_NG_FILE_NAME) ) {
                        new AlertDialog.Builder(getContext())
                                .setMessage(R.string.MsgNgFileName)                                    //メッセージ表示
                                .setTitle(R.string.Check)
                                .setPositiveButton(R.string.YES,null)
                                .show();
                        // Puts back the last accepted extra text instead of keeping the rejected
                        // input.
                        mEditAddName.setText(cInCfg.sAddFileName);		// 文字を戻す
                    } else {
                        cInCfg.sAddFileName = strInput;
                        mMyGlobal.SetInCfg(cInCfg);				// グローバルバッファにも書き込み
                        // The extra text is part of the generated name, so the name is rebuilt at
                        // once; this has an effect only while automatic numbering is checked.
                        UpdateFileName(); // ファイル名更新
                    }
                }
                return false;
            }
        });

        // ラジオボタン（文字列の付け位置の前後）
        mRadioGroupAdd = view.findViewById(R.id.radioGroupAddFile);
        mRadioGroupAdd.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other id leaves iAddNamePosition unchanged, but the config is still saved
                // and the name rebuilt.
                switch(checkedId){
                    case R.id.radioStart:
                        cInCfg.iAddNamePosition = 0 ;
                        break;
                    case R.id.radioEnd:
                        cInCfg.iAddNamePosition = 1 ;
                        break;
                }
                mMyGlobal.SetInCfg(cInCfg);
                UpdateFileName(); // ファイル名更新
            }
        });

        return view;
    }

    // Fragmentの表示切替のたびに呼ばれる
    @Override
    public void onResume() {
        // ID順に画面へ値を設定していく;例：mEditGaugeLength.setText((int型データ));
        mEditGaugeLength.setText(String.valueOf(cInCfg.iGaugeLength));
        mEditCrossSlope.setText(String.valueOf(cInCfg.iCrossSlope));
        // iHeimenseiSpin is used as an index into the HeimenseiKyori string array, and the field
        // shows the entry's text, not the index.
        String[] strHeimenseiArray = this.getResources().getStringArray(R.array.HeimenseiKyori) ;
        mEditHeimensei.setText(strHeimenseiArray[cInCfg.iHeimenseiSpin]);	// 平面性の距離
        mSpinRailReference.setSelection(cInCfg.iRailReferenceSpin);
        // 線区
        int iRailTypeSize = mMyGlobal.ProcRailType(0,null,null,0).size();
        String[] strRailTypeArray = mMyGlobal.mRailTypeArray.toArray(new String[iRailTypeSize]);
        // A saved index at or beyond the list size, for example 5 with 3 entries, is reset to 0
        // before setSelection and getItem use it.
        if( iRailTypeSize <= cInCfg.iRailTypeSpin){
            cInCfg.iRailTypeSpin = 0 ;  // カーソル保存の整合性がない場合は先頭に戻す
        }
        ArrayAdapter<String> adapterRailType = new ArrayAdapter<String>(mMyContext, android.R.layout.simple_spinner_item, strRailTypeArray);	// 列挙子
        adapterRailType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		// スピンナーの選択肢ボタンのスタイルを設定
        mSpinRailType.setAdapter(adapterRailType);                                              // mSpinRailTypeに対してアダプタを設定
        mSpinRailType.setSelection(cInCfg.iRailTypeSpin);
        // Set directly so the global text matches the restored selection without waiting for the
        // listener.
        mMyGlobal.mStrRailType = adapterRailType.getItem(cInCfg.iRailTypeSpin) ;
        // 名称
        int iRailNameSize = mMyGlobal.ProcRailName(0,null,0).size();
        String[] strRailNameArray = (String[])mMyGlobal.ProcRailName(0,null,0).toArray(new String[iRailNameSize]);
        if( iRailNameSize <= cInCfg.iRailNameSpin){
            cInCfg.iRailNameSpin = 0 ;  // カーソル保存の整合性がない場合は先頭に戻す
        }
        ArrayAdapter<String> adapterRailName = new ArrayAdapter<String>(mMyContext, android.R.layout.simple_spinner_item,strRailNameArray);	// 列挙子
        adapterRailName.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		// スピンナーの選択肢ボタンのスタイルを設定
        mSpinRailName.setAdapter(adapterRailName);													// mSpinRailNameに対してアダプタを設定
        mSpinRailName.setSelection(cInCfg.iRailNameSpin);
        mMyGlobal.mStrRailName = adapterRailName.getItem(cInCfg.iRailNameSpin) ;
        // 軌道種別
        int iRailKindSize = mMyGlobal.ProcRailKind(0, null, 0).size();
        String[] strRailKindArray = (String[]) mMyGlobal.ProcRailKind(0, null, 0).toArray(new String[iRailKindSize]);
        // Same reset as for line type: an index outside the current list goes back to the first
        // entry.
        if( iRailKindSize <= cInCfg.iRailKindSpin){
            cInCfg.iRailKindSpin = 0 ;  // カーソル保存の整合性がない場合は先頭に戻す
        }
        ArrayAdapter<String> adapterRailKind = new ArrayAdapter<String>(mMyContext, android.R.layout.simple_spinner_item, strRailKindArray);	// 列挙子
        adapterRailKind.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		// スピンナーの選択肢ボタンのスタイルを設定
        mSpinRailKind.setAdapter(adapterRailKind);													// mSpinRailKindに対してアダプタを設定
        mSpinRailKind.setSelection(cInCfg.iRailKindSpin);
        mMyGlobal.mStrRailKind = adapterRailKind.getItem(cInCfg.iRailKindSpin);
        // 測定者
        int iMeasureSize = mMyGlobal.GetMeasurerName().size();
        String[] strMeasureArray = (String[])mMyGlobal.GetMeasurerName().toArray(new String[iMeasureSize]) ;
        ArrayAdapter<String> adapterMeasure = new ArrayAdapter<String>(mMyContext, android.R.layout.simple_spinner_item,strMeasureArray) ;
        adapterMeasure.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinMeasurer.setAdapter(adapterMeasure) ;
        // getPosition returns -1 when the saved name is absent, which the next line turns into 0.
        int iMeasuerPos = adapterMeasure.getPosition(cInCfg.sMeasurer);
        if( 0>iMeasuerPos ){ iMeasuerPos=0;}
        mSpinMeasurer.setSelection(iMeasuerPos);

        // ファイル名
        mEditFileName.setText(MakeAutoFileName());
        // Only turns the check box on and blocks focus; when automatic numbering is off the box
        // keeps its current view state.
        if( cInCfg.iAutoFileNo > 0 ) {
            mCheckAuto.setChecked(true);
            mEditFileName.setFocusable(false);
        }
        // 追加文字列の位置
        if( cInCfg.iAddNamePosition==0) {
            mRadioGroupAdd.check(R.id.radioStart);
        } else {
            mRadioGroupAdd.check(R.id.radioEnd);
        }
        mEditAddName.setText(cInCfg.sAddFileName);

        super.onResume();
    }

    @Override
    public void onDestroy(){
        // Cancelling sets mTimer to null, so any refresh already posted to the main thread returns
        // without touching the views.
        FinishTimerTask(); // タイマー破棄
        super.onDestroy();
    }

    // ファイル名自動更新処理
    private void UpdateFileName() {
        String strAutoFileName ;
        // Keeps iAutoFileNo in step with the box, so a later MakeAutoFileName call knows which
        // mode applies.
        if (mCheckAuto.isChecked()) { // 自動更新チェックボックスがONの時に処理
            cInCfg.iAutoFileNo=1 ;
            strAutoFileName = MakeAutoFileName() ;
            mEditFileName.setText(strAutoFileName);
        } else {
            cInCfg.iAutoFileNo=0 ; // モード記憶
        }
    }

    // 自動採番ファイル名更新処理
    private String MakeAutoFileName() {
        String strAutoFileName ; // 返却するファイル名
        // In manual mode the name is returned unchanged, and nothing about the counter or date is
        // touched.
        if( 0==cInCfg.iAutoFileNo ) { // チェックが無いときは変更されたままの名前を使う
            strAutoFileName = cInCfg.sFileName ;
        } else {
            while (true) {
                // iRailTypeSpin must be a valid index into mDirCharArray; onResume resets it to 0
                // when it is outside the line-type list.
                String strDir = mMyGlobal.mDirCharArray.get(cInCfg.iRailTypeSpin) ; // 線区から得る1文字
                SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
                String strDate = sdf.format(new Date()) ; // 現在日時を表す文字列
                strAutoFileName = strDir + strDate ;
                // 日付が変わっているときは連番を1に戻す
                if( false == strDate.equals(cInCfg.strToday) ) {
                    cInCfg.iNextFileNo = 1 ;
                    cInCfg.strToday = strDate ;
                }
                // %03d pads to three digits: sequence 7 gives "007", while 1234 stays "1234".
                strAutoFileName += String.format("%03d", cInCfg.iNextFileNo);
                cInCfg.sFileName = strAutoFileName ;
                // strAutoFileName keeps the base name without the extra text and is what the
                // method returns; only cInCfg.sFileName holds the combined form.
                strAutoFileName = cInCfg.sFileName ;
                if( !cInCfg.sAddFileName.equals("")){
                    // 自動生成した文字列に追加文字列を付ける
                    if( 0==cInCfg.iAddNamePosition) {
                        // Position 0 puts the extra text first: extra "abc" and base name B give
                        // "abc" followed by B.
                        cInCfg.sFileName = cInCfg.sAddFileName + cInCfg.sFileName ;
                    } else {
                        cInCfg.sFileName = cInCfg.sFileName + cInCfg.sAddFileName ;
                    }
                }
                // ファイル名整形
                if( cInCfg.sFileName.matches(mMyGlobal.STR_NG_FILE_NAME) ) {
                    // A combined name that matches the rejected pattern becomes empty instead of
                    // being changed character by character.
                    cInCfg.sFileName = "" ; // 使用できない文字が含まれる場合はクリアだけする
                }
                // After the first unique name has been found, each call does one pass and returns
                // without checking the disk.
                if( 0!=miStartProgram ) {
                    break;
                }
                // 起動直後は重複チェックする
                File testFile = new File(mMyGlobal.mFILE_PATH_DATA+cInCfg.sFileName+".csv") ;
                if(testFile.exists()==true){ // ファイル名があれば連番を1つ進める
                    cInCfg.iNextFileNo++ ;  // 次の連番とする
                } else {
                    miStartProgram = 1 ; // 一意のファイル名を生成したら以後は重複チェックしない
                    break;
                }
            }
        }
        return strAutoFileName ; // 自動生成したファイル名を返す
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts after 1000 ms and then runs every 200 ms, only once the views found in
        // onCreateView exist.
        StartTimerTask( 1000, 200 ); // 表示更新用のタイマータスク起動
    }

    private void InitFindViews(View view){
    }

    // 画面を再描画させる
    public void InvalidateScreen() {
    }

    // 画面の再描画を行うタイマータスク開始メソッド
    public void StartTimerTask( int iDelay , int iPeriod ) {
        // A new Timer is made on every call. An earlier timer that is still running is cancelled
        // first, so only one runs.
        FinishTimerTask();
        mTimer = new Timer() ; // タイマーの生成
        MyTimerTask timerTask = new MyTimerTask(getActivity()) ; // 定期実行の中身を定義するクラスオブジェクトを生成
        // スケジューリング設定：mTimer.scheduleAtFixedRate( タイマーで実行させる処理 , 開始までの遅延時間 , 実行間隔(ミリ秒) )
        mTimer.scheduleAtFixedRate(timerTask, iDelay, iPeriod );
    }

    // 画面再描画用タイマータスク定義　Timerクラスの定期実行関連のクラスにはTimerTaskがある。これを継承すればそのクラスはタイマータスクになる。
    public class MyTimerTask extends TimerTask {
        /**
         * TimerTask.run executes on the Timer's own background thread, so the view updates are
         * posted through a Handler bound to the main looper.
         */
        private Handler mHandler = new Handler(Looper.getMainLooper());
        private Context mContext;
        public MyTimerTask(Context context) {
            mContext = context;
        }
        // タスク起動すると呼ばれる
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {
                    if( null==mTimer ) {return;} // もう画面が閉じられているなら何もしない

                    // setText runs only when the value has changed since the last tick, so a field
                    // is not overwritten every 200 ms while the value stays the same.
                    if( cInCfg.iGaugeLength != preGaugeLength ){
                        mEditGaugeLength.setText(String.valueOf(cInCfg.iGaugeLength));
                        preGaugeLength = cInCfg.iGaugeLength ;
                    }
                    if( cInCfg.iCrossSlope != preCrossSlope ) {
                        mEditCrossSlope.setText(String.valueOf(cInCfg.iCrossSlope));
                        preCrossSlope = cInCfg.iCrossSlope;
                    }
                }
            }); // Main thread stuff here
        }
    }

    // 画面の再描画を行うタイマータスク終了メソッド
    public void FinishTimerTask(){
        // The null check makes repeated calls harmless, for example StartTimerTask on a first
        // start followed later by onDestroy.
        if( null==mTimer ) {return;}
        mTimer.cancel() ;
        mTimer = null ;
    }


}
