/*
 * Runs a factory calibration of a cross level reading and a gauge reading, and shows progress and
 * results in this fragment's views. Each calibration step averages ten readings taken from the
 * shared ClassCom data object. Readings are polled on the main looper every 500 ms after a 1000 ms
 * delay. A step restarts its average when two readings in a row differ by more than 0.2, and it
 * sends the computed offset or gain with SendCmd. Button enabled states set the order of steps.
 * Target values are kept in shared data under a name built from "Factory" and the configured cross
 * slope. If the link is connected when the view is built, a separate 200 ms poll reads the stored
 * values and shows them as status text.
 */
package jp.co.dalrotix.smartgauge;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class FragFactoryCal extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private TextView[] mTextCrossStatus = new TextView[2];
    private Button[] mButtCrossStart = new Button[2];

    private TextView[] mTextGaugeStatus = new TextView[2];
    private Button mButtGaugeZeroStart;
    private Button[] mButtGaugeGainStart = new Button[2];

    private ProgressBar[] mProgressBarCross = new ProgressBar[2];
    private ProgressBar[] mProgressBarGaugeGain = new ProgressBar[3];

    private EditText[] mEditCrossResult = new EditText[2];
    private EditText[] mEditGaugeResult = new EditText[3];


    private FragmentActivity mMyContext;
    private MyGlobalClass mMyGlobal;

    private EditText mEditCrossValue;
    private double mdCrossValue;
    private ClassCom mcCom1;
    public StringBuilder mstrName0;
    private String mstrCrossValue; //Cross value

    /**
     * Puts both strings in the arguments Bundle. Android rebuilds fragments through the empty
     * public constructor and restores that Bundle, so arguments must travel this way and not
     * through constructor parameters.
     */
    public static FragFactoryCal newInstance(String param1, String param2) {
        FragFactoryCal fragment = new FragFactoryCal();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public FragFactoryCal() {
        // Required empty public constructor
    }

    /**
     * Keeps the host as a FragmentActivity before onCreate runs, because onCreate reaches the
     * application object through mMyContext. A host that is not a FragmentActivity throws
     * ClassCastException here.
     */
    @Override
    public void onAttach(Activity activity){
        mMyContext = (FragmentActivity) activity;

        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast needs the application class to be MyGlobalClass. cInCfg and mcCom1 are taken
        // once here and then used by every later step and poll.
        mMyGlobal = (MyGlobalClass) mMyContext.getApplication();   //Global Class get
        cInCfg = mMyGlobal.GetInCfg();
        mcCom1 = mMyGlobal.getComClass();
        // This builder stays as "Factory" until onCreateView appends the slope. It then serves as
        // the shared-data name for all three stored values.
        mstrName0 = new StringBuilder("Factory");
        mstrCrossValue = "CrossValue";
        mstrGaugeBase1 = "GaugeBase1";
        mstrGaugeBase2 = "GaugeBase2";
    }

    /**
     * Number of readings averaged per step. It is also the maximum of every progress bar, so the
     * bars fill when a step completes.
     */
    private int mAveCount = 10;
    /**
     * Set to 1 when the cross zero step ends and to 2 when the cross gain step ends, whether the
     * gain came out OK or NG.
     */
    public int miFinCross = 0;
    public int miFinGauge = 0;

    /**
     * One flag shared by the cross loop and the gauge loop. Starting either loop sets it true, and
     * onDestroy clears it for both.
     */
    boolean mbEnThread;
    private double[] dFactCross = new double[2];    // 0=ZERO 1=GAIN
    /**
     * A single counter used by both cross steps, reset in each init. The gauge steps instead keep
     * one counter per step in miGaugeCt.
     */
    private int miCrossCt = 0;
    private int miCrossNgCt = 0;
    /**
     * Holds the previous cross reading for the ±0.2 drift check.
     */
    private double dWork = 0.0;

    private double[] dFactGauge = new double[3];    // 0=ZERO 1,2=GAIN
    private int[] miGaugeCt = new int[3];
    private int miGaugeNgCt = 0;
    private double dWorkGauge = 0.0;

    private String strCrossZero;
    private String strCrossGain;
    private String strGaugeZero;
    private String strGaugeGain;
    private EditText mEditGaugeBase1;
    private EditText mEditGaugeBase2;
    private double mdGaugeBase1;
    private double mdGaugeBase2;
    private String mstrGaugeBase1;
    private String mstrGaugeBase2;
    private MyGlobalClass.InCfgSmartGauge cInCfg;
    /**
     * Each kind of calibration has its own main-looper handler. removeCallbacksAndMessages(null)
     * on one then cancels only that kind's pending ticks and leaves the other running.
     */
    private final Handler mHandlerCross = new Handler(Looper.getMainLooper());
    private final Handler mHandlerGauge = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.frag_factory_cal, container, false);

        mTextCrossStatus[0] = view.findViewById(R.id.textCrossStatus0);
        mTextCrossStatus[1] = view.findViewById(R.id.textCrossStatus1);

        mTextGaugeStatus[0] = view.findViewById(R.id.textGaugeStatus0);
        mTextGaugeStatus[1] = view.findViewById(R.id.textGaugeStatus1);

        mButtCrossStart[0] = view.findViewById(R.id.buttFactCrossStart1);
        // The cross zero button starts enabled. It is the only control that enables the cross gain
        // button, which is disabled below.
        mButtCrossStart[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartThreadFactCross(0);
            }
        });

        mButtCrossStart[1] = view.findViewById(R.id.buttFactCrossStart2);
        mButtCrossStart[1].setEnabled(false);
        mButtCrossStart[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartThreadFactCross(1);
            }
        });

        mButtGaugeZeroStart = view.findViewById(R.id.buttFactGaugeStart1);
        // The gauge zero button starts disabled and is enabled only by a gauge gain step 2 that
        // gives a result in range. The gauge order is therefore gain point 1, gain point 2, then
        // zero.
        mButtGaugeZeroStart.setEnabled(false);
        mButtGaugeZeroStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartThreadFactGauge(0);
            }
        });

        mButtGaugeGainStart[0] = view.findViewById(R.id.buttFactGaugeStartGain1);
        mButtGaugeGainStart[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartThreadFactGauge(1);
            }
        });
        mButtGaugeGainStart[1] = view.findViewById(R.id.buttFactGaugeStartGain2);
        mButtGaugeGainStart[1].setEnabled(false);
        mButtGaugeGainStart[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartThreadFactGauge(2);
            }
        });

        mProgressBarCross[0] = view.findViewById(R.id.progressbarFactCross1);
        mProgressBarCross[0].setMax(mAveCount);
        mProgressBarCross[1] = view.findViewById(R.id.progressbarFactCross2);
        mProgressBarCross[1].setMax(mAveCount);

        mProgressBarGaugeGain[0] = view.findViewById(R.id.progressbarFactGauge1);
        mProgressBarGaugeGain[0].setMax(mAveCount);
        mProgressBarGaugeGain[1] = view.findViewById(R.id.progressbarFactGaugeGain1);
        mProgressBarGaugeGain[1].setMax(mAveCount);
        mProgressBarGaugeGain[2] = view.findViewById(R.id.progressbarFactGaugeGain2);
        mProgressBarGaugeGain[2].setMax(mAveCount);

        mEditCrossResult[0] = view.findViewById(R.id.editFactCrossResult1);
        mEditCrossResult[1] = view.findViewById(R.id.editFactCrossResult2);

        mEditGaugeResult[0] = view.findViewById(R.id.editFactGaugeResult1);
        mEditGaugeResult[1] = view.findViewById(R.id.editFactGaugeResultGain1);
        mEditGaugeResult[2] = view.findViewById(R.id.editFactGaugeResultGain2);

        // Read Value
        File1 file1 = new File1();
        // The name gets a suffix only for the three listed slopes; any other slope leaves it as
        // "Factory". Example: iCrossSlope 1435 gives "Factory1435".
        mstrName0.setLength("Factory".length());   // a view made again appends the slope afresh
        if(cInCfg.iCrossSlope == 1067) mstrName0.append(1067);
        else if(cInCfg.iCrossSlope == 1435) mstrName0.append(1435);
        else if(cInCfg.iCrossSlope == 1500) mstrName0.append(1500);
        String strLevelIni = file1.ReadSharedData(mMyContext, mstrName0.toString(), mstrCrossValue);  //110
        String strBase1 = file1.ReadSharedData(mMyContext, mstrName0.toString(), mstrGaugeBase1);
        String strBase2 = file1.ReadSharedData(mMyContext, mstrName0.toString(), mstrGaugeBase2);
        // Any Exception falls back to the default, and Double.parseDouble also throws on null, so
        // text that is missing or cannot be parsed gives 110.0.
        try {
            mdCrossValue = Double.parseDouble(strLevelIni);
        } catch (Exception e) {
            mdCrossValue = 110.0;
        }

        try {
            mdGaugeBase1 = Double.parseDouble(strBase1);
        } catch (Exception e) {
            mdGaugeBase1 = cInCfg.iGaugeLength - 10;
        }

        try {
            mdGaugeBase2 = Double.parseDouble(strBase2);
        } catch (Exception e) {
            mdGaugeBase2 = cInCfg.iGaugeLength;
        }

        mEditCrossValue = view.findViewById(R.id.editCrossLevelValue);
        mEditCrossValue.setText(String.valueOf(mdCrossValue));
        mEditCrossValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {      //Enter
                boolean bRetVal = false;
                if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    // Text that does not parse is not saved; the field shows the value in use.
                    // Returning false lets the editor go on with its default action.
                    try {
                        mdCrossValue = Double.parseDouble(mEditCrossValue.getText().toString());
                    } catch (NumberFormatException e) {
                        mEditCrossValue.setText(String.valueOf(mdCrossValue));
                        return bRetVal;
                    }
                    // The text is stored as typed, not the parsed double reformatted, so "110" is
                    // saved as "110". onCreateView parses it again on the next load.
                    file1.WriteSharedData(mMyContext, mstrName0.toString(), mstrCrossValue, mEditCrossValue.getText().toString());
                }

                return bRetVal;
            }
        });


        mEditGaugeBase1 = view.findViewById(R.id.editGaugeGainBase1);
        mEditGaugeBase1.setText(String.valueOf(mdGaugeBase1));
        mEditGaugeBase1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean bRetVal = false;
                // Behaves like the cross value field: text that cannot be parsed is replaced with
                // the value in use and is not saved, and the listener returns false.
                if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    try {
                        mdGaugeBase1 = Double.parseDouble(mEditGaugeBase1.getText().toString());
                    } catch (NumberFormatException e) {
                        mEditGaugeBase1.setText(String.valueOf(mdGaugeBase1));
                        return bRetVal;
                    }
                    file1.WriteSharedData(mMyContext, mstrName0.toString(), mstrGaugeBase1, mEditGaugeBase1.getText().toString());
                }

                return bRetVal;
            }
        });

        mEditGaugeBase2 = view.findViewById(R.id.editGaugeGainBase2);
        mEditGaugeBase2.setText(String.valueOf(mdGaugeBase2));
        mEditGaugeBase2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean bRetVal = false;
                // Same handling for the second base, which is saved under the GaugeBase2 key.
                if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    try {
                        mdGaugeBase2 = Double.parseDouble(mEditGaugeBase2.getText().toString());
                    } catch (NumberFormatException e) {
                        mEditGaugeBase2.setText(String.valueOf(mdGaugeBase2));
                        return bRetVal;
                    }
                    file1.WriteSharedData(mMyContext, mstrName0.toString(), mstrGaugeBase2, mEditGaugeBase2.getText().toString());
                }

                return bRetVal;
            }
        });

        // The read-back poll starts only if the link is already connected when the view is built.
        // Connecting later does not start it from here.
        if(mcCom1.mcDat.bConnect){
            StartThreadBle(); // Read Factory Value
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Clearing the flag stops both calibration loops. Each pending tick still calls its Proc
     * method once, then sees the flag and does not repost. The read-back poll does not check this
     * flag.
     */
    @Override
    public void onDestroy(){
        //stop Thread
        mbEnThread = false;

        super.onDestroy();
    }

    /**
     * Init runs at once on the caller's thread. The new thread only posts to the main-looper
     * handler, so every ProcCrossAdjust(1, …) call, and each view update it makes, runs on the UI
     * thread. A return of 1 (done) or -1 (NG) ends the repeats.
     */
    public void StartThreadFactCross(final int f_no)
    {
        final Handler handler;
        handler = mHandlerCross;
        handler.removeCallbacksAndMessages(null);   // a run started again replaces the one under way

        int iRet = 0;
        iRet = ProcCrossAdjust(0, f_no);              // 0:ゼロ点調整初期化 1:実行

        // Set after init and before the first post, so a loop started after onDestroy still runs.
        // Because the flag is shared, this also lets a gauge loop keep going.
        mbEnThread = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int iRet = 0;

                        iRet = ProcCrossAdjust(1, f_no);
                        if (mbEnThread) {
                            // Repeat every 500 ms
                            if (iRet == 0) {
                                handler.postDelayed(this, 500);
                            }
                        }
                    }
                }, 1000);
            }
        }).start();
    }

    // Cross Level Adjusment Proc
    private int ProcCrossAdjust(int flg, int f_No) {
        String strRet;

        if (flg == 0) {                     // Init
            dFactCross[f_No] = 0.0;
            mProgressBarCross[f_No].setProgress(0);
            miCrossCt = 0;
            miCrossNgCt = 0;
            // The reading present at init is the drift baseline for the first sample.
            dWork = mcCom1.mcDat.dSuijyun;
            mEditCrossResult[f_No].setText("");
            // Only the zero step sends INI 1 and clears miStsSuijyun. No sample is taken until
            // something sets that status nonzero again.
            if (f_No == 0) {
                mcCom1.SendCmd("INI", "1");
                mcCom1.mcDat.miStsSuijyun = 0;
            }
            return 0;
        }

        if (mcCom1.mcDat.miStsSuijyun == 0) return 0;        // No Receive

        dFactCross[f_No] += mcCom1.mcDat.dSuijyun;
        miCrossCt++;
        mProgressBarCross[f_No].setProgress(miCrossCt);
        mcCom1.mcDat.miStsSuijyun = 0;
        if (miCrossCt >= mAveCount) {        // End
            // Step 0 keeps the mean in dFactCross[0] for the gain step and only displays it
            // negated. For example, a mean of 0.30 shows as -0.30. No command is sent for this
            // step.
            if (f_No == 0) {                 // Off-set Adjust
                // keep the averaged zero value for the gain step
                dFactCross[f_No] = dFactCross[f_No] / mAveCount;
                double dWk = dFactCross[f_No];
                dWk = dWk * -1.0;
                strRet = String.format("%.2f", dWk);
                mButtCrossStart[1].setEnabled(true);
                miFinCross = 1;
                mEditCrossResult[f_No].setText(strRet);
            } else if (f_No == 1) {          // Gain Adjust
                // Here dFactCross[1] still holds the raw sum of ten readings, so it is divided by
                // mAveCount before it is compared with the stored zero mean. A zero target would
                // give a gain of 0 and is also reported NG.
                if (mdCrossValue == 0 || dFactCross[f_No] / mAveCount == dFactCross[0]) {
                    mEditCrossResult[f_No].setText("NG");
                } else {
                    double dWk1 = dFactCross[f_No];
                    // Gain is the target level divided by the offset-corrected mean of the ten
                    // samples; for example a target of 110 with mean 55.3 and zero 0.3 gives 110 /
                    // 55.0 = 2.00000. A mean equal to the stored zero is NG above.
                    double dWk2 = mdCrossValue / ((dWk1 / mAveCount) - dFactCross[0]);
                    // The sign of the corrected mean is dropped. For example, with a target of 110
                    // and a corrected mean of -55.0, the gain is 110 / -55.0 = -2.0, which is sent
                    // as 2.00000.
                    dWk2 = Math.abs(dWk2);
                    // Locale.US keeps a dot as the decimal separator in the text sent with WX1,
                    // whatever the device locale.
                    strRet = String.format(Locale.US, "%.5f", dWk2);
                    mcCom1.SendCmd("WX1", strRet);
                    mEditCrossResult[f_No].setText(strRet);
                    // The gain button can be enabled again only by finishing another cross zero
                    // step.
                    mButtCrossStart[1].setEnabled(false);

                    //Status
                    StringBuilder stb = new StringBuilder();
                    stb.append(getText(R.string.CurrentGain).toString());
                    stb.append(strRet);
                    mTextCrossStatus[1].setText(stb.toString());
                }

                miFinCross = 2;
            }
            return 1;
        } else {
            // While samples are still being collected, the live reading is shown in the result
            // field.
            mEditCrossResult[f_No].setText(String.valueOf(mcCom1.mcDat.dSuijyun));
        }

        // A reading more than 0.2 away from the previous reading discards the sum, including this
        // reading, and restarts the count. For example, 1.00 followed by 1.25 triggers a restart.
        if(mcCom1.mcDat.dSuijyun > (dWork + 0.2) || mcCom1.mcDat.dSuijyun < (dWork - 0.2) )  {        // NG Check Value
            dFactCross[f_No] = 0.0;
            miCrossCt = 0;
            mProgressBarCross[f_No].setProgress(0);
            mcCom1.mcDat.miStsSuijyun = 0;
            miCrossNgCt++;
        }

        // The sixth restart within one step ends it as NG and returns -1, which stops the loop.
        if(miCrossNgCt > 5){
            mEditCrossResult[f_No].setText("NG");
            return -1;
        }

        // The baseline moves to each new reading, so the check limits the change between
        // consecutive readings. A slow drift of 0.1 per reading never triggers it.
        dWork = mcCom1.mcDat.dSuijyun;
        return 0;
    }

    /**
     * Works like ProcCrossAdjust, with the same return codes, on mcDat.dKikan and miStsKikan.
     * Steps are: 0 zero offset, sent with WG0; 1 first gain point, which only shows OK; 2 second
     * gain point, which computes the gain and sends it with WG1.
     */
    private int ProcGaugeAdjust(int flg, int f_No) {
        String strRet;

        if (flg == 0) {                     // Init
            dFactGauge[f_No] = 0.0;
            miGaugeCt[f_No] = 0;
            dWorkGauge = mcCom1.mcDat.dKikan;
            miGaugeNgCt = 0;
            mProgressBarGaugeGain[f_No].setProgress(0);
            mEditGaugeResult[f_No].setText("");
            // INI 2 is sent at the start of the first gain step, not the zero step, because the
            // gauge sequence starts from gain point 1.
            if (f_No == 1) {
                mcCom1.SendCmd("INI", "2");
                mcCom1.mcDat.miStsKikan = 0;
            }
            return 0;
        }

        if (mcCom1.mcDat.miStsKikan == 0) return 0;        // No Receive

        // Each reading is divided by mAveCount before it is added, so after ten readings
        // dFactGauge[f_No] is already the mean. For example, ten readings of 1056.2 leave about
        // 1056.2.
        dFactGauge[f_No] += (mcCom1.mcDat.dKikan / mAveCount);
        // Counters are kept per step, and init resets only its own index. The step 1 mean
        // therefore survives until step 2 uses it.
        miGaugeCt[f_No]++;
        mProgressBarGaugeGain[f_No].setProgress(miGaugeCt[f_No]);
        mcCom1.mcDat.miStsKikan = 0;
        // Cleared on every reading taken, so a nonzero value is set only by a step that has just
        // completed.
        miFinGauge = 0;
        if (miGaugeCt[f_No] >= mAveCount) {        // End
            if (f_No == 0) {                 // Off-set Adjust
                double dWk = dFactGauge[f_No];
                dWk = dWk * -1.0;

                strRet = String.format(Locale.US, "%.2f", dWk);
                mcCom1.SendCmd("WG0", strRet);
                mEditGaugeResult[f_No].setText(strRet);

                miFinGauge = 1;
                // The zero button turns off after use and turns on again only after another gain
                // step 2 with a result in range.
                mButtGaugeZeroStart.setEnabled(false);

                //Status
                StringBuilder stb = new StringBuilder();
                stb.append(getText(R.string.CurrentCalValue).toString());
                stb.append(getText(R.string.CurrentZero).toString());
                stb.append(strRet);
                mTextGaugeStatus[0].setText(stb.toString());

            } else if (f_No == 1) {          // NG OK Check
                mEditGaugeResult[f_No].setText("OK");
                mButtGaugeGainStart[1].setEnabled(true);
                miFinGauge = 2;
            } else {          // Gain Adjust
                // Worked example: bases 1057 and 1067 with means 1056.2 and 1066.1 give (1057 −
                // 1067) / (1056.2 − 1066.1) = −10 / −9.9 ≈ 1.01010. This is inside 0.5–1.5, so it
                // is sent. Equal means would divide by zero, so they are NG.
                double dWk = dFactGauge[1] - dFactGauge[2];
                if(dWk != 0) {
                    dWk = (mdGaugeBase1 - mdGaugeBase2) / dWk;
                    if(dWk > 0.5 && dWk < 1.5) {
                        strRet = String.format(Locale.US, "%.5f", Math.abs(dWk));
                        mcCom1.SendCmd("WG1", strRet);
                        mEditGaugeResult[f_No].setText(strRet);
                        miFinGauge = 3;
                        mButtGaugeZeroStart.setEnabled(true);

                        //Status
                        StringBuilder stb = new StringBuilder();
                        stb.append(getText(R.string.CurrentGain).toString());
                        stb.append(strRet);
                        mTextGaugeStatus[1].setText(stb.toString());

                    } else {
                        mEditGaugeResult[f_No].setText("NG");
                    }
                } else {
                    mEditGaugeResult[f_No].setText("NG");
                }
            }
            return 1;
        } else {
            mEditGaugeResult[f_No].setText(String.valueOf(mcCom1.mcDat.dKikan));
        }

        if(mcCom1.mcDat.dKikan > (dWorkGauge + 0.2) || mcCom1.mcDat.dKikan < (dWorkGauge - 0.2) )  {        // NG Check Value
            dFactGauge[f_No] = 0.0;
            mProgressBarGaugeGain[f_No].setProgress(0);
            miGaugeCt[f_No] = 0;
            mEditGaugeResult[f_No].setText("");
            miGaugeNgCt++;
        }

        if(miGaugeNgCt > 5){
            mEditGaugeResult[f_No].setText("NG");
            return -1;
        }


        dWorkGauge = mcCom1.mcDat.dKikan;
        return 0;
    }

    /**
     * Same pattern as StartThreadFactCross, but it uses mHandlerGauge, so restarting a gauge step
     * leaves a cross loop untouched.
     */
    public void StartThreadFactGauge(final int f_no)
    {
        final Handler handler;
        handler = mHandlerGauge;
        handler.removeCallbacksAndMessages(null);   // a run started again replaces the one under way

        int iRet = 0;
        iRet = ProcGaugeAdjust(0, f_no);              // 0:ゼロ点調整初期化 1:実行

        mbEnThread = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int iRet = 0;

                        iRet = ProcGaugeAdjust(1, f_no);
                        // Like the cross loop, this stops in onDestroy or when ProcGaugeAdjust
                        // returns nonzero.
                        if (mbEnThread && iRet == 0) {
                            handler.postDelayed(this, 500);
                        }
                    }
                }, 1000);
            }
        }).start();
    }


    // Read From Factory
    int mSeqNo = 0;
    int mTimeOut = 0;
    /**
     * The first tick runs at once and the next ones come every 200 ms while ProcBleCmd returns 0.
     * Each call makes a new handler, and this loop ignores mbEnThread.
     */
    public void StartThreadBle()
    {
        final Handler handler;
        handler = new Handler(Looper.getMainLooper());

        mSeqNo = 0;
        mTimeOut = 0;

        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int iRet = 0;

                        iRet = ProcBleCmd();
                        if (iRet == 0) {
                            // Repeat every 200 ms
                            handler.postDelayed(this, 200);
                        }
                    }
                }, 0);
            }
        }).start();
    }

    /**
     * Sends RX0, then takes each reply and sends the next read: RX1, RG0, RG1. After the fourth
     * value it shows all four in the status texts. Returns 0 to keep polling, 1 when shown, 2 on
     * timeout, 3 after the sequence has ended.
     */
    private int ProcBleCmd(){
        switch(mSeqNo){
            case 0:         //Cross Zero
                mcCom1.SendCmd("RX0", "");
                mSeqNo++;
                break;
            case 1:         //Cross Gain
                // Text in mStrReadCmd longer than four characters is taken as the reply. Only what
                // follows the first four characters is kept; for example, "abcd1.234" yields
                // "1.234".
                if(mcCom1.mcDat.mStrReadCmd.length() > 4) {
                    strCrossZero = mcCom1.mcDat.mStrReadCmd.substring(4);
                    mcCom1.SendCmd("RX1", "");
                    mSeqNo++;
                }
                break;
            case 2:         //Gauge Zero
                if(mcCom1.mcDat.mStrReadCmd.length() > 4) {
                    strCrossGain = mcCom1.mcDat.mStrReadCmd.substring(4);
                    mcCom1.SendCmd("RG0", "");
                    mSeqNo++;
                }
                break;
            case 3:         //Gauge Gain
                if(mcCom1.mcDat.mStrReadCmd.length() > 4) {
                    strGaugeZero = mcCom1.mcDat.mStrReadCmd.substring(4);
                    mcCom1.SendCmd("RG1", "");
                    mSeqNo++;
                }
                break;
            case 4:
                if(mcCom1.mcDat.mStrReadCmd.length() > 4) {
                    strGaugeGain = mcCom1.mcDat.mStrReadCmd.substring(4);
                    // Jumps straight to the display step; there is no step 5.
                    mSeqNo = 6;
                }
                break;
            case 6:
                //Status
                StringBuilder stb = new StringBuilder();
                stb.setLength(0);
                stb.append(getText(R.string.CurrentCalValue).toString());
                stb.append(getText(R.string.CurrentZero).toString());
                stb.append(strCrossZero);
                mTextCrossStatus[0].setText(stb.toString());

                stb.setLength(0);
                stb.append(getText(R.string.CurrentGain).toString());
                stb.append(strCrossGain);
                mTextCrossStatus[1].setText(stb.toString());

                stb.setLength(0);
                stb.append(getText(R.string.CurrentCalValue).toString());
                stb.append(getText(R.string.CurrentZero).toString());
                stb.append(strGaugeZero);
                mTextGaugeStatus[0].setText(stb.toString());

                stb.setLength(0);
                stb.append(getText(R.string.CurrentGain).toString());
                stb.append(strGaugeGain);
                mTextGaugeStatus[1].setText(stb.toString());

                // Clears the reply text after display. mSeqNo then becomes 7, so any later call
                // falls to the default branch.
                mcCom1.mcDat.mStrReadCmd = "";
                mSeqNo++;
                return 1;
            default:
                return 3;
        }

        // The check uses the value before the increment, so calls with counts 0 through 20 keep
        // polling and the 22nd call returns 2. Each call counts, including ones that send a
        // command. At 200 ms per tick the poll ends about 4.2 s after it starts unless step 6 is
        // reached first.
        if(mTimeOut++ > 20)
            return 2;
        else
            return 0;
    }

    // Timer
    public void StartTimerTaskCal(int iDelay, int iPeriod)
    {
        Timer timer = new Timer();
        Handler mHandler = new Handler(Looper.getMainLooper()
        );

        TimerTask timerTask = new TimerTask(){
          public void run(){
              mHandler.post(new Runnable() {
                  @Override
                  public void run() {

                  }
              });
          }
        };
        timer.schedule(timerTask, iDelay, iPeriod);
    }

    /**
     * Like StartTimerTaskCal, run is called on a Timer thread and posts to a main-looper Handler
     * created with the task. The context given to the constructor is kept in a field.
     */
    public class MyTimerTask extends TimerTask{
        private Context context;
        private Handler handler = new Handler(Looper.getMainLooper());

        public MyTimerTask(Context cx){
            this.context = cx;
        }

        @Override
        public void run(){
            handler.post(new Runnable(){
                @Override
                public void run(){
                }
            });
        }
    } //MyTimerTask




}
