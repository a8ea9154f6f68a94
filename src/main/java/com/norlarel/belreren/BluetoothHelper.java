package com.norlarel.belreren;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.norlarel.belreren.util.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth (RFCOMM) transport, shaped like WifiHelper: the phone listens (start), the tablet
 * connects to the saved device (connect). Results go to the service handler with the same
 * messages WifiHelper posts.
 */
public class BluetoothHelper extends ConHelper {

	private static final String NAME = "PhoneTabletLink";
	private static final UUID MY_UUID = UUID.fromString("6b1f3c2e-8a4d-4e57-9c1a-2f0d5b7e9a31");

	/** Set while the radio is switched off to be turned on again (see BluetoothService BT_OFF). */
	public static boolean sWaitingToEnableBt = false;

	private final BluetoothAdapter mAdapter;
	protected AcceptThread mAcceptThread;
	protected ConnectThread mConnectThread;

	public BluetoothHelper(Context context, Handler handler) {
		super(context, handler);
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	protected void cancel() {
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
	}

	protected synchronized void start() {
		cancel();
		setState(STATE_LISTEN, true);

		mAcceptThread = new AcceptThread();
		mAcceptThread.start();
	}

	protected synchronized void connect(String address) {
		setState(STATE_CONNECTING, true);
		cancel();
		mConnectThread = new ConnectThread(address);
		mConnectThread.start();
	}

	public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		cancel();

		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		Bundle b = new Bundle();
		b.putString("name", device.getName());
		b.putString("address", device.getAddress());

		setState(STATE_CONNECTED, false);

		// report the connected device to the service
		mServiceHandler.obtainMessage(MESSAGE_STATE_CONNECTED, STATE_CONNECTED, 0, b).sendToTarget();
	}

	/**
	 * With the Bluetooth fix (RETRY_CONNECT_TIME -2) a failed connect turns the radio off; the
	 * service turns it on again and reconnects once it is on; the state stays connecting meanwhile.
	 */
	protected void restartRadio() {
		sWaitingToEnableBt = true;
		if (!mAdapter.disable()) {
			sWaitingToEnableBt = false;
			connectionFailed();
		}
	}

	protected class AcceptThread extends ConThread {
		private BluetoothServerSocket mmServerSocket;

		public void run() {
			setName("Connect PHONE BT");
			BluetoothSocket socket = null;

			try {
				mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
			} catch (IOException e) {
				if (!cancel) {
					connectionFailed();
				}
			}

			if (mmServerSocket != null) {
				try {
					if (RETRY_CONNECT_TIME > 0) {
						socket = mmServerSocket.accept((int) RETRY_CONNECT_TIME);
					} else {
						socket = mmServerSocket.accept();
					}
				} catch (IOException e) {
					// Timed out or the server socket was closed
				} finally {
					try {
						mmServerSocket.close();
					} catch (IOException e) {
					}
				}
				if (socket != null) {
					synchronized (BluetoothHelper.this) { // reset the accept thread
						mAcceptThread = null;
					}
					connected(socket, socket.getRemoteDevice());
				} else {
					if (!cancel) {
						connectionFailed();
					}
				}
			}
		}

		public void cleanup() {
			try {
				if (mmServerSocket != null) {
					mmServerSocket.close();
				}
			} catch (IOException e) { }
		}
	}

	protected class ConnectThread extends ConThread {
		private BluetoothSocket mmSocket;
		private final String mmAddress;

		public ConnectThread(String address) {
			mmAddress = address;
		}

		public void run() {
			setName("Connect TAB BT");
			BluetoothDevice device = null;
			int tries = 0;

			try {
				device = mAdapter.getRemoteDevice(mmAddress);
			} catch (IllegalArgumentException e) {
				tries = Integer.MAX_VALUE; // not a Bluetooth address
			}

			while (tries < RETRY_CONNECT_MAX && !cancel) {
				try {
					mAdapter.cancelDiscovery();
					mmSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
					mmSocket.connect();
					break;
				} catch (IOException e) {
					Log.d(TAG, "BT connect failed", e);
					try {
						mmSocket.close();
					} catch (Exception e2) { }
					mmSocket = null;
				}

				if (RETRY_CONNECT_TIME != -2) {
					try {
						sleep(RETRY_CONNECT_INTERVAL);
					} catch (InterruptedException e) {
					}
				}

				if (RETRY_CONNECT_TIME != -1) {
					tries++;
				}
			}

			if (mmSocket != null && !cancel) {
				synchronized (BluetoothHelper.this) { // reset the connect thread
					mConnectThread = null;
				}
				connected(mmSocket, device);
			} else if (!cancel) {
				if (RETRY_CONNECT_TIME == -2 && device != null) {
					restartRadio();
				} else {
					connectionFailed();
				}
			}
		}

		public void cleanup() {
			try {
				if (mmSocket != null) {
					mmSocket.close();
				}
			} catch (IOException e) { }
		}
	}

	protected class ConnectedThread extends ConHelper.ConnectedThread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		public ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// Get the socket's input and output streams
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				if (!cancel) {
					connectionLost();
				}
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			if (mmInStream != null) {
				Parser parser = new Parser(mServiceHandler);
				try {
					parser.parse(new InputStreamReader(mmInStream));
				} catch (Exception e) {
					Log.d(TAG, "Exception caught while reading", e);
					if (!cancel) {
						cancel();
						connectionLost();
					}
				}
			}
		}

		public synchronized void write(byte[] buffer, long id) {
			try {
				if (mmOutStream != null) {
					mmOutStream.write(buffer);
					mmOutStream.flush();
					if (id != -1) {
						// report the write result to the service
						mServiceHandler.obtainMessage(MESSAGE_FAILED, (int) id, 1, null).sendToTarget();
					}
				} else {
					mServiceHandler.obtainMessage(MESSAGE_FAILED, (int) id, 0, null).sendToTarget();
				}
			} catch (IOException e) {
				mServiceHandler.obtainMessage(MESSAGE_FAILED, (int) id, 0, null).sendToTarget();
				cancelNotify();
			}
		}

		public void cleanup() {
			try {
				mmSocket.close();
			} catch (IOException e) { }
		}
	}
}
