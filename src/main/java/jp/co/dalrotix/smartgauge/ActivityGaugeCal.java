/*
 * Runs a zero-point calibration screen for two readings from the device reached through the shared
 * ClassCom object: a cross-level value and a gauge value. Each start button resets its pass and
 * writes a zero offset. It then polls the latest reading on the main looper every 500 ms,
 * averaging ten steady samples and restarting whenever a sample jumps more than 0.2 from the one
 * before. The cross level is measured twice and the negated mean of both passes is written back,
 * while the gauge pass writes its negated mean once, shifted by the difference between the nominal
 * and entered base gauge length. On start the screen reads both stored zero points in sequence, so
 * long-pressing a title can show them.
 */
package jp.co.dalrotix.smartgauge;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Proc methods and the handler runnables all run on the main looper, so the counters and sums
 * below are only touched from the UI thread; the short-lived worker threads only post to the
 * handlers.
 */
public class ActivityGaugeCal extends AppCompatActivity {

    private MyGlobalClass mMyGlobal;
    private ClassCom mcCom1;

    private TextView mTextZeroCrossTitle;
    private TextView mTextZeroGaugeTitle;

    private Button[] mButtCrossStart = new Button[2];
    private ProgressBar[] mProgressBarCross= new ProgressBar[2];
    private EditText[] mEditCross= new EditText[2];

    private Button mButtGaugeStart;
    private ProgressBar mProgressBarGauge;
    private EditText mEditGaugeOk;
    private EditText mEditBaseGauge;

    /**
     * Index 0 and 1 of each cross array belong to the first and second cross-level pass, selected
     * by f_no.
     */
    private int[] miCrossCt = new int[2];		//水準データ数カウント
    /**
     * Samples averaged per pass; it is also the maximum of every progress bar, so a bar is full
     * exactly when its pass completes.
     */
    private int mAveCount = 10;
    private int[] miFinCross = new int[2];
    double[] dCalCross = new double[2];
    /**
     * Previous sample of each cross pass, used as the reference for the 0.2 spread check.
     */
    double[] dWork = new double[2];
    /**
     * Number of spread resets per cross pass; the pass gives up with NG once this exceeds five.
     */
    int[] miCrossNgCt = new int[2];

    private int miGaugeCt;		//ゲージデータ数カウント
    private int miFinGauge;
    double dCalGauge = 0;
    /**
     * Nominal minus adjusted gauge length, taken when a gauge pass starts, so editing the base
     * length during a pass does not change that pass.
     */
    double dDiffLength;
    double dWorkGauge = 0;
    int miGaugeNgCt = 0;

    /**
     * Zero-point texts shown by long-pressing the titles; filled by the start-up read sequence and
     * replaced whenever an offset value is written.
     */
    String strCrossZero;
    String strGaugeZero;

    /**
     * Step of the start-up read sequence in StartBleCmd: 0 waits for the cross reply, 1 for the
     * gauge reply.
     */
    int miSeqNo = 0;

