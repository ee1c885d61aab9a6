/*
 * Links the app to a gauge over Bluetooth or over Wi-Fi UDP, chosen by which constructor runs. In
 * Wi-Fi mode a background thread reads comma-separated data packets into the shared GageData
 * object. On the first packet after a disconnect it sends a batch of read commands, whose replies
 * ReadDataAndAnalyze parses into cInCfg. The target address is the phone's own address with the
 * last octet set to 1. SaveCrossBuff4 separately interpolates cross values into a ring buffer and
 * derives a twist value from it.
 */
package jp.co.dalrotix.smartgauge;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Arrays;

public class ClassCom{
    GageData mcDat = new GageData();
    /**
     * Set only by the constructors; 0 routes commands through mcBle1, any other value through UDP.
     */
    int miComNo = 0;                //0:Bluetooth 1:Wifi
    BluetoothBle1 mcBle1 = null;
    Wifi1   mcWifi = null;
    String  mstrTgtIp = "";
    String  mstrMyIp = "";
    int     miCmdPortS = 10000;     //コントローラー送 10000
    int     miCmdPortR = 10001;     //コントローラー受 10001
    int     miDatPortR = 10002;     //データ受 10002
    /**
     * Holds copies of the three port values {10000, 10001, 10002} taken at construction, so later
     * changes to the int fields do not reach this array.
     */
    int[]   mUdpPort = {miCmdPortS,miCmdPortR,miDatPortR};
    private String mRcvCmd;
    private byte[] mSndCmd;
    /**
     * mBufCmd receives command replies and mBufDat receives data packets, so the command path and
     * the data thread each fill their own buffer.
     */
    private byte[] mBufCmd = new byte[2048];
    private byte[] mBufDat = new byte[2048];
    /**
     * work_ct tracks the expected third data field; when a packet disagrees, it resyncs to that
     * value and mErrCt counts the jump.
     */
    int      work_ct = 0;
    int      mErrCt = 0;
    /**
     * Subtracted in the dBackGauge sum: gauge length 1067 and dKikan 3.5 give 1067 + 3.5 - 20 =
     * 1050.5.
     */
    final int BG_VALUE = 20;        //背面←→基準距離
    /**
     * Checked at the top of each data-thread pass; FinishCom clears it, so the thread stops after
     * its current receive of up to 1000 ms.
     */
    boolean mLoopDat = true;
    String  mWifiId;
    /// コマンド
    static final String CMD_W_INI  = "INI";
    static final String CMD_W_SERIAL_NO = "SNO";
    static final String CMD_W_GAUGE_LENGTH  = "WGL";
    static final String CMD_W_CROSS_SLOPE       = "WXC";
    static final String CMD_W_GAUGE_ZERO   = "WGZ";
    static final String CMD_W_CROSS_ZERO   = "WXZ";
    static final String CMD_W_GAUGE_0   = "WG0";
    static final String CMD_W_CROSS_0   = "WX0";
    static final String CMD_W_GAUGE_1   = "WG1";
    static final String CMD_W_CROSS_1   = "WX1";
    static final String CMD_W_CROSS_CALC   = "WXF";
    static final String CMD_W_DECIMAL           = "WDD";
    static final String CMD_R_VER                 = "VER";
    static final String CMD_R_SERIAL_NO       = "SNR";
    static final String CMD_R_GAUGE_LENGTH   = "RGL";
    static final String CMD_R_CROSS_SLOPE     = "RXC";
    static final String CMD_R_GAUGE_ZERO  = "RGZ";
    static final String CMD_R_CROSS_ZERO  = "RXZ";
    static final String CMD_R_GAUGE_0     = "RG0";
    static final String CMD_R_CROSS_0     = "RX0";
    static final String CMD_R_GAUGE_1     = "RG1";
    static final String CMD_R_CROSS_1     = "RX1";
    static final String CMD_R_CROSS_CALC   = "RXF";
    static final String CMD_R_DECIMAL             = "RDD";

    int     mTimeOut = 0;
    /**
     * StartThreadCmd clears one entry per command, so a batch may hold at most four commands.
     */
    String[] mStrRet = new String[4];
    MyGlobalClass mcMyGlobal1;
    /// 補正用
    final int MAX_BUF = 40;
    /**
     * Ring buffer of interpolated cross values; mCountCross is the next slot to write and wraps
     * from 39 back to 0.
     */
    private double [] bufCrossLevelCorrect = new double[MAX_BUF];

    private int mCountCross = 0;
    /**
     * -1 means no sample has been stored yet; CalcTwist4 then seeds the whole buffer.
     */
    int mPreKiro = -1;
    double mPreCross = 0.0;

