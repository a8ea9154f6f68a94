/*
 * Connects this device to a peer over the local Wi-Fi network, using one port number for both UDP
 * discovery and TCP data. start() puts the device in listening mode: ServerThread answers one
 * signed "discover" broadcast with a "found" datagram, and AcceptThread accepts one TCP
 * connection. connect() and connectDirect() run ConnectDiscoverThread, which tries a direct TCP
 * connection, a broadcast discovery, or both in rounds, and then hands the socket to connected().
 * mChallenge is shared between sendPacket() and parseResponse() and ties each "found" answer to
 * the latest request. Static helpers read Wi-Fi state and keep one saved peer address per network
 * id in the "wifi_config" preferences.
 */
package com.norlarel.belreren;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;

import com.norlarel.belreren.util.Parser;
import com.belreren.dynavox.phone.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WifiHelper extends ConHelper {
	
	/**
	 * Used both as the TCP connect timeout and as the receive timeout of each discovery datagram.
	 * Because listenForResponses() loops, every invalid packet that arrives starts a new 500 ms
	 * wait.
	 */
	private static final int TIMEOUT_MS = 500;
	
	/**
	 * Positions read by checkScriptKiddies() from keyA, keyB, keyD and keyA in turn. Each index is
	 * inside its array: keyA has 12 chars, keyB 99 and keyD 10.
	 */
	private static final int[] nameIndex = {11, 98, 9, 6};
	
	// Key parts joined by buildKey(); the values here are placeholders.
	private static byte[] keyC = {
		'X','X','X','X','X','X','X','X','X','X'
	};

	private static final char[] keyD = {'X','X','X','X','X','X','X','X','X','X'};

	private static char[] keyA = {
		'X','X','X','X','X','X','X','X','X','X',
		'X','X'
	};

	private static final char[] keyB = {
		'X','X','X','X','X','X','X','X','X','X',
		'X','X','X','X','X','X','X','X','X','X',
		'X','X','X','X','X','X','X','X','X','X',
		'X','X','X','X','X','X','X','X','X','X',
		'X','X','X','X','X','X','X','X','X','X',
		'X','X','X','X','X','X','X','X','X','X',
		'X','X','X','X','X','X','X','X','X','X',
		'X','X','X','X','X','X','X','X','X','X',
		'X','X','X','X','X','X','X','X','X','X',
		'X','X','X','X','X','X','X','X','X'
	};
	
	/**
	 * The challenge of this side's last discovery request; a "found" answer must echo it, and an
	 * answer to a request carries the request's own challenge.
	 */
	private String mChallenge;
	
	protected AcceptThread mAcceptThread;
	protected ConnectDiscoverThread mConnectDiscoverThread;
	protected ServerThread mServerThread;
	/**
	 * A null value turns off discovery, and ConnectDiscoverThread then only tries direct
	 * connections.
	 */
	InetAddress mBroadcastAddress;
	/**
	 * Shared by the TCP and UDP sockets. AcceptThread and ConnectDiscoverThread copy it when they
	 * are constructed, but ServerThread and sendPacket() read the field when they run.
	 */
	int mPort;
	
	/**
	 * Flipped after every failed signature check, so the password toast is posted for every other
	 * bad packet rather than for each one.
	 */
	boolean showPwToast = true;
	
	public WifiHelper(Context context, Handler handler) {
		super(context, handler);
	}
	
	public void setBroadcastAddress(InetAddress address) {
		mBroadcastAddress = address;
	}
	
	public void setPort(int port) {
		mPort = port;
	}
	
	/**
	 * Stops and clears all four worker threads so that a new mode starts from nothing. It is not
	 * synchronized itself; the callers shown here hold the helper lock when they call it.
	 */
	protected void cancel() {
        if (mConnectedThread != null) {
        	mConnectedThread.cancel();
        	mConnectedThread = null;
        }
        
        if (mServerThread != null) {
        	mServerThread.cancel();
        	mServerThread = null;
        }

        if (mConnectDiscoverThread != null) {
        	mConnectDiscoverThread.cancel();
        	mConnectDiscoverThread = null;
        }

        if (mAcceptThread != null) {
        	mAcceptThread.cancel();
        	mAcceptThread = null;
        }
    }
	
	/**
	 * Listening mode. Each thread serves one exchange: one discovery answer and one accepted
	 * connection. After that, start() must be called again.
	 */
	protected synchronized void start() {
		cancel();
		setState(STATE_LISTEN, true);

		mServerThread = new ServerThread();
		mServerThread.start();
		mAcceptThread = new AcceptThread();
		mAcceptThread.start();
	}
	
	/**
	 * A null address or the "Not yet configured" marker means there is no known peer, so only
	 * discovery runs. Otherwise each round first tries the address directly and then broadcasts.
	 */
	protected synchronized void connect(String address) {
		setState(STATE_CONNECTING, true);
		cancel();
		if (address == null || address.equals("Not yet configured")) {
			mConnectDiscoverThread = new ConnectDiscoverThread(address, false, true);
		} else {
			mConnectDiscoverThread = new ConnectDiscoverThread(address, true, true);
		}
		mConnectDiscoverThread.start();	
	}
	
	/**
	 * Only a direct TCP connection, with no broadcast. discoveryFailed() uses it as a fallback
	 * with the saved address.
	 */
	public synchronized void connectDirect(String address) {
		setState(STATE_CONNECTING, true);
		cancel();
		mConnectDiscoverThread = new ConnectDiscoverThread(address, true, false);
		mConnectDiscoverThread.start();
	}


	/**
	 * The calling thread clears its own field before calling this, so the cancel() here shuts down
	 * only the other threads. The bundle carries the peer's IP address and a literal "name".
	 */
	public synchronized void connected(Socket socket) {
        cancel();
        
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        
        InetAddress host = socket.getInetAddress();
        
        Bundle b = new Bundle();
        b.putString("name", "name");
        b.putString("address", host.getHostAddress());
        
        setState(STATE_CONNECTED, false);

        // report the connected device to the service
        mServiceHandler.obtainMessage(MESSAGE_STATE_CONNECTED, STATE_CONNECTED, 0, b).sendToTarget();
	}

	/**
	 * mAddress is the helper's stored address, which setAddress() updates after a successful
	 * discovery. With no usable address, the failure goes to the service. With one, the helper
	 * falls back to connecting to it directly.
	 */
	protected void discoveryFailed() {
		
		if (mAddress == null || mAddress.length() <= 0 || mAddress.equals("Not yet configured")) {
			setState(STATE_NONE, true);
			// report the failed connection to the service
			Message msg = mServiceHandler.obtainMessage(MESSAGE_DISCOVERY_FAILED);
			mServiceHandler.sendMessage(msg);
		} else {
			connectDirect(mAddress);
		}
	}

	/**
	 * Accepts a single TCP connection on the port captured at construction, then closes the
	 * listening socket.
	 */
	protected class AcceptThread extends ConThread {
		private ServerSocket mmServerSocket;
		int mmPort;
		
		public AcceptThread() {
			mmPort = mPort;
		}
		
		public void run() {
			setName("Connect PHONE");
			Socket socket = null;
			
			// Listen for a server socket
			try {
				// If binding fails, for example because the port is in use, mmServerSocket stays
				// null and the accept step below is skipped.
				mmServerSocket = new ServerSocket(mmPort);
			} catch (IOException e) {
				if(!cancel) {
					connectionFailed();
				}
			}
			
			// if there is a listener
			if (mmServerSocket != null) {
				try {
					if (RETRY_CONNECT_TIME != -1) {
						// A value of -1 leaves accept() blocking with no timeout until cleanup()
						// closes the socket.
						mmServerSocket.setSoTimeout((int) WifiHelper.this.RETRY_CONNECT_TIME);
					}
					// Closing the socket from cleanup() during cancel makes accept() throw
					// SocketException. That path ends with a null socket and, because cancel is
					// set, no failure report.
					socket = mmServerSocket.accept();
				} catch (SocketException e) {
					// The server socket was closed.
				} catch (IOException e) {
					// Timed out or networking issue
				} catch (Throwable e) {
					throw e;
				} finally {
					try {
						mmServerSocket.close();
					} catch (IOException e) {
					}
				}
				if (socket != null) { 
					// Cleared under the helper lock before connected() runs, so connected()'s
					// cancel() does not cancel this thread.
					synchronized (WifiHelper.this) { // reset the accept thread
						mAcceptThread = null;
					}
					connected(socket);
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
	
	/**
	 * ifConnect and ifDiscover select direct connection, broadcast discovery or both. A successful
	 * discovery turns ifConnect on so the next round connects to the found address.
	 */
	protected class ConnectDiscoverThread extends ConThread {
		private Socket mmSocket = null;
		private DatagramSocket mmDatagramSocket;
		private String mmAddress;
		private final int mmPort;
		private boolean ifConnect;
		private boolean ifDiscover;
		
		public ConnectDiscoverThread(String address, boolean ifConnect, boolean ifDiscover) {
			mmAddress = address;
			mmPort = mPort;
			this.ifConnect = ifConnect;
			this.ifDiscover = ifDiscover;
		}
		
		public void run() {
			int tries = 0;
			
			// discovery alone is impossible without a broadcast address
			if (mBroadcastAddress == null && ifDiscover && !ifConnect) {
				discoveryFailed();
				return;
			}
			
			// Each round tries TCP and stops on success, then broadcasts and waits for a valid
			// "found" reply, then sleeps. tries grows only when RETRY_CONNECT_TIME is not -1, so
			// with -1 the loop runs until cancelled. For example, a RETRY_CONNECT_MAX of 3 allows
			// three rounds.
			while (tries < RETRY_CONNECT_MAX && !cancel) {
				if (ifConnect) {
					try {
						mmSocket = connect();
						break;
					} catch (IOException e) {
	
					}
				}
				if (ifDiscover && mBroadcastAddress != null) {
					try {
						// A new socket on the shared port is opened each round and closed in the
						// finally block, so the next round can bind the port again.
						mmDatagramSocket = new DatagramSocket(mmPort);
						mmDatagramSocket.setBroadcast(true);
						mmDatagramSocket.setSoTimeout(TIMEOUT_MS);
					
						// A fresh challenge each round means a "found" answer to an earlier round
						// no longer matches and is dropped.
						mChallenge = ConHelper.generateChallenge();
						sendPacket(mmDatagramSocket, mBroadcastAddress, "discover");
						InetAddress server = listenForResponses(mmDatagramSocket, "found");
					
						if (server != null) {
							// The next loop round connects to this address because ifConnect is
							// now true.
							mmAddress = server.getHostAddress();
							ifConnect = true;
							setAddress(mmAddress);
						}
					} catch(IOException e) {
						
					} finally {
						if (mmDatagramSocket != null) {
							mmDatagramSocket.close();
						}
					}
				}
				
				try {
					sleep(RETRY_CONNECT_INTERVAL);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if (RETRY_CONNECT_TIME != -1) {
					tries++;
				}
			}
			
			
			// check if a connection was made
			if (mmSocket != null) {
				// reset the connect thread
				synchronized (WifiHelper.this) {
					mConnectDiscoverThread = null;
				}
				connected(mmSocket);
			} else {
				// ifConnect is true if a direct address was given or discovery found one. Only
				// pure discovery with no result goes to discoveryFailed(), which may still fall
				// back to a saved address.
				if (!cancel && ifConnect) {
					connectionFailed();
				} else if (!cancel && ifDiscover){
					discoveryFailed();
				}
			}
		}
		
		/**
		 * bind(null) picks an ephemeral local port. On a failed connect the socket is closed
		 * before rethrowing, so repeated rounds do not leave sockets open.
		 */
		private Socket connect() throws UnknownHostException, IOException {
			InetSocketAddress remoteAddr = new InetSocketAddress(mmAddress, mmPort);
			Socket socket = new Socket();                   
			try {
			    socket.bind(null); 
				socket.connect(remoteAddr, TIMEOUT_MS);
			} catch (IOException e) {
				socket.close();
				throw e;
			}
		    return socket;
		}
		
		/**
		 * Closing the sockets makes a blocked connect() or receive() fail, which lets run() reach
		 * its cancel checks.
		 */
		public void cleanup() {
			try {
				if (mmSocket != null) {
					mmSocket.close();
				}
				if (mmDatagramSocket != null) {
					mmDatagramSocket.close();
				}
			} catch (IOException e) { }
		}
	}
	
	/**
	 * Owns the socket of an established connection. run() blocks in the parser until the stream
	 * ends or fails, and write() sends from other threads.
	 */
	protected class ConnectedThread extends ConHelper.ConnectedThread {
		private final Socket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
	    private final InputStreamReader mmReader;
		
		public ConnectedThread(Socket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            InputStreamReader tmpReader = null;

            // Get the socket's input and output streams
            try {
                tmpIn = mmSocket.getInputStream();
                tmpOut = mmSocket.getOutputStream();
                tmpReader = new InputStreamReader(tmpIn);
            } catch (IOException e) {
            	// On failure the stream fields stay null. run() then does nothing, and write()
            	// reports every send as failed.
            	if(!cancel) {
            		connectionLost();
            	}
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
            mmReader = tmpReader;
		}
		
		public void run() {
			if (mmInStream != null) {
				Parser parser = new Parser(mServiceHandler);
                try {                    
                    // The parser is given the service handler and reads from the socket's reader
                    // on this thread.
                    parser.parse(mmReader);                 
                } catch (Exception e) {
                	Log.d("TabletTalk", "Exception caught while reading", e);
                    // An exception caused by a deliberate cancel is not reported as a lost
                    // connection.
                    if (!cancel) {
                    	cancel();
                    	connectionLost();
                    }
                }
            }
		}
		
		/**
		 * Synchronized so that concurrent writes cannot interleave on the stream. The result goes
		 * out as MESSAGE_FAILED with arg1 = id and arg2 = 1 for sent or 0 for not sent. For
		 * example, a successful write(buf, 7) posts (7, 1), and an id of -1 suppresses only the
		 * success message.
		 */
		public synchronized void write(byte[] buffer, long id) {
            try {
            	if(mmOutStream != null) {
	        		Log.d("TabletTalk", "Sending: " + buffer.length);
	        		mmOutStream.write(buffer);
	        		Log.d("TabletTalk", "Sent: " + buffer.length);
	        		if (id != -1) {
	        			// report the write result to the service
	        			mServiceHandler.obtainMessage(MESSAGE_FAILED, (int)id, 1, null).sendToTarget();
	        		}
            	} else {
            		mServiceHandler.obtainMessage(MESSAGE_FAILED, (int)id, 0, null).sendToTarget();
            	}
            } catch (IOException e) {
            	mServiceHandler.obtainMessage(MESSAGE_FAILED, (int)id, 0, null).sendToTarget();
            	cancelNotify();
            }
        }
		
		/**
		 * Both directions are shut down before closing, so a read blocked in run() returns. Each
		 * step has its own try, so one failure does not skip the rest.
		 */
		public void cleanup() {
			if (mmSocket != null) {
				try { mmSocket.shutdownOutput(); } catch (IOException e) { }
				try { mmSocket.shutdownInput(); } catch (IOException e) { }
				try { mmSocket.close(); } catch (IOException e) { }
			}
			
			try {
				if (mmOutStream != null) {
					mmOutStream.close();
				}
				if (mmInStream != null) {
					mmInStream.close();
				}
			} catch (IOException e) { }
		}
	}
	
	/**
	 * Answers at most one valid discovery request per run, then closes its socket. A timeout or
	 * any other IOException ends the run silently.
	 */
	public class ServerThread extends ConThread {
		DatagramSocket mSocket;
		
		public ServerThread() {
		}
		
		public void run() {
			try {
				mSocket = new DatagramSocket(mPort);
				mSocket.setBroadcast(true);
				if (RETRY_CONNECT_TIME != -1) {
					mSocket.setSoTimeout((int) RETRY_CONNECT_TIME);
				}
				// answer a discovery request from a client
				InetAddress client = listenForResponses(mSocket, "discover");
				if (client != null) {
					sendPacket(mSocket, client, "found");
				}
			} catch (IOException e) {
				return;
			} finally {
				if (mSocket != null) {
					mSocket.close();
				}
			}
		}
		
		public synchronized void cleanup() {
			try {
				mSocket.close();
			} catch (Exception e) { }
		}
	}
	
	/**
	 * Builds a self-closing TT element with the command, the current challenge and the signature,
	 * and sends it to the target's mPort. For example, cmd "found" with challenge C is sent with s
	 * = getSignature("found" + C, REMOTE_KEY).
	 */
	private void sendPacket(DatagramSocket socket, InetAddress client, String cmd) throws IOException {
		final String formatString = "<TT cmd=\"" + cmd + "\" c=\"%s\" s=\"%s\"/>";
		// The command is signed with the challenge, so a request cannot be sent back as an answer.
		String challengeReponse = getSignature(cmd + mChallenge, ConHelper.REMOTE_KEY);
		String data = String.format(formatString, mChallenge, challengeReponse);
		DatagramPacket packet = new DatagramPacket(data.getBytes(), data.length(), client, mPort);
		socket.send(packet);
	}
	
	/**
	 * Invalid or rejected packets are dropped, and receiving continues. The method returns null
	 * only when a receive times out, and other IOExceptions go to the caller. Datagrams longer
	 * than the 1024-byte buffer are truncated.
	 */
	private InetAddress listenForResponses(DatagramSocket socket, String cmd) throws IOException {
		byte[] buf = new byte[1024];
		InetAddress address = null;
		try {
		    do {
		        DatagramPacket packet = new DatagramPacket(buf, buf.length);
		        socket.receive(packet);
		        String s = new String(packet.getData(), 0, packet.getLength());
		    	address = parseResponse(s, cmd, ((InetSocketAddress)
		    			packet.getSocketAddress()).getAddress());
		    } while (address == null);
		} catch(SocketTimeoutException e) {
			
		}
		return address;
	}
	
	/**
	 * Returns the sender's address only if the checks pass in this order: the XML parses, the
	 * signature over cmd + c verifies, cmd equals the expected one, and for "found", c equals
	 * mChallenge. An accepted "discover" also stores its challenge for the reply.
	 */
	private InetAddress parseResponse(String response, String expected_cmd, InetAddress address) {
		InetAddress ret_address = address;
		HashMap<String, String> values = this.parseTTXml(response);
		if (values == null) {
			ret_address = null; 
		} else {
			String challenge_response = values.get("c");
			String signature = values.get("s");
			
			if (!verifyPw(values.get("cmd") + challenge_response, signature)) {
				ret_address =  null; 
				
				if (showPwToast) {
					mServiceHandler.obtainMessage(MESSAGE_TOAST, "Error: invalid password for connection request. Passwords on phone and tablet must match.").sendToTarget();
				}
				showPwToast = !showPwToast;
				
			} else {
				String cmd = values.get("cmd");
				if (cmd == null || !cmd.equals(expected_cmd)) {
					 ret_address = null;
				} else if (cmd.equals("found") && !challenge_response.equals(mChallenge)) {
					 // an answer to another request, or an old one sent again
					 ret_address = null;
				} else if (cmd.equals("discover")) {
					 mChallenge = challenge_response;
				}
			}
		}
		return ret_address;
	}
	
	public static InetAddress getBroadcastAddress(Context context) throws UnknownHostException {
		  WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		  DhcpInfo dhcp = wifi.getDhcpInfo();
		  if (dhcp != null) {
			  int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
			  byte[] quads = new byte[4];
			  for (int k = 0; k < 4; k++) {
			    quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
			  }
			  return InetAddress.getByAddress(quads);
		  }
		  return null;
	}
	
	/**
	 * @param xml A string containing an XML file to parse
	 * @return A HashMap where TT attributes are mapped to their values
	 */
	private HashMap<String, String> parseTTXml(String xml) {
		// Collects the attributes of every TT start tag, and a later tag overwrites keys from an
		// earlier one. Input with no TT tag yields an empty map, while malformed XML yields null.
		HashMap<String, String> values = new HashMap<String, String>();
	
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(xml));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
			
				if (eventType == XmlPullParser.START_TAG) {
					if (xpp.getName().equals("TT")) {
						for (int i = 0; i < xpp.getAttributeCount(); i++) {
							String key = xpp.getAttributeName(i);
							String value = xpp.getAttributeValue(i);
							values.put(key, value);
						}
					} 
				}
				eventType = xpp.next();
			}
			return values;
		} catch (XmlPullParserException e) {
			values = null; 
		} catch (IOException e) { 
			values = null;
		}
		return values;
	}
	
	/*************
	 * STATIC METHODS
	 *************/
	
	public static boolean ifConnected(Context context) {
		// Network id -1 means the device is not associated with a configured network. Disabled
		// Wi-Fi also gives false.
		boolean ifConnected = false;
		WifiManager wfMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wfMgr.isWifiEnabled()) {
			WifiInfo wifiInfo = wfMgr.getConnectionInfo();
			ifConnected = (wifiInfo.getNetworkId() != -1);
		}
		return ifConnected;
	}
	
	public static WifiInfo getWifiInfo(Context context) {
		WifiManager wfMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = null;
		if (wfMgr.isWifiEnabled()) {
			wifiInfo = wfMgr.getConnectionInfo();
		}
		return wifiInfo;
	}
	
	public static int getNetworkId(Context context) {
		WifiInfo wfInfo = getWifiInfo(context);
		int networkId = -1;
		if (wfInfo != null) {
			networkId = wfInfo.getNetworkId();
		}
		return networkId;
	}
	
	/**
	 * Returns -1 when Wi-Fi is disabled, which formats as 255.255.255.255.
	 */
	public static int getIp(Context context) {
		WifiInfo wfInfo = getWifiInfo(context);
		int ipAddress = -1;
		if (wfInfo != null) {
			ipAddress = wfInfo.getIpAddress();
		}
		return ipAddress;
	}
	
	public static String getIpString(Context context) {
		int ip = getIp(context);
		return getIpString(ip);
    }
	
	public static String getIpString(int ip) {
		return Formatter.formatIpAddress(ip);
	}
	
	/**
	 * Addresses are stored under the decimal network id. An unsaved network yields the
	 * R.string.def_address resource, unlike the overload below, which yields "Not yet configured".
	 */
	public static String getSavedAddress(Context context) {
		int netId = getNetworkId(context);
		String address = null;
		if (netId == -1) {
			address = null;
		} else {
			SharedPreferences wifiPrefs = context.getSharedPreferences("wifi_config", Context.MODE_PRIVATE);
			String netId_s = Integer.toString(netId);
			address = wifiPrefs.getString(netId_s, context.getString(R.string.def_address));
		}
		return address;
	}
	
	public static String getSavedAddress(Context context, int networkId) {
		SharedPreferences wifiPrefs = context.getSharedPreferences("wifi_config", Context.MODE_PRIVATE);
		String netId_s = Integer.toString(networkId);
		return wifiPrefs.getString(netId_s, "Not yet configured");
	}
	
	/**
	 * True only when the current network already has a saved entry. Unlike getWifiInfo(), it does
	 * not check first whether Wi-Fi is enabled.
	 */
	public static boolean ifConfigured(Context context) {
		WifiManager wfMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wfMgr.getConnectionInfo();
		int networkId = wifiInfo.getNetworkId();
		boolean ifConf = false;
		if (networkId != -1) {
			SharedPreferences wifiPrefs = context.getSharedPreferences("wifi_config", Context.MODE_PRIVATE);
			ifConf = wifiPrefs.contains(Integer.toString(networkId)); 
		}
		return ifConf;
	}
	
	/**
	 * Saves the address under the current network id. Nothing is stored when Wi-Fi is off or no
	 * network is joined. commit() writes synchronously.
	 */
	public static void updateWifiConfigTab(Context context, String address) {
    	WifiInfo wifiInfo = getWifiInfo(context);
    	
    	// if we have wifi enabled
    	if (wifiInfo != null) {
    		int netId = wifiInfo.getNetworkId();
    		
			// if the device is on a configured network
			if (netId != -1) {
	    		SharedPreferences wifiPrefs = context.getSharedPreferences("wifi_config", Context.MODE_PRIVATE);
	    		SharedPreferences.Editor edit = wifiPrefs.edit();
	    		edit.putString(Integer.toString(netId), address);
	    		edit.commit();
			}
    	}
	}
	
	public static String checkScriptKiddies(Context activity) {
		
	    // Six characters: four picked from the key arrays by nameIndex, with two literal letters
	    // between them.
	    char [] sk = {keyA[nameIndex[0]], 'd', keyB[nameIndex[1]], keyD[nameIndex[2]], keyA[nameIndex[3]], 'a'};
	    
		String sks = new String(sk);
		return sks;
		
	}
	/**
	 * Concatenates keyB, keyC, keyD and keyA in that order, 99 + 10 + 10 + 12 = 131 characters at
	 * the current lengths. keyC is bytes, so it is decoded with the platform's default charset.
	 * The capacity of 350 is only the builder's starting size.
	 */
	public static String buildKey()
	{
		StringBuilder sb = new StringBuilder(350);
		
		sb.append(keyB);
		sb.append(new String(keyC));
		sb.append(keyD);
		sb.append(keyA);
		
		String s = sb.toString();
		
		return s;
	}

		
}
