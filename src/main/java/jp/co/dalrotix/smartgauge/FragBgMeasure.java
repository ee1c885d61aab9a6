/*
 * A fragment screen for a shared configuration object, cInCfg, which it reads from the application
 * and writes back with SetInCfg after each edit. The settings are a start position (kilometres and
 * tenths of a metre packed into one int), a step size chosen by three radio buttons, and an auto
 * increment/decrement mode. onCreate fetches the configuration, onCreateView wires the views and
 * their listeners, onResume copies the configuration into the views, and onViewCreated starts a
 * Timer. The Timer ticks on its own thread and posts to the main looper to show
 * mcCom.mcDat.dBackGauge until onDestroy cancels it.
 */
package jp.co.dalrotix.smartgauge;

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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Timer;
import java.util.TimerTask;

public class FragBgMeasure extends Fragment {
    /**
     * Set in onAttach and used in onCreate to reach the application object, so it must be assigned
     * before onCreate runs.
     */
    FragmentActivity mMyContext;
    private MyGlobalClass mMyGlobal;
    /**
     * The two boxes act as one three-way choice mirrored in cInCfg.iAutoInc: 0 none, 1 increment,
     * 2 decrement; at most one is checked.
     */
    public CheckBox mChkIncBG, mChkDecBG;
    MyGlobalClass.InCfgSmartGauge cInCfg;
    BluetoothBle1 mcBle = null;
    /**
     * Assigned only through the one-argument constructor, which newInstance uses; the timer reads
     * the displayed gauge value from it.
     */
    ClassCom mcCom = null;
    MainActivity mMainAct = null;

    /**
     * miSaveKiroBG is shown in onResume only when it is 0 or more, so -1 means nothing to show.
     * miPreStep holds the last step value saved, so a radio click saves only when the step really
     * changes.
     */
    public int miSaveKiroBG = -1, miPreStep = 0;
    /**
     * The name handed to WriteGaugeData; it starts as cInCfg.sFileName and onResume replaces it
     * with sFileNameAppend when that is not null.
     */
    private String msCurrentFile = "";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Passes com to the constructor so the timer has its data source; param2 is only stored in the
     * arguments bundle.
     */
    public static FragBgMeasure newInstance(ClassCom com, String param2) {
        FragBgMeasure fragment = new FragBgMeasure(com);
        Bundle args = new Bundle();
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    // The framework uses this one when it recreates the screen; MainActivity then replaces the
    // recreated fragment by one of its own.
    public FragBgMeasure() {
    }
    public FragBgMeasure(ClassCom com) {
        mcCom = com;
    }
    @Override
    public void onAttach(Context context) {
        mMyContext = (FragmentActivity) context;
        super.onAttach(context);
    }
    @Override
    public void onDestroy() {
        FinishTimerTask();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application must be a MyGlobalClass and the activity a MainActivity, or these casts
        // throw ClassCastException.
        mMyGlobal = (MyGlobalClass) mMyContext.getApplication();
        cInCfg = mMyGlobal.GetInCfg();
        mMainAct = (MainActivity) getActivity();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.frag_bg_measure, container, false);
        // Listeners read cInCfg, which onCreate has set because the framework calls onCreate
        // before onCreateView.
        InitViewId(root);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        // First tick after 100 ms, then every 200 ms, so the gauge field refreshes five times a
        // second.
        StartTimerTask(100, 200);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    }

    public void InvalidateScreen() {
    }