    MainActivity mMainAct1;
    MyGlobalClass.InCfgSmartGauge cInCfg;

    /**
     * The context must be a MainActivity. The own address is read before the sockets are made, so
     * mstrTgtIp is set before any command goes out. A Bluetooth object is also created, and the
     * data thread starts at once.
     */
    ClassCom(Context context, int  comType){//Wifi
        mMainAct1 = (MainActivity) context;
        cInCfg = mMainAct1.cInCfg;
        
		miComNo = 1;	 //Wifi
		CheckWifiInfo(mMainAct1);
        mcWifi = new Wifi1(0,3,mUdpPort);
        mcBle1 = new BluetoothBle1(mMainAct1);
        mcBle1.SetDataClass(this);
        StartUdpThreadDat();
   }
    
    /**
     * No Wifi1 is created here, so mcWifi stays null, and sends or receives on any port other than
     * 0 return false or -1.
     */
    ClassCom(Context context){//Bluetooth
        mMainAct1 = (MainActivity) context;
        cInCfg = mMainAct1.cInCfg;
    
        miComNo = 0;
        mcBle1 = new BluetoothBle1(mMainAct1);
        mcBle1.SetDataClass(this);
    }
    
    public BluetoothBle1 getBleClass(){
        return mcBle1;
    }
    
    /**
     * In Wi-Fi mode only sockets 0 and 1 are closed here; the data thread closes socket 2 itself
     * once it sees mLoopDat cleared.
     */
    public void FinishCom() {
		if (miComNo == 0) {
			mcBle1.disconnectBle(1,null);
		} else {
            mLoopDat = false;
            mcWifi.UdpClose(0);
            mcWifi.UdpClose(1);
		}
	}

    public void StartCom(int comTypeWhich){//Wifi

    }

    /**
     * The Bluetooth path writes at once. The Wi-Fi path sends on a new thread that waits up to 200
     * ms for a reply, and nothing comes back to the caller.
     */
    public void SendCmd(String strCmd,String strPrm){
        if (miComNo == 0) {
            mcBle1.WriteGauge(0,strCmd,strPrm);
        } else {
            String[] s1 = {strCmd};
            String[] s2 = {strPrm};
	        StartThreadCmd(s1,s2);
		}
    }
	
    //***************************************************************
//受信//****************************************************************//
	private int DataReceive(int mode,int  iPort,byte[] buf,int iMilliSec){
        int ret = 0;
        if ( iPort == 0 ){
            if ( mcBle1 == null) {
                return -1;
            }
            if (!mcDat.bConnect){
                return -2;
            }
        } else {
            if ( mcWifi == null ) {
                return -1;
            }
            if (iMilliSec == 0){
                return 0;
            }
            return mcWifi.UdpRcv(mode, iPort, buf, iMilliSec);
        }
        return ret;
    }

//送信
    boolean DataSend(int port,byte[] buff,int mode){
        boolean ret = true;
        if ( port == 0 ){
            if ( mcBle1 == null) {
                return false;
            }
            ret = mcBle1.Write(buff);
        } else {
            if ( mcWifi == null ) {
                return false;
            }
            ret = mcWifi.UdpSend(0,mstrTgtIp,port,buff);
        }
        return ret;
    }
    //送信＆レシーブ
    public synchronized int SendCmdWaitReturn(int port,String strCmd,String strVal,int iTimeOut){
        int iLen = 0;
        String strWork;
        byte[] buf;
        if ( "".equals(strCmd) ){
            return -1;
        }
        // Cleared first so that mStrReadCmd holds only a reply to this command.
        mcDat.mStrReadCmd = "";
        if ( strVal == null || strVal.equals("") ){
            strWork = strCmd;
        } else {
            // For example, "WGL" with "1067" is sent as the bytes of "WGL,1067".
            strWork = strCmd + "," + strVal;
        }
        buf = strWork.getBytes();
        if ( DataSend(port,buf,0) == false ){
            //送信エラー
            return -2;
        }
        if ( iTimeOut < 0 ){
            return 0;
        }
        // The reply is always read from the controller-receive port, whatever port the command
        // went to.
        iLen = ReadDataAndAnalyze(miCmdPortR,iTimeOut);
        return iLen;
    }

