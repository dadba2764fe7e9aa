/*
 * Manages one Bluetooth RFCOMM link: connect() starts a TConnect thread that dials out, and
 * listen() starts a TListen thread that waits for a peer. Either one hands the connected socket to
 * mutual(), which starts TMutual to read framed packets and write bytes. Each of these three entry
 * points first calls stop(), which clears isRun, interrupts every worker thread, closes its socket,
 * forgets it and reports STATE_NONE, so the service tracks at most one worker at a time; a worker
 * that is no longer the tracked one leaves its loop and reports no failure. State changes and sent
 * or received packets go to the single OnListenState callback, on whichever thread causes them,
 * and write() sends only while the state is STATE_CONNECTED.
 */
package com.landavan.oais.bpmeter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

public class BtService {
	
	/**
	 * Connection states passed to onStateChange through setBtState.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_LISTEN_FAILED = 4;
	public static final int STATE_CONNECT_FAILED = 5;
	public static final int STATE_CONNECT_INTERRUPT = 6;
	/**
	 * Tags passed to onDataChange: DATA_READ for a parsed incoming packet, DATA_WRITE for bytes
	 * just sent.
	 */
	public static final int DATA_READ = 7;
	public static final int DATA_WRITE = 8;

	/**
	 * Shared loop flag read by the TListen and TMutual loops; stop() clears it and each entry
	 * method sets it again after its own stop().
	 */
	private boolean isRun = true;
	private int btState;

	private BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter(); 

	/**
	 * Volatile so worker threads see the references that stop() and TConnect.run() set to null.
	 */
	private volatile Thread connectThread;
	private volatile Thread listenThread;
	private volatile Thread mutualThread;

	public interface OnListenState {
		public void onStateChange(int state);
		public void onDataChange(int state, byte[] data);
	}

	private OnListenState listenState;

	public synchronized int getBtState() {
		return btState;
	}

	/**
	 * The callback runs while the service lock is held, on the thread that changed the state.
	 */
	public synchronized void setBtState(int btState) {
		this.btState = btState;
		if(listenState!=null){
			listenState.onStateChange(btState);
		}
	}

	public synchronized void setBtData(int tag,byte[] data){
		if(listenState!=null){
			listenState.onDataChange(tag,data);
		}
	}

	/**
	 * Does nothing; links are started through connect, listen or mutual.
	 */
	public synchronized void start(){}

	public synchronized void stop(){
		btAdapter.cancelDiscovery();
		isRun = false;

		// The fields are copied and cleared before any interrupt, so the service no longer refers
		// to threads that are being stopped.
		Thread tmp1,tmp2,tmp3;
		tmp1 = connectThread;
		tmp2 = listenThread;
		tmp3 = mutualThread;
		connectThread=null;
		listenThread=null;
		mutualThread=null;

		// Each thread is interrupted and its socket closed, so a blocked socket call throws and the
		// loop ends.
		secureQuit(tmp1);
		secureQuit(tmp2);
		secureQuit(tmp3);

		System.out.println("stoped");

		setBtState(STATE_NONE);
	}