    @Override
    public void onResume() {
        if (mMyGlobal.sFileNameAppend != null) msCurrentFile = mMyGlobal.sFileNameAppend;
        mTextFileNameBG.setText(msCurrentFile);

        // Any iAutoInc value other than 1 or 2 leaves both boxes clear.
        if (cInCfg.iAutoInc == 1) {
            mChkIncBG.setChecked(true);
            mChkDecBG.setChecked(false);
        } else if (cInCfg.iAutoInc == 2) {
            mChkDecBG.setChecked(true);
            mChkIncBG.setChecked(false);
        } else {
            mChkDecBG.setChecked(false);
            mChkIncBG.setChecked(false);
        }

        // Splits the packed position: 123456 gives "12" and 345.6, shown as "345.6", or as "346"
        // when whole metres are used.
        mEditTextStartKBG.setText(String.format("%d", cInCfg.iStartKiro / 10000));
        if (cInCfg.iDecimalStep == 1) mEditTextStartMBG.setText(String.format("%.1f", (float)(cInCfg.iStartKiro % 10000) / 10));
        else mEditTextStartMBG.setText(String.format("%.0f", (float)(cInCfg.iStartKiro % 10000) / 10));

        // Called before mRailTypeArray is read; iRailTypeSpin is used as the index into it.
        mMyGlobal.ProcRailType(0, null, null, 0);
        mTextRailTypeBG.setText(mMyGlobal.mRailTypeArray.get(cInCfg.iRailTypeSpin));

        // The value is in tenths of a metre, so 1235 shows as "123.5m".
        if (miSaveKiroBG >= 0) mTextSaveKiroBG.setText(String.format("%.1fm", miSaveKiroBG / 10.0f));

        // Steps are in tenths of a metre: 50 shows as "5.0m" in decimal mode and as "5 m"
        // otherwise, through integer division.
        if (cInCfg.iDecimalStep == 1) {
            mRB01BG.setText(String.format("%.1fm", cInCfg.iMeterStepCfg[0] / 10.0f));
            mRB05BG.setText(String.format("%.1fm", cInCfg.iMeterStepCfg[1] / 10.0f));
            mRB10BG.setText(String.format("%.1fm", cInCfg.iMeterStepCfg[2] / 10.0f));
        } else {
            mRB01BG.setText(String.format("%d m", cInCfg.iMeterStepCfg[0] / 10));
            mRB05BG.setText(String.format("%d m", cInCfg.iMeterStepCfg[1] / 10));
            mRB10BG.setText(String.format("%d m", cInCfg.iMeterStepCfg[2] / 10));
        }

        mRB01BG.setChecked(false);
        mRB05BG.setChecked(false);
        mRB10BG.setChecked(false);

        // The first matching entry wins; if neither of the first two matches, the third is checked
        // and iMeterStep is set to it, so iMeterStep always ends equal to one of the three
        // entries.
        if (cInCfg.iMeterStep == cInCfg.iMeterStepCfg[0]) mRB01BG.setChecked(true);
        else if (cInCfg.iMeterStep == cInCfg.iMeterStepCfg[1]) mRB05BG.setChecked(true);
        else {
            mRB10BG.setChecked(true);
            cInCfg.iMeterStep = cInCfg.iMeterStepCfg[2];
        }

        super.onResume();
    }

    private EditText mEditTextStartKBG, mEditTextStartMBG, mEditTextKikanBG;
    private TextView mTextFileNameBG, mTextRailTypeBG;
    TextView mTextSaveKiroBG;
    private RadioButton mRB01BG, mRB05BG, mRB10BG;
    private Button mButtSaveBG, mButtIncBG, mButtDecBG;