    /**
     * It stores the raw reply, then sets config fields by the reply's first field; for example,
     * "RGL,1067" sets iGaugeLength to 1067. A non-numeric value makes parseInt throw out of this
     * method.
     */
    public int ReadDataAndAnalyze(int port,int iTimeOut){
        int len = 0;
        String strWork;
        String[] sAry;
        len = DataReceive(1,port,mBufCmd,iTimeOut);
        if ( len <= 0 ){
            return len;
        }
        strWork = new String(mBufCmd,0,len);
        mcDat.mStrReadCmd = strWork;
        // Replies of four characters or fewer, such as "RGL,", are stored but not parsed.
        if ( strWork.length() > 4 ) {
            sAry = strWork.split(",", -1);
            if (sAry[0].equals(CMD_R_GAUGE_LENGTH)) {
                cInCfg.iGaugeLength = Integer.parseInt(sAry[1]);
            } else if (sAry[0].equals(CMD_R_CROSS_SLOPE)) {
                cInCfg.iCrossSlope = Integer.parseInt(sAry[1]);
            } else {
                if (sAry[0].equals(CMD_W_SERIAL_NO)) {

                } else if (sAry[0].equals(CMD_W_CROSS_ZERO) || sAry[0].equals(CMD_R_CROSS_ZERO)) {

                } else if (sAry[0].equals(CMD_R_DECIMAL)) {
                    // A reply of "0" selects 2, "1" selects 1, and any other value selects 0.
                    if (sAry[1].equals("0")) {
                        cInCfg.iDecimalSpin = 2;
                    } else if (sAry[1].equals("1")) {
                        cInCfg.iDecimalSpin = 1;
                    } else {
                        cInCfg.iDecimalSpin = 0;
                    }
                }
            }
        }
        return len;

    }
    
