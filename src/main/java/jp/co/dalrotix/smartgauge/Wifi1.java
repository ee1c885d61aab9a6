/*
 * Wraps one TCP socket and a set of UDP sockets addressed by slot index. Each slot has a success
 * flag. UDP send and receive create a slot's socket on demand when it is null. A failed receive
 * closes and clears the slot, so the next receive rebinds it. For TCP, InitTcp must run before
 * TcpConnect, and TcpSend can then write once. UdpRcv1 and SampleSendData each use a throwaway
 * socket of their own.
 */
package jp.co.dalrotix.smartgauge;

import android.os.AsyncTask;
import android.widget.EditText;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class Wifi1 {
	Socket mTcpSocket;
	/**
	 * A null entry means the slot has no socket yet. UdpSend then creates it on a free local port,
	 * and UdpRcv binds it to the port it is given.
	 */
	DatagramSocket mUdpSocket[];
	int mNroUdpSocket;
	/**
	 * Set true after a successful send or a non-empty receive, and false after UdpClose. The array
	 * always has three entries, whatever slot count the constructor received.
	 */
	boolean mbOkUdpSocket[];
	
	/**
	 * Must be set before SampleSendData runs, because its background task reads this field's text.
	 */
	EditText et;
	
	Wifi1(){
		mTcpSocket = null;
		mNroUdpSocket = 0;
		mbOkUdpSocket = new boolean[3];
		mbOkUdpSocket[0] = false;
		mbOkUdpSocket[1] = false;
		mbOkUdpSocket[2] = false;
	}
	
	/**
	 * Only tcpUdp 0 allocates the UDP slot array. portUdp needs at least nro entries, with slot i
	 * bound to portUdp[i].
	 */
	Wifi1(int tcpUdp, int nro, int[] portUdp){
		mTcpSocket = null;
		mNroUdpSocket = 0;
		mbOkUdpSocket = new boolean[3];
		mbOkUdpSocket[0] = false;
		mbOkUdpSocket[1] = false;
		mbOkUdpSocket[2] = false;
		
		//tcpUdp 0:UDP
		if(tcpUdp==0){
			mNroUdpSocket = nro;
			int i;
			mUdpSocket = new DatagramSocket[nro];
			for(i=0; i<nro; i++) InitUdp(i, portUdp[i]);
		}
	}
    /*
     * TCPソケットを作成する
     */
	public void InitTcp(){
		mTcpSocket = new Socket();
	}
    /*
     * TCP接続を行う
     */
	public int TcpConnect(String host, int port){
		// Returns -1 both when InitTcp has not been called and when the connection fails.
		if(mTcpSocket==null) return -1;
	    InetSocketAddress addr = new InetSocketAddress(host, port);
	    try{
	    	mTcpSocket.connect(addr);
	    	return  1;
	    }
		catch(IOException e){
	    	e.printStackTrace();
	    	return -1;
		}
	}
	/*
	 ** TCP送信する
	 */
	public int TcpSend(byte[] data){
		try{
			OutputStream out = mTcpSocket.getOutputStream();
			out.write(data);
			// Closing the stream also closes the socket, so a second TcpSend on the same socket
			// fails; the result is 0 when the write succeeded and -1 when it failed.
			out.close();
		}
		catch(IOException e){
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
	/*
	 ** UDPソケットを開く
	 */
	public void InitUdp(int nroUdp, int portUdp){
		try{
			// If binding fails, the slot stays null and is created later on demand.
			mUdpSocket[nroUdp] = new DatagramSocket(portUdp);
		}
		catch (SocketException e){
			e.printStackTrace();
		}
	}
	/*
	 ** UDPソケットを閉じる
	 */
	public void UdpClose(int nroUdp){
		if(mUdpSocket[nroUdp] != null){
			mUdpSocket[nroUdp].close(); //ソケットを閉じる
			mbOkUdpSocket[nroUdp] = false;
		}
	}
	/*
	 ** データを送信
	 */
	public boolean UdpSend(int nroUdp, String host, int port, byte[] data){
		try {
			if(mUdpSocket[nroUdp]==null) mUdpSocket[nroUdp] = new DatagramSocket(); //ソケットを作成
			
			InetAddress inetAddress;
			try {
				inetAddress = InetAddress.getByName(host); //ホスト名からInetAddressを作る
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return false;
			}
			
	    	DatagramPacket dp = new DatagramPacket(data, data.length, inetAddress, port);
	    	mUdpSocket[nroUdp].send(dp); //送信

	    	mbOkUdpSocket[nroUdp] = true;
	    	return true;
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
		return false;
	}
	/*
	 ** データを受信
	 */
	public int UdpRcv1(int portUdp, byte[] rcv, int ts){
		DatagramSocket ds = null;
		try {
			ds = new DatagramSocket(portUdp); //ソケットを作成

			// A negative ts keeps the default blocking receive. For example, ts 100 gives a 150 ms
			// timeout.
			if(ts>=0) ds.setSoTimeout(ts+50); //タイムアウト時間[msec]を指定

		    DatagramPacket dp = new DatagramPacket(rcv, rcv.length); //パケットを作成
		    ds.receive(dp); //受信
			ds.close(); //ソケットを閉じる

			// -2 means only that an empty datagram arrived. Timeouts and other I/O errors return
			// -3 instead.
			if(dp.getLength() > 0) return dp.getLength();
			return -2; //データを取得できなかった
		} catch (IOException e) { //タイムアウト時はjava.net.SocketTimeoutExceptionが出る。
			e.printStackTrace();
			if(ds != null) ds.close(); //ソケットを閉じる
			return -3;
		}
	}
	/*
	 ** データを受信
	 */
	public int UdpRcv(int nroUdp, int nroPort, byte[] rcv, int ts){
		try {
			// nroPort applies only when the slot is empty. A slot that already has a socket keeps
			// its bound port.
			if(mUdpSocket[nroUdp]==null) mUdpSocket[nroUdp] = new DatagramSocket(nroPort); //ソケットを作成
			if(ts>=0) mUdpSocket[nroUdp].setSoTimeout(ts+50); //タイムアウト時間[msec]を指定

		    DatagramPacket dp = new DatagramPacket(rcv, rcv.length); //パケットを作成
		    mUdpSocket[nroUdp].receive(dp); //受信

			if(dp.getLength() > 0){
				mbOkUdpSocket[nroUdp] = true;
				return dp.getLength();
			}
			return -2; //データを取得できなかった
		} catch (IOException e) { //タイムアウト時はjava.net.SocketTimeoutExceptionが出る。
			e.printStackTrace();
			// Clearing the slot makes the next call rebind to nroPort, so a timeout recovers on
			// the next call. The slot's flag is left unchanged here.
			if(mUdpSocket[nroUdp] != null) mUdpSocket[nroUdp].close(); //ソケットを閉じる
			mUdpSocket[nroUdp] = null;
			return -3;
		}
	}

    public void SampleUdp(){
    }

    public void StartWifiAsyncTask(){
    }

	
    /*
     * 非同期型タスクのサンプルです*/
    public void SampleSendData(){
        InetSocketAddress addr = new InetSocketAddress("192.168.137.1", 5000);
        // The connect and write run in doInBackground, off the main thread, where Android rejects
        // network I/O.
        new AsyncTask<InetSocketAddress, Void, Void>() {
            @Override
            protected Void doInBackground(InetSocketAddress... params) {
                try (Socket socket = new Socket()){
                    socket.connect(params[0]);
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

                    writer.write(et.getText().toString());
                    // Closing the writer flushes the text before try-with-resources closes the
                    // socket.
                    writer.close();
                } catch (SocketException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(addr);
    }

	/**
	 * Does nothing. Slots are closed one at a time with UdpClose(int).
	 */
	public void UdpClose() {
	}
}
