/*
 * Runs a settings screen for a connected device through the ClassCom object taken from the
 * application. The spinners, coefficient field, serial field and init button each send a
 * three-letter command through SendCmd, and some also write the new value into the config object
 * from GetInCfg. When the link reports a connection at view creation, a loop on the main looper
 * calls ProcBleCmd every 100 ms. ProcBleCmd sends a request, waits for a reply, then sends the
 * next, and finally shows the firmware version, calculation mode and serial number. onAttach and
 * onCreate must run before onCreateView, which reads the context, config and link they store.
 */
package jp.co.dalrotix.smartgauge;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.jetbrains.annotations.NotNull;

public class FragFactoryBase extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Config object from GetInCfg; its iGaugeLength and iCrossSlope seed the widgets, and the
     * handlers below write edits back into it.
     */
    MyGlobalClass.InCfgSmartGauge cInCfg;

    FragmentActivity mMyContext;
    private MyGlobalClass mMyGlobal;
    private ClassCom mcCom1;
    /**
     * Polling switch: StartThreadBle sets it and onDestroy clears it, and the loop only
     * reschedules itself while it is true.
     */
    boolean mbEnThread;
    private Spinner mSpinCrossLevelCalc;
    private Spinner mSpinKikanLength;

    EditText mEditCrossCoef;
    EditText mEditSerialNo;
    EditText mEditAppVer;
    EditText mEditFirmVer;
    Button mButtInitCalValue;


    int mCmdNo = 0;
    /**
     * Holds the last coefficient parsed from the text field. The initial 1500 is never sent; the
     * field is filled from cInCfg instead.
     */
    int miCrossCoef = 1500;
    /**
     * Last known calculation-mode position (0 or 1). The spinner listener compares against it so
     * that re-selecting the current mode sends nothing.
     */
    int miSpinCrossCalc = 0;
    /**
     * Current step of ProcBleCmd: 0 to 3 send and collect, 10 shows the results, and any other
     * value ends polling.
     */
    int mSeqNo = 0;
    /**
     * Counts polls that end without reaching step 10; it is reset only by step 10 or by the
     * timeout itself.
     */
    int mTimeOut = 0;
    /**
     * Reply texts gathered in steps 1 to 3 and shown together in step 10.
     */
    String strVer = "";
    String strCalc = "";
    String strSerial = "";

    public FragFactoryBase() {
        // Required empty public constructor
    }

    /**
     * Packs the two strings under fixed keys into the fragment's arguments bundle before returning
     * it.
     */
    public static FragFactoryBase newInstance(String param1, String param2) {
        FragFactoryBase fragment = new FragFactoryBase();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        // The host must be a FragmentActivity, or this cast throws. onCreate and the spinner
        // adapters depend on this context.
        mMyContext= (FragmentActivity)activity;

        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object must be a MyGlobalClass. The config and the link are fetched
        // here, once per creation, and reused by every handler.
        mMyGlobal=(MyGlobalClass) mMyContext.getApplication();
        cInCfg = mMyGlobal.GetInCfg();

        mcCom1 = mMyGlobal.getComClass();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_factory_base, container, false);

        mSpinCrossLevelCalc=(Spinner)view.findViewById(R.id.spinnerCrossLevelCalc);
        String[] CmdCrossLevelCalc = getResources().getStringArray(R.array.CrossLevelCalc);
        ArrayAdapter<String> mAdapterCrossLevelCalcSet;
        // Both the collapsed view and the drop-down rows are centred. The cast assumes the stock
        // simple spinner layouts, whose root is a TextView.
        mAdapterCrossLevelCalcSet=new ArrayAdapter<String>( mMyContext,
                android.R.layout.simple_spinner_item, CmdCrossLevelCalc) {
            @Override
            @NotNull
            public View getView(int position, View convertView,
                                @NotNull ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView)v).setGravity(Gravity.CENTER);
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        @NotNull ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView)v).setGravity(Gravity.CENTER);
                return v;
            }
        };
        mAdapterCrossLevelCalcSet.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinCrossLevelCalc.setAdapter(mAdapterCrossLevelCalcSet);
        mSpinCrossLevelCalc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 sends "0" and any other position sends "1". Updating miSpinCrossCalc
                // first lets later calls with the same position skip sending.
                if(position!=miSpinCrossCalc ){
                    if(position==0) {
                        miSpinCrossCalc = 0;
                        mcCom1.SendCmd("WXF", "0");
                    }else {
                        miSpinCrossCalc = 1;
                        mcCom1.SendCmd("WXF", "1");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mSpinKikanLength=(Spinner)view.findViewById(R.id.spinnerKikanLength);
        String[] CmdKikanLength = getResources().getStringArray(R.array.KikanLength);
        ArrayAdapter<String> mAdapterKikanLengthSet;
        mAdapterKikanLengthSet=new ArrayAdapter<String>( mMyContext,
                android.R.layout.simple_spinner_item, CmdKikanLength) {
            @Override
            @NotNull
            public View getView(int position, View convertView,
                                @NotNull ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView)v).setGravity(Gravity.CENTER);
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        @NotNull ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView)v).setGravity(Gravity.CENTER);
                return v;
            }
        };
        mAdapterKikanLengthSet.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinKikanLength.setAdapter(mAdapterKikanLengthSet);


        // The stored length is matched by its text against the array entries. A value not in the
        // array returns -1, so the config is reset to 762 and the first entry is selected.
        String readStr=String.valueOf(cInCfg.iGaugeLength);
        int iKikanLen = mAdapterKikanLengthSet.getPosition(readStr);
        if(iKikanLen<0){
            cInCfg.iGaugeLength=762;
            iKikanLen=0;
        }
        mSpinKikanLength.setSelection(iKikanLen);

        mSpinKikanLength.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Only a change from the stored length is sent, so the callback from the initial
                // setSelection, which matches the stored value, sends nothing.
                String sSpinKikanLength = mSpinKikanLength.getSelectedItem().toString();
                int iKikanLength = Integer.parseInt(sSpinKikanLength);
                if (iKikanLength != cInCfg.iGaugeLength) {
                    mcCom1.SendCmd("WGL", sSpinKikanLength);
                    cInCfg.iGaugeLength = iKikanLength;

                    // This pauses the calling thread for 200 ms between the WGL and WXC commands.
                    try {Thread.sleep(200); }
                    catch (InterruptedException e) { e.printStackTrace(); }
                    // The coefficient follows the length, except 1435, which maps to 1500. For
                    // example, choosing 1067 sends WXC "1067", and choosing 1435 sends WXC "1500".
                    int iCrossSlope = iKikanLength;
                    if( iKikanLength==1435) iCrossSlope=1500;

                    cInCfg.iCrossSlope = iCrossSlope;
                    mEditCrossCoef.setText( String.valueOf(cInCfg.iCrossSlope ) );
                    mcCom1.SendCmd("WXC",
                            mEditCrossCoef.getText().toString());

                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mEditCrossCoef=(EditText)view.findViewById(R.id.editCrossCoef);
        mEditCrossCoef.setText( String.valueOf(cInCfg.iCrossSlope ));
        mEditCrossCoef.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT) {

                    // The text is parsed before sending, so empty or non-numeric input sends
                    // nothing, leaves the config unchanged and shows the stored value again.
                    try {
                        miCrossCoef = Integer.parseInt(mEditCrossCoef.getText().toString());
                    } catch (NumberFormatException e) {
                        mEditCrossCoef.setText(String.valueOf(cInCfg.iCrossSlope));
                        return false;
                    }
                    // Only reached after a successful parse, so the sent text is a valid integer.
                    // Returning false leaves the IME action unconsumed, so the default Done or
                    // Next behaviour still runs.
                    mcCom1.SendCmd("WXC",
                            mEditCrossCoef.getText().toString());
                    cInCfg.iCrossSlope=miCrossCoef;
                }
                return false;
            }
        });

        ((EditText)view.findViewById(R.id.editModelNo)).setText( "D02341");

        mEditSerialNo=(EditText)view.findViewById(R.id.editSerialNo);
        // The serial-number listener is only attached when the link reports a connection while the
        // view is built. Otherwise edits to the field send nothing.
        if( mcCom1.mcDat.bConnect){
            mEditSerialNo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_NEXT) {

                        mcCom1.SendCmd("SNO", mEditSerialNo.getText().toString());
                    }
                    return false;
                }
            });
        }


        mEditFirmVer=(EditText)view.findViewById(R.id.editFirmVersion);

        String strApp = MyGlobalClass.getVersionName(mMyContext);

        mEditAppVer=(EditText)view.findViewById(R.id.editAppVersion);
        mEditAppVer.setText(strApp);

        mButtInitCalValue=(Button)view.findViewById(R.id.buttInitCalValue);
        mButtInitCalValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mcCom1.SendCmd("INI","0");
            }
        });

        // Polling also starts only when connected at view creation. Without it, the firmware, mode
        // and serial fields keep their layout defaults.
        if( mcCom1.mcDat.bConnect) StartThreadBle();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Clearing the flag stops the next reschedule. A poll already queued on the main looper
        // still runs once.
        mbEnThread=false;
        super.onDestroy();
    }

    //#####################################
    //### 無線通信関係スレッド          ###
    //#####################################
    public void StartThreadBle(){
        // The handler is bound to the main looper, so ProcBleCmd and its widget updates run on the
        // UI thread. The started thread only posts the first run.
        final Handler handler = new Handler(Looper.getMainLooper());

        mCmdNo=0;

        // Initialize

        mbEnThread=true;

        // Thread
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        int iRet = ProcBleCmd();

                        // The runnable reposts itself, 100 ms later, only while the result is 0. A
                        // result of 1 (done), 2 (timeout) or 3 (unknown step) ends the loop.
                        if( mbEnThread==true ){
                            if(iRet==0)
                                handler.postDelayed(this, 100);
                        }
                    }
                }, 0);
            }
        }); th.start();
    }

    private int ProcBleCmd() {

        switch (mSeqNo) {
            case 0:
                mcCom1.SendCmd("VER", "");
                mSeqNo++;
                break;

            case 1:
                // Each of steps 1 to 3 advances only when this reply check passes. Otherwise it
                // falls through to the timeout count.
                if (mcCom1.mcDat.mStrReadCmd != "") {
                    // Only the text after the first four characters is kept, so a 7-character
                    // reply yields its last 3. A reply of 4 characters or fewer yields an empty
                    // string.
                    if(mcCom1.mcDat.mStrReadCmd.length()>4)
                        strVer = mcCom1.mcDat.mStrReadCmd.substring(4);
                    else strVer="";

                    mcCom1.SendCmd("RXF", "");
                    mSeqNo++;
                }
                break;

            case 2:
                if (mcCom1.mcDat.mStrReadCmd != "") {
                    if(mcCom1.mcDat.mStrReadCmd.length()>4)
                        strCalc = mcCom1.mcDat.mStrReadCmd.substring(4);
                    else strCalc="";

                    mcCom1.SendCmd("SNR", "");
                    mSeqNo++;
                }
                break;

            case 3:
                if (mcCom1.mcDat.mStrReadCmd != "") {
                    if(mcCom1.mcDat.mStrReadCmd.length()>4)
                        strSerial = mcCom1.mcDat.mStrReadCmd.substring(4);
                    else strSerial="";

                    // The jump to 10, rather than 4, goes straight to the display step.
                    mSeqNo = 10;
                }
                break;

            case 10:
                mEditFirmVer.setText(strVer);

                // Only the exact reply "1" selects mode 1. miSpinCrossCalc is set before
                // setSelection, so the spinner listener sees no change and does not echo WXF back.
                if(strCalc.equals("1")){
                    miSpinCrossCalc=1;
                    mSpinCrossLevelCalc.setSelection(1);
                }else{
                    miSpinCrossCalc=0;
                    mSpinCrossLevelCalc.setSelection(0);
                }

                mEditSerialNo.setText(strSerial);

                mTimeOut=0;
                mSeqNo = 0;
                return 1;

            // Any step other than 0, 1, 2, 3 or 10 returns 3 without touching the timeout counter.
            default:
                // 例外
                return 3;
        }

        // The counter is post-incremented, so it passes 20 on the 22nd incomplete poll, about 2.2
        // s at the 100 ms period. That poll returns 2 and resets the sequence to step 0.
        if (mTimeOut++ > 20) {
            mTimeOut=0;
            mSeqNo = 0;
            return 2;
        }

        return 0;
    }



}