    /**
     * Runs until mLoopDat is cleared, polling the data port with a 1000 ms timeout.
     */
    void StartUdpThreadDat(){   //スマートゲージ用
         new Thread(new Runnable() {
            public void run() {
                int iLen;
                String strData;
                String[] sDat;
                String[] sSet = {CMD_R_VER, CMD_R_GAUGE_LENGTH, CMD_R_CROSS_SLOPE, CMD_R_DECIMAL};
                String[] sAry = {"", "", "", ""};
                int     iErrCt = 0;
                while(true){
                    try {
                        if(!mLoopDat)break;
                        //待ち受け
                        iLen = DataReceive(2, miDatPortR, mBufDat, 1000);
                        if (iLen > 0) {
                            strData = new String(mBufDat, 0, iLen);
                            sDat = strData.split(",", -1);
                            // Field 0 is skipped; fields 1 to 3 are read, and packets with fewer
                            // than four fields leave the values unchanged.
                            if (sDat.length >= 4) {
                                mcDat.dBatt = Double.parseDouble(sDat[1]);
                                mcDat.dKikan = Double.parseDouble(sDat[2]);
                                mcDat.dSuijyun = Double.parseDouble(sDat[3]);
                                mcDat.dSuijyunDisp = mcDat.dSuijyun;
                                mcDat.dBackGauge = cInCfg.iGaugeLength + mcDat.dKikan - BG_VALUE;
                                mcDat.miStsKikan = 1;
                                mcDat.miStsSuijyun = 1;
                                work_ct++;
                                // Each packet should carry the next count in dSuijyun; for
                                // example, expecting 8 but reading 12 sets work_ct to 12 and adds
                                // one to mErrCt.
                                if (mcDat.dSuijyun != work_ct) {
                                    work_ct = (int) mcDat.dSuijyun;
                                    mErrCt++;
                                }
                            }
                            // On the first packet after a disconnect, it refreshes the addresses
                            // and sends VER, RGL, RXC and RDD, each with an empty parameter.
                            if ( mcDat.bConnect == false ){
                                mcDat.bConnect = true;
                                CheckWifiInfo(mMainAct1);
                                StartThreadCmd(sSet,sAry);
                            }
                            iErrCt = 0;
                        } else {
                            // 受信なしが続いたら切断扱いにしてカウンタを戻す
                            if (iErrCt <= 4) {
                                iErrCt++;
                            } else {
                                mcDat.bConnect = false;
                                iErrCt = 0;
                            }
                        }

                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mcWifi.UdpClose(2);
            }
        }).start();
    }

    /**
     * One thread per batch sends the commands in order, each waiting up to 200 ms for its reply.
     * fstrPrm must be at least as long as fstrCmd.
     */
    public void StartThreadCmd(String[] fstrCmd,String[] fstrPrm){
        new Thread(new Runnable() {
            public void run() {
                for ( int i = 0;i<fstrCmd.length;i++) {
                    mStrRet[i] = "";
                    SendCmdWaitReturn(miCmdPortS,fstrCmd[i],fstrPrm[i],200);
                }
            }
        }).start();
    }

    /**
     * Reads the SSID and IPv4 address of the current Wi-Fi connection; it always returns 1.
     */
    int CheckWifiInfo(Context context){
        int iIp = 0;
		WifiManager wm = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		mWifiId = info.getSSID();
		iIp = info.getIpAddress();
        SetWifiIpAddress(iIp);
        return 1;
    }

    void SetWifiIpAddress(int iIpAdrs){
        int ip0 = ((iIpAdrs>> 0) & 0x00ff);
        int ip1 = ((iIpAdrs>> 8) & 0x00ff);
        int ip2 = ((iIpAdrs>> 16) & 0x00ff);
        int ip3 = ((iIpAdrs>> 24) & 0x00ff);
        mstrMyIp = String.valueOf(ip0) + "." +
                String.valueOf(ip1) + "." +
                String.valueOf(ip2) + "." +
                String.valueOf(ip3);
        mstrTgtIp = String.valueOf(ip0) + "." +
                String.valueOf(ip1) + "." +
                String.valueOf(ip2) + ".1";
    }
    
    /**
     * Shared by the data thread, the command replies and any readers of mcDat; dBatt reads -10.0
     * until the first data packet arrives.
     */
    public class GageData {
        double  dBackGauge = 0.0;
        double  dKikan = 0.0;
        double  dSuijyun = 0.0;
        double  dSuijyunDisp = 0.0;
        double  dBatt = -10.0;
        double  dTwist = 0.0;
        int     mTwistMode = 0;
        boolean bConnect = false;
        int miStsKikan = 0;
        int miStsSuijyun = 0;
        String  mStrReadCmd = "";
        String  mStrWriteCmd = "";
    }

    /*
    デジタル クロス レベル  Σ
     */
    public void SaveCrossBuff4(int iKirokuNo,double dCross) {
        CalcTwist4(iKirokuNo,mcDat.mTwistMode,dCross, true);    //解析と格納
    }

    /**
     * A distance gap of n between records writes 4n points that step from the previous value to
     * dTgt; for example, 2.0 to 4.0 with gap 1 writes 2.5, 3.0, 3.5 and 4.0. A zero gap only
     * updates mPreCross and leaves dTwist unchanged.
     */
    private void CalcTwist4(int iKirokuNo,int iTwistMode,double dTgt, boolean bExe) {
        double  w_dbl2;
        double  w_dp;
        double  w_dq;
        double  w_d0;
        double  w_d1;

        int iKp;
        int iKq;
        int i,j;
        if ( mPreKiro < 0 ) {
            // Seeding every slot with the first value keeps early twist results at 0 instead of
            // comparing against empty slots.
            Arrays.fill(bufCrossLevelCorrect, dTgt);
            mCountCross++;
            mPreKiro = iKirokuNo;
            mPreCross = dTgt;
            return;
        }
        iKp = Math.abs(iKirokuNo - mPreKiro);      //増分
        i = 4;
        iKq = i * iKp;
        if ( iKq == 0 ) {
            mPreCross = dTgt;
            return;
        }
        //左
        for ( j=1; j<=iKq; j++ ) {
            // The weight on the new value is j/(4·gap). For a gap of 1 this gives 1/4, 2/4,
            // 3/4, 4/4, so the points step from the previous value to dTgt.
            w_dbl2 = i * iKp;
            w_dq = j/w_dbl2;
            w_dp = 1.0 - w_dq;
            double dValL = mPreCross * w_dp + dTgt * w_dq;
            //リングバッファ格納
            bufCrossLevelCorrect[mCountCross] = dValL;
            mCountCross++;
            if (mCountCross >= MAX_BUF) {
                mCountCross = 0;
            }
        }
        mPreCross = dTgt;
        mPreKiro = iKirokuNo;
        // Modes 0 to 3 set the span to 4, 5, 6 or 10; any other mode stores the points but leaves
        // dTwist unchanged.
        if (iTwistMode == 0) {
            i = 4;
        } else if (iTwistMode == 1) {
            i = 5;
        } else if ( iTwistMode == 2) {
            i = 6;
        } else if ( iTwistMode == 3) {
            i = 10;
        } else {
            return;
        }
        //捻れ計算
        int kpLast = mCountCross-1;
        int kp = kpLast - i - i;
        if ( kpLast < 0 ){
            kpLast = kpLast + bufCrossLevelCorrect.length;
        }
        if ( kp < 0 ){
            kp = kp + bufCrossLevelCorrect.length;
        }
        w_d0 = bufCrossLevelCorrect[kp];
        w_d1 = bufCrossLevelCorrect[kpLast];
        mcDat.dTwist = w_d0 - w_d1;
    }

}