    private void InitViewId(View v) {
        mTextFileNameBG = (TextView) v.findViewById(R.id.textFileNameBG);
        mTextRailTypeBG = (TextView) v.findViewById(R.id.textRailTypeBG);

        mEditTextStartKBG = (EditText) v.findViewById(R.id.editTextStartKBG);
        mEditTextStartKBG.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Acts on Done or Next; returning false lets the keyboard's default handling still
                // run.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    // Empty fields become "0" first so that parsing an empty string does not
                    // throw.
                    if (mEditTextStartKBG.getText().length() == 0) mEditTextStartKBG.setText("0");
                    if (mEditTextStartMBG.getText().length() == 0) mEditTextStartMBG.setText("0");
                    // The start position is stored as kilometres times 10000 plus tenths of a
                    // metre, so 12 km and 345.6 m becomes 123456. The metre part is truncated to a
                    // tenth, and a metre value of 1500 carries 1 km into the total. Text that is
                    // no number, such as "." alone, keeps the last position, which UpdateKirotei
                    // shows.
                    try {
                        cInCfg.iStartKiro = Integer.parseInt(mEditTextStartKBG.getText().toString()) * 10000 + (int)(Double.parseDouble(mEditTextStartMBG.getText().toString()) * 10);
                    } catch (NumberFormatException e) {
                    }
                    // Rewrites both fields in normalised form, for example a metre entry of 1500
                    // shows as 1 km more and 0 m, and saves the configuration.
                    UpdateKirotei();
                }
                return false;
            }

        });

        mEditTextStartMBG = (EditText) v.findViewById(R.id.editTextStartMBG);
        mEditTextStartMBG.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (mEditTextStartKBG.getText().length() == 0) mEditTextStartKBG.setText("0");
                    // Text that is no number, such as "." alone, keeps the last position.
                    try {
                        // An empty metre field counts as 0 m without writing "0" into it;
                        // UpdateKirotei then fills the field.
                        if (mEditTextStartMBG.getText().length() == 0) {
                            cInCfg.iStartKiro = Integer.parseInt(mEditTextStartKBG.getText().toString()) * 10000;
                        } else {
                            cInCfg.iStartKiro =
                                    Integer.parseInt(mEditTextStartKBG.getText().toString()) * 10000 +
                                            (int)(Double.parseDouble(mEditTextStartMBG.getText().toString()) * 10);
                        }
                    } catch (NumberFormatException e) {
                    }
                    UpdateKirotei();
                }
                return false;
            }
        });

        // Taken when the view is built, so the first click on the already-selected step saves
        // nothing.
        miPreStep = cInCfg.iMeterStep;
        mRB01BG = (RadioButton) v.findViewById(R.id.radio01BG);
        mRB05BG = (RadioButton) v.findViewById(R.id.radio05BG);
        mRB10BG = (RadioButton) v.findViewById(R.id.radio10BG);

        // Each step button unchecks the other two itself before taking its entry from
        // iMeterStepCfg.
        mRB01BG.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRB05BG.setChecked(false);
                mRB10BG.setChecked(false);
                cInCfg.iMeterStep = cInCfg.iMeterStepCfg[0];
                if (miPreStep != cInCfg.iMeterStep) {
                    mMyGlobal.SetInCfg(cInCfg);
                    miPreStep = cInCfg.iMeterStep;
                }
            }
        });
        mRB05BG.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRB01BG.setChecked(false);
                mRB10BG.setChecked(false);
                cInCfg.iMeterStep = cInCfg.iMeterStepCfg[1];
                if (miPreStep != cInCfg.iMeterStep) {
                    mMyGlobal.SetInCfg(cInCfg);
                    miPreStep = cInCfg.iMeterStep;
                }
            }
        });
        mRB10BG.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRB01BG.setChecked(false);
                mRB05BG.setChecked(false);
                cInCfg.iMeterStep = cInCfg.iMeterStepCfg[2];
                if (miPreStep != cInCfg.iMeterStep) {
                    mMyGlobal.SetInCfg(cInCfg);
                    miPreStep = cInCfg.iMeterStep;
                }
            }
        });

        mButtIncBG = (Button) v.findViewById(R.id.buttIncBG);
        mButtIncBG.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds one step in tenths of a metre; 129990 plus 50 gives 130040, which carries
                // into 13 km 4.0 m.
                cInCfg.iStartKiro += cInCfg.iMeterStep;
                UpdateKirotei();
            }
        });

        mButtDecBG = (Button) v.findViewById(R.id.buttDecBG);
        mButtDecBG.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                cInCfg.iStartKiro -= cInCfg.iMeterStep;
                // Clamps at zero: 30 minus 50 gives -20, which is stored as 0.
                if (cInCfg.iStartKiro < 0) cInCfg.iStartKiro = 0;
                UpdateKirotei();
            }
        });

        mEditTextKikanBG = (EditText) v.findViewById(R.id.editTextKikanBG);

        mTextSaveKiroBG = (TextView) v.findViewById(R.id.textSaveKiroBG);
        msCurrentFile = cInCfg.sFileName;

        mButtSaveBG = (Button) v.findViewById(R.id.buttDataMemoryBG);
        mButtSaveBG.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current file name and MainActivity's append mode to MainActivity,
                // which does the writing.
                mMainAct.WriteGaugeData(msCurrentFile, 2, "", mMainAct.miFileAppendMode);
            }
        });

        mChkIncBG = (CheckBox) v.findViewById(R.id.checkIncBG);
        mChkIncBG.setOnClickListener(new CheckBox.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking this box clears the other and sets 1. Unchecking sets 2 if the other is
                // still checked, else 0. The result is saved either way.
                if (mChkIncBG.isChecked()) {
                    if (mChkDecBG.isChecked()) {
                        mChkDecBG.setChecked(false);
                    }
                    cInCfg.iAutoInc = 1;
                } else {
                    if (mChkDecBG.isChecked()) cInCfg.iAutoInc = 2;
                    else cInCfg.iAutoInc = 0;
                }
                mMyGlobal.SetInCfg(cInCfg);
            }
        });

        mChkDecBG = (CheckBox) v.findViewById(R.id.checkDecBG);
        mChkDecBG.setOnClickListener(new CheckBox.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the increment box: checking sets 2 and clears the other, and
                // unchecking falls back to 1 or 0.
                if (mChkDecBG.isChecked()) {
                    if (mChkIncBG.isChecked()) {
                        mChkIncBG.setChecked(false);
                    }
                    cInCfg.iAutoInc = 2;
                } else {
                    if (mChkIncBG.isChecked()) cInCfg.iAutoInc = 1;
                    else cInCfg.iAutoInc = 0;
                }
                mMyGlobal.SetInCfg(cInCfg);
            }
        });
    }


    /**
     * Shows the packed position in the two fields and saves cInCfg. Calling setText here does not
     * fire the editor-action listeners, so it does not loop back into them.
     */
    public void UpdateKirotei() {
        int iKm = cInCfg.iStartKiro / 10000;
        // The remainder is the tenths-of-a-metre part, so 123456 % 10000 = 3456 gives 345.6 m.
        double dMeter = (cInCfg.iStartKiro % 10000) / 10.0f;
        mEditTextStartKBG.setText(String.format("%d", iKm));
        if (cInCfg.iDecimalStep == 1) mEditTextStartMBG.setText(String.format("%.1f", dMeter));
        else mEditTextStartMBG.setText(String.format("%.0f", dMeter));
        mMyGlobal.SetInCfg(cInCfg);
    }

    /**
     * run() is called on the Timer's background thread and posts the view update to the main
     * looper, because views may only be touched on the UI thread.
     */
    public class MyTimerTask extends TimerTask {
        private Context mContext;
        private Handler mHandler = new Handler(Looper.getMainLooper());

        public MyTimerTask(Context context) {
            mContext = context;
        }

        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // FinishTimerTask clears mTimer, so an update posted just before cancellation
                    // does nothing.
                    if (mTimer == null) return;

                    // iDecimalSpin 0 rounds to whole units (12.6 gives "13"); 1 rounds to the
                    // nearest half (12.3 times 2 is 24.6, rounded to 25, halved to "12.5"); any
                    // other value shows one decimal ("12.3").
                    if (cInCfg.iDecimalSpin == 0) mEditTextKikanBG.setText(String.format("%d", Math.round(mcCom.mcDat.dBackGauge)));
                    else if (cInCfg.iDecimalSpin == 1) {
                        mEditTextKikanBG.setText(String.format("%.1f", Math.round(mcCom.mcDat.dBackGauge * 2.0) / 2.0));
                    } else mEditTextKikanBG.setText(String.format("%.1f", mcCom.mcDat.dBackGauge));
                }
            });
        }
    }

    // メンバ変数
    Timer mTimer = null;

    /**
     * scheduleAtFixedRate aims at a steady rate from the first run rather than measuring each
     * delay from the end of the previous tick.
     */
    public void StartTimerTask(int initialDelay, int period) {
        // The timer of an earlier view is cancelled first, so only one runs.
        FinishTimerTask();
        // タイマーの初期化
        mTimer = new Timer();

        // タイマーの登録
        MyTimerTask task = new MyTimerTask(getActivity());
        mTimer.scheduleAtFixedRate(task, initialDelay, period);
    }

    /**
     * Does nothing when no timer is running, so it can be called more than once; cancel stops
     * further ticks.
     */
    public void FinishTimerTask() {
        if (mTimer == null) return;

        // Stop timer task
        mTimer.cancel();
        // Clean up
        mTimer = null;
    }
}