    //周期処理(再開時・画面終了時に止める)
    private final Handler mHandlerCross = new Handler(Looper.getMainLooper());
    /**
     * A separate handler per loop lets the cross, gauge and start-up read loops be cancelled
     * independently; all are bound to the main looper, so their runnables may update views.
     */
    private final Handler mHandlerGauge = new Handler(Looper.getMainLooper());
    private final Handler mHandlerCmd = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gauge_cal);

        //スリープにさせない
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //戻るキーのボタンを表示
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // The cast requires the application object to be a MyGlobalClass, which holds the
        // configuration and the communication object.
        mMyGlobal = (MyGlobalClass)getApplication();
        mcCom1 = mMyGlobal.getComClass();

        // miFinCross and miFinGauge are set to 1 when a pass finishes.
        miCrossCt[0] = 0;
        miCrossCt[1] = 0;
        miGaugeCt = 0;
        miFinCross[0] = 0;
        miFinCross[1] = 0;
        miFinGauge = 0;

        //Cross Level"0"点用ラベル
        mTextZeroCrossTitle = (TextView) findViewById(R.id.textZeroCrossTitle);
        // A long press rewrites the title with the last known zero text; returning false leaves
        // the event unconsumed.
        mTextZeroCrossTitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mTextZeroCrossTitle.setText(getString(R.string.ZeroCrossLevel) + " (" + strCrossZero + ")");
                return false;
            }
        });

        //Gauge "0"点用ラベル
        mTextZeroGaugeTitle = (TextView) findViewById(R.id.textZeroGaugeTitle);
        mTextZeroGaugeTitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mTextZeroGaugeTitle.setText(getString(R.string.ZeroGauge) + " (" + strGaugeZero + ")");
                return false;
            }
        });

        //進捗"Cross-Level"1回目
        mProgressBarCross[0] = (ProgressBar)findViewById(R.id.progressbarCross1);
        // The bar maximum equals the sample count, so a progress of 10 out of 10 means the pass is
        // done.
        mProgressBarCross[0].setMax(mAveCount);

        //進捗"Cross-Level"2回目
        mProgressBarCross[1] = (ProgressBar)findViewById(R.id.progressbarCross2);
        mProgressBarCross[1].setMax(mAveCount);

        //進捗"Guage"
        mProgressBarGauge = (ProgressBar)findViewById(R.id.progressbarGauge);
        mProgressBarGauge.setMax(mAveCount);

        //結果表示
        mEditCross[0] = (EditText)findViewById(R.id.editTextCross1Ok);
        mEditCross[1] = (EditText)findViewById(R.id.editTextCross2Ok);
        mEditGaugeOk = (EditText)findViewById(R.id.editTextGaugeOk);

        //Cross-Level"0"点計測実行ボタン
        mButtCrossStart[0] = (Button) findViewById(R.id.buttZeroCross1);
        mButtCrossStart[0].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StartThreadCrossCal(0);
            }
        });

        //Cross-Level "0"点計測実行ボタン
        mButtCrossStart[1] = (Button) findViewById(R.id.buttZeroCross2);
        // The second cross pass stays disabled until ProcCalCrossOffset completes the first pass.
        mButtCrossStart[1].setEnabled(false);
        mButtCrossStart[1].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StartThreadCrossCal(1);
            }
        });

        //Gauge "0"点計測実行ボタン
        mButtGaugeStart = (Button) findViewById(R.id.buttZeroGauge);
        mButtGaugeStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StartThreadGaugeCal();
            }
        });

        //ベースゲージ長(調整後)
        mEditBaseGauge = (EditText)findViewById(R.id.editBaseGauge);
        // A zero adjusted length is treated as unset and replaced by the nominal length, so the
        // length difference used by the gauge pass starts at zero.
        if (mMyGlobal.mInCfg.dAdjustGaugeLength == 0){
            //初期値としてゲージ長をセット
            mMyGlobal.mInCfg.dAdjustGaugeLength = mMyGlobal.mInCfg.iGaugeLength;
        }
        // Locale.US keeps a dot as the decimal separator, so Double.parseDouble can read the text
        // back.
        mEditBaseGauge.setText(String.format(Locale.US, "%.1f", mMyGlobal.mInCfg.dAdjustGaugeLength));
        mEditBaseGauge.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Done and Next keyboard actions commit the entry; returning false
                // afterwards lets the system still handle the action.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT){
                    try {
                        mMyGlobal.mInCfg.dAdjustGaugeLength = Double.parseDouble(mEditBaseGauge.getText().toString());
                    } catch (NumberFormatException e) {
                        // Text that is not a number keeps the length and shows it again.
                        mEditBaseGauge.setText(String.format(Locale.US, "%.1f", mMyGlobal.mInCfg.dAdjustGaugeLength));
                    }

                    // The configuration is saved even when parsing failed, in which case the
                    // unchanged length is stored again.
                    mMyGlobal.SetInCfg(mMyGlobal.mInCfg);
                }

                return false;
            }
        });

        //ゼロ点読み出し
        StartBleCmd();

    }

    //Android端末：戻るキー操作
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        //周期処理を止める
        mHandlerCross.removeCallbacksAndMessages(null);
        mHandlerGauge.removeCallbacksAndMessages(null);
        mHandlerCmd.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    //[ActionBar] 戻るボタン押下
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // 遷移もとのViewIDで分岐
        switch (item.getItemId())
        {
            // The action-bar Up arrow closes the screen directly, as the back key does.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Performs one polling step of a cross-level pass, or resets the pass when iCpu0_1 is 0; f_no
     * selects the pass. Returns 0 while waiting or collecting, 1 once mAveCount samples are
     * averaged, and -1 after more than five spread resets; the caller keeps polling only on 0.
     */
    private int ProcCalCrossOffset(int iCpu0_1, int f_no){

        // The reset writes a 0.0 offset so new samples are raw readings, clears the new-data flag
        // and takes the current reading as the first reference. It also clears the second pass, so
        // restarting pass 0 forces pass 1 to be measured again.
        if (iCpu0_1 == 0){
            dCalCross[f_no] = 0;
            miCrossCt[f_no] = 0;
            miCrossNgCt[f_no] = 0;
            mEditCross[f_no].setText("");
            mProgressBarCross[f_no].setProgress(0);
            //測定前にCross-Levelのゼロ点を0.0にしておく
            WriteCrossOffset(1);
            mcCom1.mcDat.miStsSuijyun = 0;
            //2回目読み出し時は"STOP"にしておく
            mButtCrossStart[1].setEnabled(false);
            mProgressBarCross[1].setProgress(0);
            mEditCross[1].setText("");
            dWork[f_no] = mcCom1.mcDat.dSuijyun;
            return 0;
        }

        // miStsSuijyun marks a fresh reading; clearing it after use counts each reading once, and
        // a poll without a fresh reading just waits.
        if (mcCom1.mcDat.miStsSuijyun == 0)return 0;

        dCalCross[f_no] += mcCom1.mcDat.dSuijyun;		//値を積算する
        miCrossCt[f_no]++;
        mProgressBarCross[f_no].setProgress(miCrossCt[f_no]);
        mcCom1.mcDat.miStsSuijyun = 0;

        //データ数がセットされた数以上になった場合
        if (miCrossCt[f_no] >= mAveCount){
            // Example: ten samples summing to 1.50 give a pass mean of 0.15.
            dCalCross[f_no] /= mAveCount;
            mEditCross[f_no].setText("OK");
            miFinCross[f_no] = 1;

            //書き込まずにもう一回
            if (f_no == 0){
                mButtCrossStart[1].setEnabled(true);
            }else{
                //戻り値は反転し2回平均値にする
                WriteCrossOffset(2);
                mButtCrossStart[1].setEnabled(false);
            }

            return 1;	//処理完了
        }

        mEditCross[f_no].setText(String.valueOf(mcCom1.mcDat.dSuijyun));

        //測定データにバラつきが大きい場合
        if (mcCom1.mcDat.dSuijyun > dWork[f_no] + 0.2
                || mcCom1.mcDat.dSuijyun < dWork[f_no] - 0.2){

            dCalCross[f_no] = 0;
            mProgressBarCross[f_no].setProgress(0);
            miCrossCt[f_no] = 0;
            mEditCross[f_no].setText("");
            miCrossNgCt[f_no]++;
        }

        //NGが多発してる場合、バラつき過ぎ
        if (miCrossNgCt[f_no] > 5){
            mEditCross[f_no].setText("NG");
            return -1;
        }

        // This is also reached after a reset, so the next sample is compared with the value that
        // caused the reset.
        dWork[f_no] = mcCom1.mcDat.dSuijyun;				//比較値を保管しておく

        return 0;	//処理まだ完了していない
    }

    /**
     * Gauge counterpart of ProcCalCrossOffset, with a single pass and the same return codes; the
     * final value also includes the length difference.
     */
    private int ProcCalGaugeOffset(int iCpu0_1){

        if (iCpu0_1 == 0){
            dCalGauge = 0;
            dWorkGauge = 0;
            miGaugeCt = 0;
            miGaugeNgCt = 0;
            // The difference between the nominal and adjusted gauge length is added to the mean.
            dDiffLength = mMyGlobal.mInCfg.iGaugeLength - mMyGlobal.mInCfg.dAdjustGaugeLength ;

            mProgressBarGauge.setProgress(0);
            mEditGaugeOk.setText("");

            // Zeroing the offset first makes the averaged samples raw readings, so their negated
            // mean can serve as the new offset.
            WriteGaugeOffset(1, 0.0);         //測定前にGaugeのゼロ点を0.0にしておく

            mcCom1.mcDat.miStsKikan = 0;   //期間値データフラグクリア
            dWorkGauge = mcCom1.mcDat.dKikan;	//はじめの値を保存

            return 0;
        }

        if (mcCom1.mcDat.miStsKikan == 0)return 0;	//新しいデータになるまで待つ

        dCalGauge += mcCom1.mcDat.dKikan;			//値を積算する
        miGaugeCt++;
        mProgressBarGauge.setProgress(miGaugeCt);
        mcCom1.mcDat.miStsKikan = 0;

        if (miGaugeCt >= mAveCount){	    //データ数が規定以上になった場合
            mEditGaugeOk.setText("OK");
            miFinGauge = 1;

            //平均し、ゲージ長の差分を加えて反転させる
            dCalGauge /= mAveCount;
            dCalGauge += dDiffLength;
            dCalGauge = dCalGauge * -1;
            WriteGaugeOffset(1, dCalGauge);    //平均値(反転)を書き込む

            return 1;						//処理完了
        }

        mEditGaugeOk.setText(String.valueOf(mcCom1.mcDat.dKikan));

        //測定データにバラつきが大きい場合
        if (mcCom1.mcDat.dKikan > dWorkGauge + 0.2 || mcCom1.mcDat.dKikan < dWorkGauge - 0.2 ){
            dCalGauge = 0;
            miGaugeCt = 0;
            mProgressBarGauge.setProgress(0);
            mEditGaugeOk.setText("");
            miGaugeNgCt++;
        }

        //NGが多発してる場合は、バラつき過ぎ
        if (miGaugeNgCt > 5){
            mEditGaugeOk.setText("NG");
            return -1;
        }

        dWorkGauge = mcCom1.mcDat.dKikan;

        return 0;
    }

    /**
     * Wmode 0 sends RXZ with no value, 1 writes a 0.0 offset with WXZ, and any other value writes
     * the negated mean of both pass averages. Example: pass means of 0.30 and 0.10 give (0.40 / 2)
     * × -1, which is sent as "-0.20"; only this last case updates the display text.
     */
    private void WriteCrossOffset(int Wmode){

        String strValue;

        if (Wmode == 0) {
            mcCom1.SendCmd("RXZ", "");

        }else if (Wmode== 1){
            //ゼロ点を0.0にする
            mcCom1.SendCmd("WXZ", "0.0");

        }else {
            //2回測定での平均値(反転)を送る
            strValue = String.format(Locale.US, "%.2f", (dCalCross[0] + dCalCross[1]) / 2 * -1);

            //CrossLevel ゼロ点補正
            mcCom1.SendCmd("WXZ", strValue);

            strCrossZero = strValue;	//表示用に保管しておく
        }
    }

    /**
     * Wmode 0 sends RGZ and ignores dCalVal; any other mode writes dCalVal with two decimals
     * through WGZ and keeps that text for the long-press display. Example: -1.304 is sent as
     * "-1.30".
     */
    private void WriteGaugeOffset(int Wmode, double dCalVal){

        String strValue;

        if (Wmode == 0) {
            //ゲージゼロ点読み出し
            mcCom1.SendCmd("RGZ", "");

        }else{
            //補正値を送る
            strValue = String.format(Locale.US, "%.2f", dCalVal);

            mcCom1.SendCmd("WGZ", strValue);

            strGaugeZero = strValue;	//表示用に保管しておく
        }

    }

    /**********************************************************************
     *
     *	thread処理(Cross-Level調整)
     *
     **********************************************************************/
    public void StartThreadCrossCal(final int f_no) {
        // Removing pending callbacks first cancels any cross pass still polling, so only one cross
        // loop runs when a pass is restarted or the other pass is started.
        final Handler handler = mHandlerCross;
        handler.removeCallbacksAndMessages(null);   //実行中の処理は止める

        //初期化する
        ProcCalCrossOffset(0, f_no);

        // The new thread only schedules work: the runnable is posted to the main-looper handler,
        // so every ProcCalCrossOffset call runs on the UI thread. The first poll comes after 1000
        // ms, and later polls follow every 500 ms while the result is 0.
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //thread処理を行う
                        if (ProcCalCrossOffset(1, f_no) == 0) {
                            handler.postDelayed(this, 500);
                        }
                    }
                }, 1000);
            }
        }).start();
    }

    /**********************************************************************
     *
     *	thread処理(Gauge調整)
     *
     **********************************************************************/
    public void StartThreadGaugeCal() {
        // A running gauge pass is cancelled before the reset, as for the cross pass.
        final Handler handler = mHandlerGauge;
        handler.removeCallbacksAndMessages(null);   //実行中の処理は止める

        //初期化する
        ProcCalGaugeOffset(0);

        // Same schedule as the cross pass: the first poll comes after 1000 ms, then every 500 ms
        // until ProcCalGaugeOffset returns a non-zero value.
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //thread処理を行う
                        if (ProcCalGaugeOffset(1) == 0) {
                            handler.postDelayed(this, 500);
                        }
                    }
                }, 1000);
            }
        }).start();

    }

    /**********************************************************************
     *
     *	BLEコマンド送信
     *
     **********************************************************************/
    public void StartBleCmd() {
        // The read sequence uses its own handler, so the calibration buttons do not cancel it
        // while onDestroy does.
        final Handler handler = mHandlerCmd;


        //ゼロ点
        mcCom1.SendCmd("RXZ","");

        // The sequence starts at the cross step because RXZ has just been sent.
        miSeqNo = 0;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The first check comes after 100 ms, then every 200 ms, until both replies arrive
                // or onDestroy removes the runnable.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        //thread処理を行う
                        switch (miSeqNo){
                            case 0:
                                //クロスゼロ
                                if (mcCom1.mcDat.mStrReadCmd.length() >= 4){
                                    strCrossZero = mcCom1.mcDat.mStrReadCmd.substring(4);

                                    //ゲージゼロ
                                    mcCom1.SendCmd("RGZ","");

                                    miSeqNo++;
                                }
                                break;

                            case 1:
                                //ゲージゼロ
                                if (mcCom1.mcDat.mStrReadCmd.length() >= 4){
                                    strGaugeZero = mcCom1.mcDat.mStrReadCmd.substring(4);

                                    // Returning without posting again ends the loop once the gauge
                                    // zero has been read.
                                    return;
                                }
                                break;
                        }

                        //繰り返し
                        handler.postDelayed(this, 200);
                    }
                }, 100);
            }
        }).start();
    }

    /**********************************************************************
     *
     *	タイマー処理(処理内容は未実装)
     *
     **********************************************************************/
    public void StartBleCmd2(int delay, int period) {
        Timer timer = new Timer();
        Handler mHandler = new Handler(Looper.getMainLooper());
        // delay:指定された時間（ミリ秒）が経過した後に、
        // period:指定された時間の間隔ごとにTimerTaskを実行する。

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // timerによる時間経過でここの処理が繰り返される。
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // TimerTaskから別スレッドを生成し、そこから直接UIを変更することは出来ない為Handlerを使う
                    }
                });
            }
        }, delay, period);
        // 以上IntervalTimer処理

    }
    public class MyTimerTask extends TimerTask {
        private Context mContext;
        private Handler mHandler = new Handler(Looper.getMainLooper());

        public MyTimerTask(Context context) {
            this.mContext = context;
        }

        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }
}