	private synchronized void secureQuit(Thread tmp){
		if(tmp!=null){
			try{
				tmp.interrupt();
				if(tmp instanceof TConnect){
					((TConnect)tmp).close();
				}else if(tmp instanceof TListen){
					((TListen)tmp).close();
				}else{
					((TMutual)tmp).close();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	class TConnect extends Thread{

		private final BluetoothSocket btSocket;

		/**
		 * If socket creation throws, btSocket stays null.
		 */
		public TConnect(BluetoothDevice btDevice,UUID uuid,boolean secure) {
			BluetoothSocket tmp = null;
			try {
				if(secure){
					tmp =btDevice.createRfcommSocketToServiceRecord(uuid);
				}else{
					tmp =btDevice.createInsecureRfcommSocketToServiceRecord(uuid);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			btSocket=tmp;
		}

		@Override
		public void run() {
			if(btSocket==null){
				connectFailed();
				return;
			}
			try {
				// Blocks until the link is up or an IOException reports failure, which sets
				// STATE_CONNECT_FAILED unless a newer link replaced this one, and closes the socket.
				btSocket.connect();
			} catch (IOException e) {
				if(connectThread==this){
					connectFailed();
				}
				close();
				return;
			}

			// Clears the reference first so the stop() inside mutual() finds no connect thread to
			// interrupt and leaves this socket open.
			synchronized(this){
				connectThread = null;
			}

			// mutual() runs on this thread, which then ends once TMutual has started.
			mutual(btSocket);
		}

		public void close(){
			try{
				// Null when the constructor failed to create it.
				if(btSocket!=null){
					btSocket.close();
				}
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}

	class TListen extends Thread{

		private final BluetoothServerSocket btServerSocket;

		public TListen(String name,UUID uuid,boolean secure) {

			BluetoothServerSocket tmp = null;

			try {
				if(secure){
					tmp = btAdapter.listenUsingRfcommWithServiceRecord(name, uuid);
				}else{
					tmp = btAdapter.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
				}
			} catch (IOException e) {
				close();
			}

			btServerSocket = tmp;
		}

		@Override
		public void run() {

			if(btServerSocket==null){
				listenFailed();
				return;
			}

			// Accepts peers until stopped or until the state becomes STATE_CONNECTED.
			while(isRun && listenThread==this && btState!=STATE_CONNECTED){
				BluetoothSocket btSocket = null;
				try {
					btSocket = btServerSocket.accept();
				} catch (IOException e) {
					if(listenThread==this){
						listenFailed();
					}
					close();
					break;
				}

				if(btSocket!=null){
					mutual(btSocket);
				}
			}

		}

		public void close(){
			try {
				// Null when the constructor failed to create it.
				if(btServerSocket!=null){
					btServerSocket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	class TMutual extends Thread{

		private final BluetoothSocket btSocket;

		private final InputStream btInStream;
		private final OutputStream btOutStream;

		public TMutual(BluetoothSocket socket) {
			System.out.println("isRun: "+isRun);
			this.btSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}

			btInStream = tmpIn;
			btOutStream = tmpOut;
		}

		@Override
		public void run() {
			// 128-byte receive buffer; its position counts the bytes held between reads.
			ByteBuffer buf = ByteBuffer.allocate(128);
			buf.limit(buf.capacity());

			while(isRun && mutualThread==this){
				try{
					// Reads into the free space after the bytes already held and blocks until data
					// arrives.
					int len = btInStream.read(buf.array(),buf.position(),buf.capacity()-buf.position());
					if(len>0){
						buf.position(buf.position()+len);
						// parseByteBuffer rebuilds buf itself, keeping the bytes after the packet it
						// returns at the front, so it is called until no whole packet is left.
						byte[] data = DataPacket.parseByteBuffer(buf);
						while(data!=null){
							setBtData(DATA_READ, data);
							data = DataPacket.parseByteBuffer(buf);
						}
					}
				}catch(IOException e){
					if(mutualThread==this){
						mutualFailed();
					}
					close();
					break;
				}
			}
		}

		/**
		 * Runs on the caller's thread, not this one; DATA_WRITE is reported only after the bytes
		 * are written.
		 */
		public void write(byte[] data){

			try {
				btOutStream.write(data);
				setBtData(DATA_WRITE, data);
			} catch (IOException e) {
				mutualFailed();
				close();
			}
		}

		public void close(){
			try {
				btSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * stop() clears isRun, so it must run before isRun is set back to true for the new thread.
	 */
	public synchronized void connect(BluetoothDevice btDevice,UUID uuid,boolean secure){
		stop();
		isRun = true;
		connectThread = new TConnect(btDevice,uuid,secure);
		connectThread.start();
		setBtState(STATE_CONNECTING);
	}

	public synchronized void listen(String name,UUID uuid,boolean secure){
		stop();
		isRun = true;
		listenThread = new TListen(name,uuid,secure);
		listenThread.start();
		setBtState(STATE_LISTEN);
	}

	public synchronized void mutual(BluetoothSocket socket){
		stop();
		isRun = true;
		mutualThread = new TMutual(socket);
		mutualThread.start();
		setBtState(STATE_CONNECTED);
	}

	/**
	 * Data is dropped unless STATE_CONNECTED; the thread is looked up under the lock but written
	 * to outside it, so a slow write does not hold the service lock.
	 */
	public void write(byte[] out){
		TMutual tm;
		synchronized(this){
			if(getBtState()!=STATE_CONNECTED){
				return;
			}else{
				tm = (TMutual)mutualThread;
			}
		}

		tm.write(out);
	}

	public synchronized void setOnListenState(OnListenState state){
		listenState = state;
	}

	/**
	 * Failure helpers called from the worker threads to report why their loop ended.
	 */
	private void connectFailed(){
		setBtState(STATE_CONNECT_FAILED);
	}

	private void listenFailed(){
		setBtState(STATE_LISTEN_FAILED);
	}

	private void mutualFailed(){
		setBtState(STATE_CONNECT_INTERRUPT);
	}
}
