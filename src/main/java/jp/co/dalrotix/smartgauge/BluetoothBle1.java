/*
 * Manages a single Bluetooth LE link to a gauge device on behalf of MainActivity. It checks
 * adapter support and enabled state, finds a bonded device by name, and opens a GATT connection
 * whose callback drives every later step. After service discovery, the callback enables
 * notifications on four characteristics one at a time, with each descriptor-write completion
 * starting the next, and then runs a startup command sequence. Incoming notifications are parsed
 * as decimal text into the shared gauge data object and the configuration object taken from
 * MainActivity. SetDataClass and InitBluetooth must run before ConnectBluetooth, because the
 * callback writes into mcDat1 and the connection uses the adapter stored during initialisation.
 */
package jp.co.dalrotix.smartgauge;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothBle1 {
	/**
	 * These strings are compared with UUID.toString() output, which is lowercase hex, so they must
	 * stay lowercase for the equals checks in the callback to match.
	 */
	static private final String UUID_SERVICE_SMART_GAUGE = "3d1dcbe3-bb42-4f45-a365-22664c2a509d";	//サービス
	static private final String UUID_CHAR_COMMAND = "2ad2b144-2383-4eb2-8780-32472d654909";			//コマンド  REED時はnotificationする
	static private final String UUID_CHAR_KIKAN = "b7e6d0a5-5109-4321-88b6-34a462789cc4";			//軌間 Notification
	static private final String UUID_CHAR_SUIJYUN = "86be6eb0-dce4-4b9e-99f9-14a2169c9d6a";			//水準 Notification
	static private final String UUID_CHAR_BATT = "68742e25-3321-4ab7-92a6-4b81ede95790";			//電池電圧 Notification
	static private final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";	//notificationに使用
	/**
	 * The standard Client Characteristic Configuration descriptor; writing
	 * ENABLE_NOTIFICATION_VALUE to it makes the peripheral start sending notifications for that
	 * characteristic.
	 */
	static private final String UUID_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";	//notificationに使用

	/**
	 * Subtracted when deriving dBackGauge: with iGaugeLength 1067 and a notified value of 5.0, the
	 * back gauge is 1067 + 5.0 - 20 = 1052.0.
	 */
	final int BG_VALUE = 20;		//初期値20mm閉める

	Context mContext;

	BluetoothManager mBluetoothManager = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothGatt mBluetoothGatt = null;
	private BluetoothGattService mBluetoothGattService;
	int dbg;
	private String mStrNotiKikan = "";		//軌間
	private String mStrNotiSui = "";		//水準
	private String mStrNotiBatt = "";		//電池電圧
	public BluetoothDevice mBluetoothDevice = null;
	public boolean bOnBlue = false;
	private boolean bValidBlue = false;		//Bluetooth可能
	/**
	 * Becomes 1 when discovery finds the gauge service, and that value gates the start of the
	 * notification setup chain.
	 */
	private int mService = -1;
	/**
	 * Set true by disconnectBle before disconnecting, so the STATE_DISCONNECTED callback closes
	 * the handle instead of reconnecting; a new successful connection clears it.
	 */
	private boolean mbFin=false;			//終了時
	private int iBleStatus = 10;			//BLE作業実行中
	/**
	 * Startup step: 0 waits for the RXC reply, 1 means RGL is being sent, 2 means RDD is being
	 * sent, and 3 ends the startup loop in StartBleCmdProc.
	 */
	public int miStartSeqNo = 0;

	ClassCom.GageData mcDat1;

	MyGlobalClass.InCfgSmartGauge cInCfg;
	private MainActivity mMainAct;

	/**
	 * The context is cast to MainActivity, so any other Context type throws ClassCastException
	 * here.
	 */
	public BluetoothBle1(Context ctx) {
		mContext = ctx;
		mMainAct = (MainActivity) ctx;
		cInCfg = mMainAct.cInCfg;
	}

	/**
	 * Must be called before connecting, because every GATT callback and every write reads or
	 * writes mcDat1.
	 */
	public void SetDataClass(ClassCom cCom){ mcDat1 = cCom.mcDat;	}

	/*
	 * ============================================================================================================================
	 * Function: InitBluetooth()
	 * Description: Bluetoothクラス初期化. Activityから実行.
	 * ============================================================================================================================
	 */
	public boolean InitBluetooth(Activity act, int REQUEST_ENABLE_BT) {

		// Bluetoothのサポート確認
		if(!isValidBluetooth()) {
			// When no adapter exists, the method only shows an informational dialog and returns
			// false, leaving bValidBlue and bOnBlue false.
			String strMessage = mContext.getString(R.string.bluetooth_is_not_supported);
			String strTitle = "Bluetooth Error";
			String strPositiveBtn = "OK";

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(strMessage)
					.setTitle(strTitle)
					.setPositiveButton(strPositiveBtn, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			builder.show();

			return false;
		}

		bValidBlue = true;

		// Bluetoothの機能確認(オフ時)
		if(!isEnableBluetooth()) {
            // When Bluetooth is off, the method asks the system to enable it; the result arrives
            // in the activity's onActivityResult under REQUEST_ENABLE_BT, and false is returned so
            // the caller knows the link is not ready yet.
            requestBluetoothFeature(act, REQUEST_ENABLE_BT);
			return false;
		}

		bOnBlue = true;
		return true;
	}

	/*
	 * ============================================================================================================================
	 * Function: isValidBluetooth()
	 * Description: Bluetooth サポート確認
	 * ============================================================================================================================
	 */
	boolean isValidBluetooth() {
		// Besides answering the question, this stores the adapter that isEnableBluetooth and
		// ConnectBluetooth depend on, so it must run before either of them.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Bluetoothのサポート確認
		if (mBluetoothAdapter == null) {
			return false;
		} else {
			return true;
		}
	}

	/*
	 * ============================================================================================================================
	 * Function: isValidBLE()
	 * Description: Bluetooth LE サポート確認
	 * ============================================================================================================================
	 */
	boolean isValidBLE() {
		// BLE のサポート確認

		if(!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return false;
		} else {
			return true;
		}
	}

	/*
	 * ============================================================================================================================
	 * Function: isEnableBluetooth()
	 * Description: Bluetooth 動作可能判定
	 * ============================================================================================================================
	 */
	boolean isEnableBluetooth() {
		// Returns false when isValidBluetooth has not run yet or found no adapter.
		if(mBluetoothAdapter == null) return false;
		// Bluetoothの機能確認(オフ時)
		if(!mBluetoothAdapter.isEnabled()) {
			return false;
		}
		
		return true;
	}

	/*
	 * ============================================================================================================================
	 * Function: requestBluetoothFeature(Activity act, int REQUEST_ENABLE_BT)
	 * Description: Bluetooth リクエスト ダイアログ
	 * ============================================================================================================================
	 */
    private void requestBluetoothFeature(Activity act, int REQUEST_ENABLE_BT) {
        if(isEnableBluetooth()) return;

		Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		act.startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);
    }

	/*
	 * ============================================================================================================================
	 * Function: IntentSelectBluetoothDevice(Activity act, int id)
	 * Description: Bluetoothデバイス選択画面(Activity)起動. Mainから呼び出し.
	 * ============================================================================================================================
	 */
	public void IntentSelectBluetoothDevice(Activity act, int id) {
		// Does nothing unless the adapter exists and is enabled.
		if(!isEnableBluetooth()) return;

		// リストから選択するActivityへ
		Intent listbluedevice = new Intent(act, ActivityBlueDeviceList.class);

		// The list activity receives either the name of the currently chosen device or a
		// placeholder string.
		if (mBluetoothDevice!=null) {
			listbluedevice.putExtra(ActivityBlueDeviceList.EXTRAS_CURRENT_DEVICE, mBluetoothDevice.getName());
		} else {
			listbluedevice.putExtra(ActivityBlueDeviceList.EXTRAS_CURRENT_DEVICE, act.getString(R.string.NoBluetoothDevice));
		}
		act.startActivityForResult(listbluedevice, id);				//MainからActivityBlueDeviceListへ (戻り値あり)
	}

	//*******************************************************************************************************************
	// BLE
	//*******************************************************************************************************************

	boolean ConnectBluetooth(String devName) {
		if(devName.equals("")) return false;

		mBluetoothDevice = null;
		// Only bonded devices are searched, matched by exact name, and the first match wins.
		Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();      //bondedなBluetoothデバイスを取り出す
		for(BluetoothDevice device : devices) {
			if(devName.equals(device.getName())) {
				mBluetoothDevice = device;
				break;
			}
		}
		if(mBluetoothDevice == null) return false;

		mBluetoothGattService = null;
		// Passing autoConnect false starts a direct connection attempt. True is returned once the
		// request is issued, not when the link is up; the outcome arrives in
		// onConnectionStateChange.
		mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattcallback);

		return true;
	}

	/*
	 * ここからBluetooth LE用
	 */
	//*******************************************************************************
	private BluetoothGattCallback mGattcallback = new BluetoothGattCallback() {
		// Records which characteristic had the last successful write: 0 for battery, 1 for gauge,
		// 2 for level, 3 for command.
		int _mWriteSts;
		// Holds the characteristic UUIDs of the gauge service in discovery order.
		UUID id[] = new UUID[5];
		// Position in the descriptor-write chain that onDescriptorWrite advances.
		private int mDescriptorCt = 0;

		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// On success, a connect starts service discovery, while a disconnect closes the handle
			// and reconnects unless disconnectBle set mbFin.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if(BluetoothGatt.STATE_CONNECTED == newState) {
					//接続に成功したときのイベント
					mcDat1.bConnect = true;
					mbFin = false;
					gatt.discoverServices();
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					//切断されたときのイベント
					mBluetoothGatt.close();
					mBluetoothGatt = null;
					mcDat1.bConnect = false;
					if(!mbFin) {
						mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattcallback);
					}
				}
			} else if(status == 22){				//手動で切断
				mBluetoothGatt.close();
				mBluetoothGatt = null;
				mcDat1.bConnect = false;
			} else {	//再接続		//自動で切断
				mBluetoothGatt.close();
				mBluetoothGatt = null;
				mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattcallback);
				mcDat1.bConnect = false;
			}
		};

		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {

				// Scans every discovered service for the gauge service and records its
				// characteristic UUIDs.
				List<BluetoothGattService> services = mBluetoothGatt.getServices();
				Iterator<?> it = services.iterator();
				while (it.hasNext() ) {
					BluetoothGattService service = (BluetoothGattService) it.next();
					if (service.getUuid().toString().equals(UUID_SERVICE_SMART_GAUGE)) {
						//サービスUUIDが見つかった
						mService = 1;
						List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
						int id_count = 0;
						Iterator<?> it2 = characteristics.iterator();
						while (it2.hasNext() ) {
							BluetoothGattCharacteristic chara = (BluetoothGattCharacteristic) it2.next();
							id[id_count] = chara.getUuid();
							id_count++;
						}
					}
				}

				// Only the first descriptor write is issued here. Android GATT allows one
				// outstanding operation at a time, so the remaining writes are chained from
				// onDescriptorWrite.
				if(mService==1) {
					mDescriptorCt = 0;
					//バックゲージ値通知のイベントをセット ********************
					SetCharacteristic(UUID.fromString(UUID_CHAR_COMMAND),0);   //通知設定→onDescriptorWriteイベント
				} else {
					// Without the gauge service, the link is marked as not connected, so
					// WriteCharacteristic refuses to send.
					mcDat1.bConnect = false;
				}
			}
			return;
		}

		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			//SetCharacteristic後コールバック
			if(mDescriptorCt==0){
				SetCharacteristic(UUID.fromString(UUID_CHAR_KIKAN),  0);  //notification:有りの
				mDescriptorCt++;
			} else if(mDescriptorCt==1){
				SetCharacteristic(UUID.fromString(UUID_CHAR_SUIJYUN),  0);  //notification:有りの
				mDescriptorCt++;
			} else if(mDescriptorCt==2){
				SetCharacteristic(UUID.fromString(UUID_CHAR_BATT),  0);  //notification:有りの
				mDescriptorCt++;
			} else if(mDescriptorCt==3){
				mDescriptorCt=0;
				miStartSeqNo = 0;
				StartBleCmdProc();					//SetCharacteristic一通り終わった後BLEコマンド処理開始
			}
		}


		// Dispatches by UUID, so a notification updates only the fields of the matching
		// characteristic.
		public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			//characteristic notification割り込み UUIDで各種データ取得
			if(characteristic.getUuid().toString().equals(UUID_CHAR_BATT)){
				mStrNotiBatt = characteristic.getStringValue(0);
				// Values arrive as decimal text; Double.parseDouble throws NumberFormatException
				// if the text is not numeric.
				mcDat1.dBatt = Double.parseDouble(mStrNotiBatt);
			}
			if(characteristic.getUuid().toString().equals(UUID_CHAR_KIKAN)){
				mStrNotiKikan = characteristic.getStringValue(0);
				mcDat1.dKikan = Double.parseDouble(mStrNotiKikan);
				// Uses the iGaugeLength that the RGL reply stored earlier, so back-gauge values
				// only become meaningful after the startup sequence.
				mcDat1.dBackGauge = cInCfg.iGaugeLength + Double.parseDouble(mStrNotiKikan) - BG_VALUE;
				mcDat1.miStsKikan = 1;
			}
			if(characteristic.getUuid().toString().equals(UUID_CHAR_SUIJYUN)){
				mStrNotiSui = characteristic.getStringValue(0);
				mcDat1.dSuijyun = Double.parseDouble(mStrNotiSui);
				// When iRailReferenceSpin is 1, the displayed level is the negated reading, so 3.5
				// is shown as -3.5.
				if (cInCfg.iRailReferenceSpin == 1) { mcDat1.dSuijyunDisp = mcDat1.dSuijyun * -1f; }  //ふりかえる->反転
				else mcDat1.dSuijyunDisp = mcDat1.dSuijyun;
				mcDat1.miStsSuijyun = 1;
			 }

			if(characteristic.getUuid().toString().equals(UUID_CHAR_COMMAND)){
				mcDat1.mStrReadCmd = characteristic.getStringValue(0);
				// Replies take the form "CMD,value". For "RGL,1067", the command is "RGL" and the
				// value is "1067", with the separator at index 3 skipped; the length must exceed
				// 4, so at least one value character is present.
				if(mcDat1.mStrReadCmd.length()>4) {
					String strCmd = mcDat1.mStrReadCmd.substring(0, 3); //コマンド
					String strValue = mcDat1.mStrReadCmd.substring(4);    //コマンドに対する内容
					// Each startup reply sets miStartSeqNo, which tells the polling loop in
					// StartBleCmdProc which command to send next.
					if (strCmd.equals("RGL")) {        //ゲージ長データ取得(起動時)
						cInCfg.iGaugeLength = Integer.parseInt(strValue);
						miStartSeqNo = 2;
					} else if (strCmd.equals("RXC")) {  //クロスカント:カント(起動時)
						cInCfg.iCrossSlope = Integer.parseInt(strValue);	//このあと静止時確認あり
						miStartSeqNo = 1;
					} else if (strCmd.equals("WXZ")) {  //クロスカントゼロ設定
					} else if (strCmd.equals("RXZ")) {  //クロスカントゼロ設定ありか
					} else if (strCmd.equals("SNO")) {  //S/N取得
					} else if (strCmd.equals("RDD")) {     //静止時確認取得(起動時2)
						// The RDD reply maps "0" to 2, "1" to 1 and anything else to 0, then sets
						// step 3 so the startup loop ends.
						if (strValue.equals("0")) cInCfg.iDecimalSpin = 2;
						else if (strValue.equals("1")) cInCfg.iDecimalSpin = 1;
						else cInCfg.iDecimalSpin = 0;
						miStartSeqNo = 3;
					}
				}
			}
			iBleStatus = 10;	//BLE作業実行中
		}

		// Read completions only cache the raw strings and do not update mcDat1.
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			//Read完了後
			if(characteristic.getUuid().toString().equals(UUID_CHAR_BATT)){
				mStrNotiBatt = characteristic.getStringValue(0);
			 }
			if(characteristic.getUuid().toString().equals(UUID_CHAR_KIKAN)){
				mStrNotiKikan = characteristic.getStringValue(0);
			 }
			if(characteristic.getUuid().toString().equals(UUID_CHAR_SUIJYUN)){
				mStrNotiSui = characteristic.getStringValue(0);
			 }
			if(characteristic.getUuid().toString().equals(UUID_CHAR_COMMAND)){
			}

		}

		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		//WriteCharacteristic()実行後 write Res
			//write Value obtain
			if (status != BluetoothGatt.GATT_SUCCESS) {
				return;
			}

			if(characteristic.getUuid().toString().equals(UUID_CHAR_BATT)){
				_mWriteSts = 0;
			 }
			if(characteristic.getUuid().toString().equals(UUID_CHAR_KIKAN)){
				_mWriteSts = 1;
			 }
			if(characteristic.getUuid().toString().equals(UUID_CHAR_SUIJYUN)){
				_mWriteSts = 2;
			 }
			if(characteristic.getUuid().toString().equals(UUID_CHAR_COMMAND)){
				_mWriteSts = 3;
			 }
		}

		};
	//*************************************
	public void StartBleCmdProc() {  //起動時
		//Threadを使って処理
		final Handler handler = new Handler(Looper.getMainLooper());
		// RXC is sent once here. The reply handler moves miStartSeqNo to 1, and the loop below
		// takes over from there.
		WriteGauge(0, "RXC", null);

		// The thread only posts the first runnable; all polling runs on the main looper every 100
		// ms. At step 1 or 2 the matching command is resent on each tick until its reply advances
		// the step, at step 0 it waits without sending, and at step 3 it stops reposting.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						if(miStartSeqNo != 0) {
							if (miStartSeqNo == 1) WriteGauge(0, "RGL", null);
							else if (miStartSeqNo == 2) WriteGauge(0, "RDD", null);
							else if (miStartSeqNo == 3) return;
						}
						handler.postDelayed(this, 100);
					}
				};
				handler.postDelayed(runnable, 10);
			}
		}).start();
	}


	/**
	 * Acts only when iOn is 0 and needs mBluetoothGatt to be open. If the service or
	 * characteristic is absent, no descriptor write is issued, so onDescriptorWrite does not fire
	 * and the setup chain stops at that point.
	 */
	public void SetCharacteristic(UUID id, int iOn) {
		mBluetoothGattService = mBluetoothGatt.getService(UUID.fromString(UUID_SERVICE_SMART_GAUGE));
		if(mBluetoothGattService == null) {
		} else {
			BluetoothGattCharacteristic chara =mBluetoothGattService.getCharacteristic(id);
			if(chara != null) {
				int prop = CheckCharacteristic(chara);	//プロパティ種類確認
				BluetoothGattDescriptor descriptor = chara.getDescriptor(UUID.fromString(UUID_DESCRIPTOR));
				if(iOn==0) {  //通知有りの場合
					mBluetoothGatt.setCharacteristicNotification(chara, true);
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					// Completion is reported through onDescriptorWrite, which issues the next
					// write in the chain.
					mBluetoothGatt.writeDescriptor(descriptor);			//onDescriptorWrite()コールバックがあるので、次のイベントセットが終わったら有効になる
				}
			}
		}
	}

	/**
	 * Returns the property bitmask and adds one to dbg for each of the read, notify and write
	 * flags that is present; for example, read plus notify adds 2.
	 */
	public int CheckCharacteristic(BluetoothGattCharacteristic chara) {
		int charaProp = chara.getProperties();
		if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) dbg++;	//0x2読み取り可能
		if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) dbg++;	//0x10読み取り確定
		if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) dbg++;	//0x08書込みあり
		return charaProp;
	}

	public boolean WriteCharacteristic(UUID idSvs, UUID idChara, String strValue) {
		// Refuses to send until a connection has succeeded and the gauge service was found.
		if(!mcDat1.bConnect) return false;
		if (mBluetoothGatt == null) return false;
		BluetoothGattCharacteristic chara = mBluetoothGatt.getService(idSvs).getCharacteristic(idChara);    //サービスのCharacteristic
		if (chara == null) return false;
		chara.setValue(strValue);
		// Returns true once the write is queued; its result is reported in onCharacteristicWrite.
		mBluetoothGatt.writeCharacteristic(chara);     //write処理 → WriteSTS コールバック

		return true;
	}

	public boolean WriteGauge(int err, String strCmd,  String strArg) {
		String strSend = "";
		// Clearing the last reply first means a stale response cannot be taken as the answer to
		// this command.
		mcDat1.mStrReadCmd = "";
		mcDat1.mStrWriteCmd = strCmd;
		// With a null or empty argument only the command is sent, so "RGL" stays "RGL"; with the
		// argument "5" it becomes "RGL,5".
		if(strArg == null || strArg.equals("")) strSend = strCmd;
		else  strSend = strCmd + "," + strArg;
		return WriteCharacteristic(UUID.fromString(UUID_SERVICE_SMART_GAUGE), UUID.fromString(UUID_CHAR_COMMAND), strSend);
	}

	/*
	 * Function disconnectBle()
	 */
	boolean disconnectBle(int iNo, BluetoothGattCharacteristic charNoti) {
		if(charNoti!=null && mBluetoothGatt != null)  mBluetoothGatt.setCharacteristicNotification(charNoti, false);		//切断
		if(mBluetoothGatt != null) {
			// Set before disconnect so the STATE_DISCONNECTED callback closes the handle without
			// reconnecting.
			mbFin = true;
			mBluetoothGatt.disconnect();			//Characteristicなどの解放
			try {
				// Blocks the calling thread for 100 ms after requesting the disconnect.
				Thread.sleep(100);
			} catch (InterruptedException e) { }

		}
		return true;
	}

	//cycle timer 送信
	private Timer mTimer0 = null;
	private Handler mHandler0 = null;
	public void StartCycleTimer0(final int MSEC) {
		// Returns at once if the timer already exists, so repeated calls never start a second
		// timer; the timer thread hands each tick to the main looper through mHandler0.
		if(mTimer0 != null) return;
		mTimer0 = new Timer();
		mHandler0 = new Handler(Looper.getMainLooper()); //Viewに変更用

		//TimerTask taskは処理内容
		mTimer0.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler0.post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		}, 400, 400);						// 0.4s後から0.4秒間隔で実行
	}

	//cycle timer 送信
	private Timer mTimer = null;
	private Handler mHandler = null;
	public void StartCycleTimer() {
		// Same single-start guard as StartCycleTimer0; ticks run on the main looper through
		// mHandler.
		if(mTimer != null) return;

		mTimer = new Timer();
		mHandler = new Handler(Looper.getMainLooper()); //runOnUiThreadのImpl版

		//TimerTask taskは処理内容
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		}, 1000, 100);						// 1s後から0.1秒間隔で実行
	}

	/*
	 * ここからBluetooth用
	 */
	boolean Write(byte[] b) {

				return true;
			}

}
