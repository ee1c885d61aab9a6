/*
 * A measurement screen that shows live readings from a shared ClassCom's data and lets the user
 * edit the start distance, step size, auto-step direction and rail reference. A Timer thread fires
 * every 200 ms and posts a refresh to the main thread, which formats dKikan, dSuijyunDisp and
 * dTwist according to the decimal setting. The edits change the shared cInCfg object taken from
 * the application's MyGlobalClass and then push it back with SetInCfg. onAttach must run before
 * onCreate, and InitViewId must run before onResume, because each later step reads fields the
 * earlier one sets.
 */
package jp.co.dalrotix.smartgauge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Timer;
import java.util.TimerTask;

public class FragMeasure extends Fragment {


    /**
     * Comes from the constructor. The timer reads its mcDat values, and onResume writes mTwistMode
     * into it.
     */
    ClassCom mcCom = null;

    private MyGlobalClass mMyGlobal;
    /**
     * This is the same object that MyGlobalClass returns, so every handler changes it in place and
     * then hands it back through SetInCfg.
     */
    MyGlobalClass.InCfgSmartGauge cInCfg;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    RadioButton mRB01, mRB05, mRB10;
    public CheckBox mChkInc, mChkDec;

    private Button mButtDec, mButtInc;
    private EditText mEditTextStartK;
    private EditText mEditTextStartM;
    private EditText mEditTextKikan;
    private EditText mEditTextSuijyun;
    private TextView mTextTwist;
    private TextView mTextFileName;
    private Button mButtSave;
    private TextView mTextRailType;
    private Spinner mSpinRailReference;

    private String msCurrentFile;

    MainActivity mMainAct=null;

    /**
     * The save distance is in tenths of a metre, and a negative value means nothing is shown. For
     * example, 12345 is displayed as "1,234.5m".
     */
    public int miSaveKiro=-1;
    public TextView mTextSaveKiro;
    /**
     * Holds the last step size that was passed to SetInCfg, so that clicking the radio button that
     * is already selected does not save again.
     */
    private int miPreStep = 0;

//----------------------------------------------------------------------------


//----------------------------------------------------------------------------

    FragmentActivity  mMyContext;

    @Override
    public void onAttach(Context context) {
        // The cast throws ClassCastException unless the host is a FragmentActivity. onCreate and
        // the disconnect dialog both depend on this field being set here first.
        mMyContext = (FragmentActivity) context;
        super.onAttach(context);
    }

    /**
     * Null means no refresh is running. Queued refresh runnables check this field so they do
     * nothing after FinishTimerTask.
     */
    Timer mTimer = null;

    // 第1引数はPeriodic Timerで実行処理のTaskクラス
    // 第2引数はTaskクラスを実行するタイミング(ミリ秒で指定)
    // 第3引数はTaskクラスを実行する間隔(ミリ秒で指定)
    // UIスレッドで処理するため、Handlerを用いる
    public class MyTimerTask extends TimerTask {

        /**
         * Timer callbacks run on the Timer's own thread, so view updates have to be posted to the
         * main looper.
         */
        private Handler mHandler = new Handler(Looper.getMainLooper());

        private Context mContext;

        public MyTimerTask(Context context) {
            mContext = context;
        }

