package com.drarania.smartgatewayusb.socket;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class UDPServer implements Runnable {

	private static int RECEIVE_PORT = 8981;

	private static String BROADCAST_IP = "224.0.0.1";// 或255.255.255.255

	private volatile boolean mScan = false;

	private Thread mThread = null;

	/**
	 * receive cuts any datagram longer than 256 bytes down to this size.
	 */
	private byte[] mBuffer = new byte[256];

	private DatagramPacket mDatagram = null;

	private MulticastSocket mMultiSocket;

	private InetAddress mAddress;

	private Context mContext = null;

	private String receiveStr = "";
	private final int TOAST_MSG_RECEIVE = 1;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case TOAST_MSG_RECEIVE:
				break;
			}
		}
	};

	public UDPServer(Context context) throws IOException {
		this.mContext = context;
		this.mAddress = InetAddress.getByName(BROADCAST_IP);
		mMultiSocket = new MulticastSocket(RECEIVE_PORT);// 绑定监听
		mMultiSocket.joinGroup(mAddress);
		mThread = new Thread(this);
	}

	/**
	 * 开启UDP服务器接受客户端发送数据
	 */
	public void startReceive() {
		mScan = true;
		mThread.start();
	}

	/**
	 * 关闭服务
	 */
	public void stopReceive() {
		mScan = false;
		// 关闭socket，退出组播组，阻塞中的receive随之结束
		mMultiSocket.close();
	}

	@Override
	public void run() {
		Log.d("UDP", "run");
		scan_recv();
	}

	/**
	 * 接受数据
	 */
	public void scan_recv() {
		while (mScan) {
			try {
				mDatagram = new DatagramPacket(mBuffer, mBuffer.length);
				mMultiSocket.receive(mDatagram);
				// Only the received length is decoded, using the platform default charset, so
				// leftover bytes from an earlier, longer datagram are ignored.
				receiveStr = new String(mDatagram.getData(), 0, mDatagram.getLength());
				Log.i("UDP", "data == " + receiveStr.trim());
				mHandler.sendEmptyMessage(TOAST_MSG_RECEIVE);
			} catch (IOException e) {
				e.printStackTrace();
				mScan = false;
				mMultiSocket.close();
			}
			try {
				// After each attempt the loop sleeps 5 s, so at most one datagram is read per 5 s;
				// the rest wait in the socket's receive buffer.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
