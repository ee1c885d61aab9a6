/*
 * Shows and edits a settings screen: three spinners and three interval fields take their starting
 * values from the shared config object that the application hands out, and write changes back to
 * it. onAttach must run before onCreate, because onCreate reaches the application through the
 * activity stored there and takes the config (cInCfg) and a command sender (mcCom1) from it. The
 * first and third spinners save their position with SetInCfg, while the second sends a "WDD"
 * command instead. Interval values are kept as whole tenths in iMeterStepCfg, and SetDecimalStep
 * rewrites the three fields from them in the unit the third spinner picks.
 */
package jp.co.dalrotix.smartgauge;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

public class FragConfig1 extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private MyGlobalClass mMyGlobal;
    MyGlobalClass.InCfgSmartGauge cInCfg;
    private ClassCom mcCom1;

    Spinner mSpinHeimen;
    EditText mEditAppVer1;
    Spinner mSpinDecimal;
    Spinner mSpinDecimalKiro;

    EditText mEditInterval1;
    EditText mEditInterval2;
    EditText mEditInterval3;

    FragmentActivity mMyContext;

    /**
     * Stores both strings in the arguments bundle; this class never reads them back.
     */
    public static FragConfig1 newInstance(String param1, String param2) {
        FragConfig1 fragment = new FragConfig1();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        // Kept for onCreate, which needs the activity to reach the application object; the cast
        // throws ClassCastException if the activity is not a FragmentActivity.
        mMyContext =(FragmentActivity)activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application must be a MyGlobalClass; cInCfg and mcCom1 are set here and are used by
        // every listener built in onCreateView.
        mMyGlobal = (MyGlobalClass) mMyContext.getApplication();
        cInCfg=mMyGlobal.GetInCfg();
        mcCom1=mMyGlobal.getComClass();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.frag_config1, container, false);
        mSpinHeimen = view.findViewById(R.id.spinnerHeimenseiKyori);
        String[] heimenseiKyoriArray = getResources().getStringArray(R.array.HeimenseiKyori);
        // Only an index inside the string array is applied, so a stored value past its end leaves
        // the spinner on its first entry.
        if( cInCfg.iHeimenseiSpin < heimenseiKyoriArray.length ){
            mSpinHeimen.setSelection(cInCfg.iHeimenseiSpin);
        }
        mSpinHeimen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saves each pick at once, including the callback the spinner gives for its
                // starting selection.
                cInCfg.iHeimenseiSpin=position;
                mMyGlobal.SetInCfg(cInCfg);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //.Metar最少表示の設定
        mSpinDecimal= view.findViewById(R.id.spinnerDispDecimal);
        // Set before the listener is attached; the spinner may still report this selection to the
        // listener later, which the guard below treats as no change.
        mSpinDecimal.setSelection(cInCfg.iDecimalSpin);
        mSpinDecimal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking the entry already stored, including the spinner's first callback for the
                // selection set above, sends nothing.
                if(cInCfg.iDecimalSpin!=position) {
                    cInCfg.iDecimalSpin = position;
                    // The position indexes this table: 0 sends "2", 1 sends "1", and 2 or 3 send
                    // "0".
                    String[] wddValues = {"2","1","0","0"};
                    mcCom1.SendCmd("WDD",wddValues[position]);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        //.距離の刻みの設定
        mSpinDecimalKiro = view.findViewById(R.id.spinnerDecimalKiro);
        // The listener below saves whatever position the spinner reports, including this starting
        // one.
        mSpinDecimalKiro.setSelection(cInCfg.iDecimalStep);
        mSpinDecimalKiro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                cInCfg.iDecimalStep = position;
                mMyGlobal.SetInCfg(cInCfg);
                // Swaps the keyboard type and re-renders all three fields in the new unit, e.g. a
                // stored 25 becomes "2.5" when the index is 1.
                SetDecimalStep();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //...入力確定(完了・次へ)で距離の刻みを保存し、表示を更新
        mEditInterval1=view.findViewById(R.id.editIntrval1);
        mEditInterval1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other action codes, such as a hardware Enter that gives no IME action, skip the
                // parse but still reach SetDecimalStep, which resets the text to the stored value.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT) {
                    // An empty field or one that is not a number is skipped, so the stored step
                    // keeps its old value and SetDecimalStep below rewrites the old text into the
                    // field.
                    if(mEditInterval1.length()>0) {   // 1文字以上のとき
                        try {
                            String strInterval = mEditInterval1.getText().toString();
                            double fInterval = Double.parseDouble(strInterval);
                            // The value is kept in tenths and the cast drops further digits toward
                            // zero: "2.56" gives 25 and "3" gives 30.
                            cInCfg.iMeterStepCfg[0]=(int)(fInterval*10.0f);
                            mMyGlobal.SetInCfg(cInCfg);
                        } catch (NumberFormatException e) {
                            // Text that is not a number, such as "." or "-", keeps the stored step.
                        }
                    }
                }
                // Re-renders from the stored tenths, so the field shows the stored value, e.g.
                // "2.56" comes back as "2.5" in tenths mode.
                SetDecimalStep();
                // Returning false leaves the event unconsumed, so the keyboard's own action, such
                // as moving focus on Next, still runs.
                return false;
            }
        });
        mEditInterval2=view.findViewById(R.id.editIntrval2);
        mEditInterval2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT) {
                    if(mEditInterval2.length()>0) {   // 1文字以上のとき
                        try {
                            String strInterval = mEditInterval2.getText().toString();
                            double fInterval = Double.parseDouble(strInterval);
                            // Same as the first field, but writes slot 1 of iMeterStepCfg.
                            cInCfg.iMeterStepCfg[1]=(int)(fInterval*10.0f);
                            mMyGlobal.SetInCfg(cInCfg);
                        } catch (NumberFormatException e) {
                            // Text that is not a number, such as "." or "-", keeps the stored step.
                        }
                    }
                }
                SetDecimalStep();
                return false;
            }
        });
        mEditInterval3=view.findViewById(R.id.editIntrval3);
        mEditInterval3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT) {
                    if(mEditInterval3.length()>0) {   // 1文字以上のとき
                        try {
                            String strInterval = mEditInterval3.getText().toString();
                            double fInterval = Double.parseDouble(strInterval);
                            // Same as the first field, but writes slot 2 of iMeterStepCfg.
                            cInCfg.iMeterStepCfg[2]=(int)(fInterval*10.0f);
                            mMyGlobal.SetInCfg(cInCfg);
                        } catch (NumberFormatException e) {
                            // Text that is not a number, such as "." or "-", keeps the stored step.
                        }
                    }
                }
                SetDecimalStep();
                return false;
            }
        });

        // Fills the fields from the stored config before any edit; it must come after all three
        // fields are found, because SetDecimalStep uses each of them.
        SetDecimalStep( );

        //.長押し→コンテキストメニュー
        TextView textView=(TextView)view.findViewById(R.id.textCfgHeimensei);
        // Long-pressing this label opens a context menu for it.
        registerForContextMenu(textView);

        String ver=MyGlobalClass.getVersionName(mMyContext);
        mEditAppVer1=view.findViewById(R.id.editAppVer1);
        mEditAppVer1.setText(ver);

        return view;
    }
    /**
     * An iDecimalStep of 1 means tenths with a decimal keyboard, and any other value means whole
     * units with a digits-only keyboard; both divide the stored tenths by 10, so 30 shows "3.0" or
     * "3".
     */
    public void SetDecimalStep(){
        if(cInCfg.iDecimalStep==1) {  // 0.1Km刻み表示のとき
            mEditInterval1.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL| InputType.TYPE_CLASS_NUMBER);
            mEditInterval2.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL| InputType.TYPE_CLASS_NUMBER);
            mEditInterval3.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL| InputType.TYPE_CLASS_NUMBER);
            // A dot whatever the locale, so Double.parseDouble reads the shown text back.
            mEditInterval1.setText(String.format(Locale.US, "%.1f",cInCfg.iMeterStepCfg[0]/10.0f));
            mEditInterval2.setText(String.format(Locale.US, "%.1f",cInCfg.iMeterStepCfg[1]/10.0f));
            mEditInterval3.setText(String.format(Locale.US, "%.1f",cInCfg.iMeterStepCfg[2]/10.0f));
        }else{ // km刻み表示のとき
            mEditInterval1.setInputType(InputType.TYPE_CLASS_NUMBER);
            mEditInterval2.setInputType(InputType.TYPE_CLASS_NUMBER);
            mEditInterval3.setInputType(InputType.TYPE_CLASS_NUMBER);
            // The whole-unit format rounds the tenths away without changing the stored value: a
            // stored 25 shows "3" and a stored 24 shows "2".
            mEditInterval1.setText(String.format("%.0f",cInCfg.iMeterStepCfg[0]/10.0f));
            mEditInterval2.setText(String.format("%.0f",cInCfg.iMeterStepCfg[1]/10.0f));
            mEditInterval3.setText(String.format("%.0f",cInCfg.iMeterStepCfg[2]/10.0f));
        }
    }



    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Overridden with an empty body, so the base class handling of this hint is not run.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    }
}