        @Override
        public void run() {

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A refresh may already be queued when the timer is cancelled. This check
                    // stops it from writing to views once mTimer has been cleared.
                    if( mTimer == null ) return;

                    // iDecimalSpin 0 shows whole numbers rounded with Math.round. For example, 3.6
                    // is shown as "4".
                    if( cInCfg.iDecimalSpin == 0 ) {
                        mEditTextKikan.setText(String.format("%d", Math.round(mcCom.mcDat.dKikan)));
                        mEditTextSuijyun.setText(String.format("%d", Math.round(mcCom.mcDat.dSuijyunDisp)));
                        mTextTwist.setText(String.format("%d ", Math.round(mcCom.mcDat.dTwist)));
                    }
                    else if( cInCfg.iDecimalSpin == 1 ){
                        // Doubling, rounding and halving snaps the value to the nearest 0.5. For
                        // example, 3.3 becomes round(6.6) = 7, then 3.5, shown as "3.5".
                        mEditTextKikan.setText(String.format("%.1f", Math.round(mcCom.mcDat.dKikan*2)/2.0));       // 半ステップ表示
                        mEditTextSuijyun.setText(String.format("%.1f", Math.round(mcCom.mcDat.dSuijyunDisp*2)/2.0));
                        mTextTwist.setText(String.format("%.1f ", Math.round(mcCom.mcDat.dTwist*2)/2.0));        // 半ステップ表示
                    }
                    else{
                        mEditTextKikan.setText(String.format("%.1f", mcCom.mcDat.dKikan));
                        mEditTextSuijyun.setText(String.format("%.1f", mcCom.mcDat.dSuijyunDisp));
                        mTextTwist.setText(String.format("%.1f ", mcCom.mcDat.dTwist));
                    }
                }
            });
        }
    }

    // タイマー開始：Timer,TimerTaskのインスタンスを作成して、Timer scheduleAtFixedRate開始
    public void StartTimerTask(int delay, int period){
        // A new Timer is created on every call, after the one of an earlier view is cancelled, so
        // only one background thread runs.
        FinishTimerTask();
        mTimer = new Timer();
        FragMeasure.MyTimerTask timertask = new FragMeasure.MyTimerTask(getActivity());

        mTimer.scheduleAtFixedRate(timertask, delay, period);
    }
    public void FinishTimerTask(){

        if( mTimer == null ) return;

        // Cancelling stops future runs. Runnables already posted are blocked by the null check in
        // MyTimerTask.
        mTimer.cancel();
        mTimer = null;
    }

    public void StartThread1(){




        final Handler handler = new Handler(Looper.getMainLooper());



        // スレッドで処理
        new Thread(new Runnable() {
            public void run() {




                // 遅延して実行
                handler.postDelayed(new Runnable() {
                    public void run() {


                    }
                }, 10);
            }
        }).start();
    }

    //-------------------------------------------------------
    // ＢＬＥ通信切断通知
    //-------------------------------------------------------
    boolean mMsgSts = false;
    public void MessageBleDisconnect(){

        // This flag stops a second dialog from stacking on top of one that is open. The YES and NO
        // handlers clear it, and so does cancelling the dialog with back or a tap outside.
        if( mMsgSts ){
            return;
        }

        AlertDialog.Builder ad2 =
                new AlertDialog.Builder(mMyContext);

        ad2.setMessage( R.string.bluetooth_disconnect)
                .setTitle(R.string.Check)
                .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        mMsgSts = false;

                    } })
                .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which)
                    {
                        mMsgSts = false;
                                          } });
        ad2.setCancelable(true);
        ad2.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mMsgSts = false;
            }
        });
        ad2.create().show();

        // The flag is set after show() returns. show() does not block, so the flag is raised while
        // the dialog is still on screen.
        mMsgSts = true;
    }

    //-------------------------------------------------------
    // 画面再描画
    //-------------------------------------------------------
    public void InvalidateScreen(){

    }


    //----------------------------------------------------------------------------





    //----------------------------------------------------------------------------
    //
    // Constructor
    //
    //----------------------------------------------------------------------------

    // The framework uses this one when it recreates the screen; MainActivity then replaces the
    // recreated fragment by one of its own.
    public FragMeasure() {
    }

    public FragMeasure(ClassCom com) {
        // The fragment keeps the communication object passed in here. Only ARG_PARAM2 is stored in
        // the arguments Bundle.
        mcCom = com;
    }


    public static FragMeasure newInstance(ClassCom com, String param2) {
        FragMeasure fragment = new FragMeasure(com);

        Bundle bundle = new Bundle();
        bundle.putString(ARG_PARAM2, param2);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // アプリ全体のグローバルデータクラス生成
        mMyGlobal = (MyGlobalClass)mMyContext.getApplication();

        // グローバルからinitial設定値を取得
        cInCfg = mMyGlobal.GetInCfg();

        // Cast to MainActivity so the save button can call WriteGaugeData and read
        // miFileAppendMode.
        mMainAct = (MainActivity) getActivity();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.frag_measure, container, false);

        // ViewID定義とイベントListener定義
        InitViewId(root);

        return root;
    }

    /**
     * FragmentのonCreateView()実行後に1回だけ呼ばれる
     *
     * @param view               <li>Fragmentが内包するView
     * @param savedInstanceState <li>前回状態データ格納Bundle
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The refresh starts 100 ms after the view exists and then repeats every 200 ms at a fixed
        // rate. onDestroy is where it stops.
        StartTimerTask( 100, 200 );
    }



    @Override
    public void onResume() {

        super.onResume();


        // 追記ファイル名があればそれを表示する
        if( mMyGlobal.sFileNameAppend != null ) {
            // A file name set for appending takes priority. Otherwise msCurrentFile keeps the
            // cInCfg.sFileName value set in InitViewId.
            msCurrentFile = mMyGlobal.sFileNameAppend;
        }
        mTextFileName.setText( msCurrentFile );


        // 自動増加、増分許可
        if( cInCfg.iAutoInc == 1 ) {
            mChkInc.setChecked( true );
            mChkDec.setChecked( false );
        }
        else if( cInCfg.iAutoInc == 2 ) {
            mChkInc.setChecked( false );
            mChkDec.setChecked( true );
        }
        else{
            mChkInc.setChecked( false );
            mChkDec.setChecked( false );
        }


        // 開始距離
        mEditTextStartK.setText( String.format( "%d", cInCfg.iStartKiro /10000 ));
        // iStartKiro is stored as km × 10000 plus tenths of a metre. For example, 12345678 shows
        // "1234" km and 5678 % 10000 / 10 = 567.8 m. That is "567.8" in decimal mode, or the
        // integer division 5678/10 = "567" otherwise.
        if( cInCfg.iDecimalStep == 1 ) {
            mEditTextStartM.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
            // The length limits allow five characters for a decimal metre value such as "999.9",
            // and three characters for a whole metre value.
            mEditTextStartM.setFilters( new InputFilter[]{ new InputFilter.LengthFilter(5) });
            mEditTextStartM.setText( String.format("%.1f", cInCfg.iStartKiro % 10000/10.0F ) );
        }
        else{
            mEditTextStartM.setInputType( InputType.TYPE_CLASS_NUMBER );
            mEditTextStartM.setFilters( new InputFilter[]{ new InputFilter.LengthFilter(3) });
            mEditTextStartM.setText( String.format( "%d", cInCfg.iStartKiro % 10000/10 ));
        }


        // This is called before mRailTypeArray is read. The list is then indexed by iRailTypeSpin,
        // so that index must be within the list's size.
        mMyGlobal.ProcRailType( 0, null, null, 0 );
        mTextRailType.setText( mMyGlobal.mRailTypeArray.get(cInCfg.iRailTypeSpin) );

        mSpinRailReference.setSelection( cInCfg.iRailReferenceSpin );     // レール基準


        // 平面性モード設定
        mcCom.mcDat.mTwistMode = cInCfg.iHeimenseiSpin;


        // 保存距離が設定されていれば表示する
        if( miSaveKiro >= 0 ) {
            // The float is divided by 10 and formatted with a grouping separator and one decimal
            // place.
            mTextSaveKiro.setText( String.format("%,.1fm", (float)miSaveKiro/10 ));
        }

        if( cInCfg.iDecimalStep == 1 ){
            // The step values are in tenths of a metre. For example, a value of 5 shows "0.5m" in
            // decimal mode, and "1 m" otherwise, because %.0f rounds 0.5 up.
            mRB01.setText( String.format("%.1fm", (float)cInCfg.iMeterStepCfg[0]/10) );
            mRB05.setText( String.format("%.1fm", (float)cInCfg.iMeterStepCfg[1]/10) );
            mRB10.setText( String.format("%.1fm", (float)cInCfg.iMeterStepCfg[2]/10) );
        }
        else{
            mRB01.setText( String.format("%.0f m", (float)cInCfg.iMeterStepCfg[0]/10) );
            mRB05.setText( String.format("%.0f m", (float)cInCfg.iMeterStepCfg[1]/10) );
            mRB10.setText( String.format("%.0f m", (float)cInCfg.iMeterStepCfg[2]/10) );
        }

        // All three buttons are cleared first, so exactly one ends up checked.
        mRB01.setChecked( false );
        mRB05.setChecked( false );
        mRB10.setChecked( false );
        if( cInCfg.iMeterStep == cInCfg.iMeterStepCfg[0] ) {
            mRB01.setChecked( true );
        }
        else if( cInCfg.iMeterStep == cInCfg.iMeterStepCfg[1] ) {
            mRB05.setChecked( true );
        }
        else{
            mRB10.setChecked( true );

            // If iMeterStep matches none of the configured steps, it is forced to the third step
            // so that the value matches the checked button. This change is not passed to SetInCfg
            // here.
            cInCfg.iMeterStep = cInCfg.iMeterStepCfg[2];
        }
    }

    @Override
    public void onDestroy() {

        // タイマー停止
        FinishTimerTask();

        super.onDestroy();
    }

    /**
     * ユーザの画面Viewのアクティブ化
     *
     * @param isVisibleToUser
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    }

    // ViewID定義とイベントListener定義
    private void InitViewId( View view ){

        // Every view must be looked up here before onResume, which uses these fields without null
        // checks.
        mTextFileName = (TextView)view.findViewById(R.id.textFileName);
        mTextRailType = (TextView)view.findViewById(R.id.textRailType);

        mEditTextStartK = (EditText)view.findViewById(R.id.editTextStartK);
        mEditTextStartK.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the Done and Next IME actions commit the value. Returning false afterwards
                // lets the editor's default action, such as moving focus, still happen.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    if( mEditTextStartK.getText().length() == 0 ) {
                        mEditTextStartK.setText("0");
                    }
                    if( mEditTextStartM.getText().length() == 0 ) {
                        mEditTextStartM.setText("0");
                    }
                    // For example, 12 km and "34.5" m give 12×10000 + 345 = 120345. Text that is
                    // no number, such as "." alone, keeps the last position, which UpdateKirotei
                    // shows.
                    try {
                        cInCfg.iStartKiro = Integer.parseInt(mEditTextStartK.getText().toString()) * 10000
                                          + (int)( Double.parseDouble(mEditTextStartM.getText().toString() )*10 );
                    } catch (NumberFormatException e) {
                    }
                    UpdateKirotei();
                }
                return false;
            }
        });

        mEditTextStartK.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        } );

        mEditTextStartM = (EditText)view.findViewById(R.id.editTextStartM);
        mEditTextStartM.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {

                    if( mEditTextStartK.getText().length() == 0 ) {
                        mEditTextStartK.setText("0");
                    }
                    // An empty metre field is treated as 0 m. Text that is no number, such as "."
                    // alone, keeps the last position, which UpdateKirotei shows.
                    try {
                        if( mEditTextStartM.getText().length() == 0 ) {
                            mEditTextStartM.setText("0");
                            cInCfg.iStartKiro = Integer.parseInt(mEditTextStartK.getText().toString()) * 10000;
                        }
                        else{
                            cInCfg.iStartKiro = Integer.parseInt(mEditTextStartK.getText().toString()) * 10000
                                    + (int)( Double.parseDouble(mEditTextStartM.getText().toString() )*10 );
                        }
                    } catch (NumberFormatException e) {
                    }

                    UpdateKirotei();
                }
                return false;
            }
        });
        // The baseline is taken once, when the views are built, so the first radio click that
        // changes the step is saved.
        miPreStep = cInCfg.iMeterStep;


        mRB01 = (RadioButton)view.findViewById(R.id.radio01);
        mRB05 = (RadioButton)view.findViewById(R.id.radio05);
        mRB10 = (RadioButton)view.findViewById(R.id.radio10);
        mRB01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRB05.setChecked( false );
                mRB10.setChecked( false );

                // Each radio click unchecks the other two buttons by hand and copies its
                // configured step into iMeterStep.
                cInCfg.iMeterStep = cInCfg.iMeterStepCfg[0];

                if( miPreStep != cInCfg.iMeterStep ) {
                    mMyGlobal.SetInCfg( cInCfg );
                    miPreStep = cInCfg.iMeterStep;
                }
            }
        });
        mRB05.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRB01.setChecked( false );
                mRB10.setChecked( false );

                cInCfg.iMeterStep = cInCfg.iMeterStepCfg[1];

                if( miPreStep != cInCfg.iMeterStep ) {
                    mMyGlobal.SetInCfg( cInCfg );
                    miPreStep = cInCfg.iMeterStep;
                }
            }
        });
        mRB10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRB01.setChecked( false );
                mRB05.setChecked( false );

                cInCfg.iMeterStep = cInCfg.iMeterStepCfg[2];

                if( miPreStep != cInCfg.iMeterStep ) {
                    mMyGlobal.SetInCfg( cInCfg );
                    miPreStep = cInCfg.iMeterStep;
                }
            }
        });

        mButtInc = (Button)view.findViewById(R.id.buttInc);
        mButtInc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The start distance moves by one step in tenths of a metre. For example, 120345
                // with a step of 50 becomes 120395, which is 12 km 39.5 m.
                cInCfg.iStartKiro = cInCfg.iStartKiro + cInCfg.iMeterStep;
                UpdateKirotei();
            }
        });
        mButtDec = (Button)view.findViewById(R.id.buttDec);
        mButtDec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                cInCfg.iStartKiro = cInCfg.iStartKiro - cInCfg.iMeterStep;
                // Decreasing is clamped at zero, so a step larger than the remaining distance
                // gives 0 rather than a negative value.
                if( cInCfg.iStartKiro < 0 ){
                    cInCfg.iStartKiro = 0;
                }
                UpdateKirotei();
            }
        });

        mEditTextKikan = (EditText)view.findViewById(R.id.editTextKikan);
        mEditTextSuijyun = (EditText)view.findViewById(R.id.editTextSuijyun);

        mTextTwist = (TextView)view.findViewById(R.id.textHeimensei);

        mTextSaveKiro = (TextView)view.findViewById(R.id.textSaveKiro);


        // Sets the default file name. onResume may replace it with the append file name.
        msCurrentFile = cInCfg.sFileName;
        mButtSave = (Button)view.findViewById(R.id.buttDataMemory);
        mButtSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Writes to the file currently shown, using the activity's current append mode.
                mMainAct.WriteGaugeData( msCurrentFile, 1, "", mMainAct.miFileAppendMode );
            }
        });


        mSpinRailReference = (Spinner)view.findViewById(R.id.spinnerRailReference1);
        mSpinRailReference.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The spinner position is stored directly as the rail reference index and saved at
                // once.
                cInCfg.iRailReferenceSpin = position;
                mMyGlobal.SetInCfg( cInCfg );
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 自動増加、最大でも１つ
        mChkInc = (CheckBox)view.findViewById(R.id.checkInc);
        mChkInc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the increase box is ticked, the decrease box is cleared. When it is
                // unticked, iAutoInc falls back to whatever the other box still shows. The value
                // is 1, 2 or 0.
                if( mChkInc.isChecked() ) {
                    if( mChkDec.isChecked() ){
                        mChkDec.setChecked( false );
                    }
                    cInCfg.iAutoInc = 1;
                }
                else{
                    if( mChkDec.isChecked() ){
                        cInCfg.iAutoInc = 2;
                    }
                    else {
                        cInCfg.iAutoInc = 0;
                    }
                }
                mMyGlobal.SetInCfg( cInCfg );
            }
        });
        mChkDec = (CheckBox)view.findViewById(R.id.checkDec);
        mChkDec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This mirrors the increase handler. Ticking decrease clears increase, and the
                // result is saved each time.
                if( mChkDec.isChecked() ) {
                    if( mChkInc.isChecked() ){
                        mChkInc.setChecked( false );
                    }
                    cInCfg.iAutoInc = 2;
                }
                else{
                    if( mChkInc.isChecked() ){
                        cInCfg.iAutoInc = 1;
                    }
                    else {
                        cInCfg.iAutoInc = 0;
                    }
                }
                mMyGlobal.SetInCfg( cInCfg );
            }
        });
    }

    //----------------------------------------------------------------------------
    // 測定開始距離更新
    //----------------------------------------------------------------------------
    public void UpdateKirotei(){
        // Splits the packed distance back into km and metres, then saves the config. For example,
        // 120395 gives "12" and 39.5 m, shown as "39.5" in decimal mode or "40" otherwise, since
        // %.0f rounds half up.
        int iKm = cInCfg.iStartKiro/10000;
        double dMeter =  (cInCfg.iStartKiro%10000)/10.0F;
                mEditTextStartK.setText(String.format("%d", iKm ));
        if( cInCfg.iDecimalStep == 1 ) {
            mEditTextStartM.setText(String.format("%.1f", dMeter ));
        }
        else{
            mEditTextStartM.setText(String.format("%.0f", dMeter ));
        }

        mMyGlobal.SetInCfg( cInCfg );

    }
}
