/*
 * Bridges a device service onto an MQTT broker through Eclipse Paho. Broker, credential,
 * certificate, QoS, topic and timeout settings are static, and the static discovery and monitoring
 * calls run on one shared instance. Discovery connects a short-lived client, subscribes under the
 * subscribe prefix, collects device paths whose Status payload starts with "connected" for the
 * discovery timeout, then disconnects and returns them. Monitoring holds its own client on a
 * separate thread until a stop call wakes it, and reports devices that connect outside, or
 * disconnect from, the last discovered list. The per-device connection sets the connection state
 * from the device's Status topic, passes hex-decoded MMSMessage payloads on as received data, and
 * publishes outgoing bytes as hex, while one routine parses the broker URI, sets up TLS and
 * connects each client synchronously.
 */
package com.syvivia.mobile.android.mtusdk.mmx;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.syvivia.mobile.android.mtusdk.IMQTTDeviceStatusCallback;
import com.syvivia.mobile.android.mtusdk.common.TLVParser;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MMXMQTTService extends MMXBaseService implements IConnectionStatusCallback {
	private static final String TAG = MMXMQTTService.class.getSimpleName();
	
	/**
	 * Shared instance that the static discovery and monitoring calls run on; because the
	 * discovered list is static too, monitoring compares against the last discovery made through
	 * any caller.
	 */
	private static MMXMQTTService mInstance = new MMXMQTTService();
	
	/**
	 * Broker and client settings are static, so every instance uses whatever was set last; they
	 * are read at connect time by connectAsync.
	 */
	private static String mMQTTBrokerURI = null;
	private static String mMQTTBrokerUsername = null;
	private static String mMQTTBrokerPassword = null;
	private static String mMQTTClientID = null;
	private static String mMQTTClientCertificateFormat = "";
	private static byte[] mMQTTClientCertificateData = null;
	private static String mMQTTClientCertificatePassword = "";
	/**
	 * QoS applied to every subscribe and publish; 0 unless setMQTTQoS is called.
	 */
	private static int mMQTTQoS = 0;
	private static String mMQTTSubscribeTopic = null;
	private static String mMQTTPublishTopic = null;
	/**
	 * Milliseconds getDeviceList listens for status reports before it unsubscribes and
	 * disconnects.
	 */
	private static int mMQTTDeviceDiscoveryTimeout = 5000;
	
	private String mDeviceID;
	/**
	 * Each client sits in a one-element array so connectAsync can close and replace it in place,
	 * and the callbacks, which read element 0, reach the new client.
	 */
	private MqttClient[] mMQTTConnectionClient = { null };
	private MqttClient[] mMQTTDiscoveryClient = { null };
	private MqttClient[] mMQTTMonitoringClient = { null };
	/**
	 * Device paths found by the last getDeviceList; null until discovery first runs, and
	 * monitoring reads it to decide which events to report.
	 */
	private static List<String> mDeviceList;
	
	/**
	 * mSubTopicNS is rewritten by setAddress and by each discovery or monitoring connect, so all
	 * three flows share its current value.
	 */
	private String mSubTopicNS = "";
	private String mSubTopicStatus = "";
	private String mSubTopicDeviceStatus = "";
	private String mSubTopicDeviceMessage = "";
	private String mPubTopicNS = "";
	private String mPubTopicDeviceMessage = "";
	
	private IMQTTDeviceStatusCallback mMQTTDeviceStatusCallback = null;
	/**
	 * Lock and flag that park the monitoring thread; a non-null lock marks a monitoring run as
	 * active.
	 */
	private Object mDeviceStatusChangeMonitoringStopEvent = null;
	private boolean mDeviceStatusChangeMonitoringStopped = false;

	private IDeviceStatusCallback mDeviceStatusCallback = null;
	private IConnectionStatusCallback mConnectionStatusCallback = null;
	
	// IConnectionStatusCallback implementation
	@Override
	public void OnConnectionState(MMXConnectionType connectionType,
			MMXConnectionState connectionState, String errorMessage) {
		// Only MQTT Error reports act: the message is recorded and the state passes through Error
		// to Disconnected, which connect accepts, so a retry is possible. connect hands this
		// object to connectAsync, so its own connect failures arrive here.
		try {
			if (connectionType == MMXConnectionType.MQTT) {
				if (connectionState == MMXConnectionState.Error) {
					SetConnectionError(errorMessage);
					setConnectionState(MMXConnectionState.Error);
					setConnectionState(MMXConnectionState.Disconnected);
				}
			}
		} catch (Exception ex) {
		}
	}
	
	public void setGetDeviceListStatusCallback(IConnectionStatusCallback connectionStatusCallback) {
		this.mConnectionStatusCallback = connectionStatusCallback;
	}
	
	// Static functions
	static public List<String> GetDeviceList(IConnectionStatusCallback connectionStatusCallback) {
		// The callback is kept on the shared instance and passed to connectAsync, so a discovery
		// connect failure reaches it as an Error state.
		mInstance.setGetDeviceListStatusCallback(connectionStatusCallback);
		return mInstance.getDeviceList();
	}
	
	static public void setMQTTBrokerInfo(String mqttBrokerURI, String mqttBrokerUsername, String mqttBrokerPassword) {
		mMQTTBrokerURI = mqttBrokerURI;
		mMQTTBrokerUsername = mqttBrokerUsername;
		mMQTTBrokerPassword = mqttBrokerPassword;
	}
	
	static public void setMQTTClientID(String mqttClientID) {
		mMQTTClientID = mqttClientID;
	}
	
	static public void setMQTTClientCertificateInfo(String certificateFormat, byte[] certificateData, String certificatePassword) {
		mMQTTClientCertificateFormat = certificateFormat;
		// The data is cloned, so later changes to the caller's array leave the stored certificate
		// as it was; null clears it, and TLS then runs without a client certificate.
		mMQTTClientCertificateData = null;
		if (certificateData != null) {
			mMQTTClientCertificateData = certificateData.clone();
		}
		mMQTTClientCertificatePassword = certificatePassword;
	}

	static public void setMQTTQoS(int mqttQoS) {
		mMQTTQoS = mqttQoS;
	}
	
	static public void setMQTTSubscribeTopic(String mqttSubscribeTopic) {
		mMQTTSubscribeTopic = mqttSubscribeTopic;
	}

	static public void setMQTTPublishTopic(String mqttPublishTopic) {
		mMQTTPublishTopic = mqttPublishTopic;
	}
	
	static public void setMQTTDeviceDiscoveryTimeout(int mqttDeviceDiscoveryTimeout) {
		mMQTTDeviceDiscoveryTimeout = mqttDeviceDiscoveryTimeout;
	}
	
	static public void startDeviceStatusMonitoring(IMQTTDeviceStatusCallback deviceStatusChangeCallback) {
		mInstance.mMQTTDeviceStatusCallback = deviceStatusChangeCallback;
		
		// Monitoring blocks its thread until stopped, so it runs on a new thread and this call
		// returns at once.
		Thread t = new Thread() {
			public void run() {
				mInstance.startMonitoringDeviceStatusChange();
			}
		};
		t.start();	
	}
	
	static public void stopDeviceStatusMonitoring() {
		// The callback is cleared first, so events arriving while monitoring shuts down are no
		// longer reported.
		mInstance.mMQTTDeviceStatusCallback = null;
		mInstance.stopMonitoringDeviceStatusChange();
	}

	// MQTT General
	private void startMonitoringDeviceStatusChange() {
		if ((mMQTTBrokerURI == null) || (mMQTTBrokerURI.isEmpty())) {
			Log.i(TAG, "MQTT Broker URI is not configured.");
			return;
		}
		// A non-null lock means another run is still waiting; starting a second would replace the
		// lock the first one waits on.
		if (mDeviceStatusChangeMonitoringStopEvent != null) {
			Log.e(TAG, "MonitoringDeviceStatusChange is already running.");
			return;
		}

		try {
			MqttCallbackExtended monitorCallback = new MqttCallbackExtended() {

				@Override
				public void connectComplete(boolean reconnect, String serverURI) {
					// The subscription covers every level under the prefix: a topic of devices or
					// devices/ gives prefix devices/ and filter devices/#.
					if (mMQTTSubscribeTopic.endsWith("/")) {
						mSubTopicNS = mMQTTSubscribeTopic;
						mSubTopicStatus = mMQTTSubscribeTopic + "#";
					} else {
						mSubTopicNS = mMQTTSubscribeTopic + "/";
						mSubTopicStatus = mMQTTSubscribeTopic + "/#";
					}
					Log.i(TAG, "mSubTopicNS: " + mSubTopicNS);
					Log.i(TAG, "mSubTopicStatus: " + mSubTopicStatus);
					subscribeAsync(mMQTTMonitoringClient[0], mSubTopicStatus);
				}

				@Override
				public void connectionLost(Throwable cause) {

				}

				@Override
				public void messageArrived(String topic, MqttMessage message) throws Exception {
					String p = "";
					try {
						p = new String(message.getPayload());
					} catch (Exception ex) {
					}
					Log.i(TAG, "Device Topic: " + topic);
					Log.i(TAG, "Device Payload: " + p);

					// Only topics of the form prefix + device + /Status count. For prefix ns/ and
					// topic ns/dev1/Status, devicePath is ns/dev1 and deviceName is dev1; replace
					// removes every occurrence, not just the trailing one.
					if ((topic.startsWith(mSubTopicNS)) && (topic.endsWith("/Status"))) {
						String devicePath = topic.replace("/Status", "");
						String deviceName = devicePath.replace(mSubTopicNS, "");
						
						Log.i(TAG, "Device Path: " + devicePath);
						Log.i(TAG, "Device Name: " + deviceName);
						Log.i(TAG, "Device Status: " + p);
						
						// startsWith lets a payload carry further text after the status word.
						if (p.startsWith("connected")) {
							try {
								if (mDeviceList != null) {
									// A connect is reported only for devices the last discovery
									// did not list, and nothing is reported before discovery has
									// run.
									if (!mDeviceList.contains(devicePath)) {
										// OnConnected
										if (mMQTTDeviceStatusCallback != null) {
											mMQTTDeviceStatusCallback.OnConnected(devicePath);
										}
									}
								}

							} catch (Exception ex) {
								Log.e(TAG, "MqttException connectAsync: " + ex.getMessage());
							}
						} else if (p.startsWith("disconnected")) {
							try {
								// A disconnect is reported only for devices that discovery listed.
								if (mDeviceList.contains(devicePath)) {
									// OnDisconnected
									if (mMQTTDeviceStatusCallback != null) {
										mMQTTDeviceStatusCallback.OnDisconnected(devicePath);
									}
								}

							} catch (Exception ex) {
								Log.e(TAG, "MqttException connectAsync: " + ex.getMessage());
							}
						}
					}
				}

				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {

				}				
			};
			
			// The flag is reset and the lock created before connecting, so a stop that arrives
			// while connectAsync is still running finds the lock and sets the flag.
			mDeviceStatusChangeMonitoringStopped = false;
			mDeviceStatusChangeMonitoringStopEvent = new Object();
			connectAsync(mMQTTMonitoringClient, null, monitorCallback, null);
			
			try {
				// Waits until stopped; a stop that came during the connect is not missed.
				synchronized (mDeviceStatusChangeMonitoringStopEvent) {
					while (!mDeviceStatusChangeMonitoringStopped) {
						mDeviceStatusChangeMonitoringStopEvent.wait();
					}
				}
				// Clearing the lock lets a later startDeviceStatusMonitoring begin a new run.
				mDeviceStatusChangeMonitoringStopEvent = null;
				
				if (mMQTTMonitoringClient != null && mMQTTMonitoringClient[0] != null) {
					unsubscribeAsync(mMQTTMonitoringClient[0], mSubTopicStatus);
					Thread.sleep(500);
					disconnectAsync(mMQTTMonitoringClient[0]);
					Thread.sleep(500);
				}
							
			} catch (Exception ex) {
				Log.e(TAG, "Exception getDeviceList: " + ex.getMessage());
			}			

		} catch (Exception ex) {
			Log.e(TAG, "Exception: " + ex.getMessage());
		}
	}
	
	private void stopMonitoringDeviceStatusChange() {
		// With no run active there is nothing to wake and the call does nothing. The flag is set
		// under the same lock the monitor waits on, so the wakeup cannot be lost.
		if (mDeviceStatusChangeMonitoringStopEvent != null) {
			try {
				synchronized (mDeviceStatusChangeMonitoringStopEvent) {
					mDeviceStatusChangeMonitoringStopped = true;
					mDeviceStatusChangeMonitoringStopEvent.notifyAll();
				}
				
			} catch (Exception ex) {
			}
		}
	}
	
	public List<String> getDeviceList() {
		// A fresh list per call; entries are appended on the client's callback thread while this
		// thread sleeps, and a device reporting connected twice appears twice.
		mDeviceList = new ArrayList<>(); 
		
		MqttCallbackExtended discoveryCallback = new MqttCallbackExtended() {

			@Override
			public void connectComplete(boolean reconnect, String serverURI) {
				if (mMQTTSubscribeTopic.endsWith("/")) {
					mSubTopicNS = mMQTTSubscribeTopic;
					mSubTopicStatus = mMQTTSubscribeTopic + "#";
				} else {
					mSubTopicNS = mMQTTSubscribeTopic + "/";
					mSubTopicStatus = mMQTTSubscribeTopic + "/#";
				}
				Log.i(TAG, "mSubTopicNS: " + mSubTopicNS);
				Log.i(TAG, "mSubTopicStatus: " + mSubTopicStatus);
				subscribeAsync(mMQTTDiscoveryClient[0], mSubTopicStatus);
			}

			@Override
			public void connectionLost(Throwable cause) {

			}

			@Override
			public void messageArrived(String topic, MqttMessage message) throws Exception {
				String p = "";
				try {
					p = new String(message.getPayload());
				} catch (Exception ex) {
				}
				Log.i(TAG, "Device Topic: " + topic);
				Log.i(TAG, "Device Payload: " + p);

				if ((topic.startsWith(mSubTopicNS)) && (topic.endsWith("/Status"))) {
					String devicePath = topic.replace("/Status", "");
					String deviceName = devicePath.replace(mSubTopicNS, "");
					
					Log.i(TAG, "Device Path: " + devicePath);
					Log.i(TAG, "Device Name: " + deviceName);
					Log.i(TAG, "Device Status: " + p);
					
					if (p.startsWith("connected")) {
						try {
							if (mDeviceList != null) {
								mDeviceList.add(devicePath);
							}

						} catch (Exception ex) {
							Log.e(TAG, "MqttException connectAsync: " + ex.getMessage());
						}
					}
				}
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {

			}				
		};
		
		// The connect blocks until done, and the subscription itself is made from connectComplete.
		connectAsync(mMQTTDiscoveryClient, null, discoveryCallback, mConnectionStatusCallback);
		
		try {
			// Give time for all the devices to report their status
			if (mMQTTDiscoveryClient[0] != null) {
				// If connectAsync left no client, as with no broker URI configured, the empty list
				// returns at once. Otherwise the method listens for the full timeout, 5000 ms by
				// default, then unsubscribes and disconnects with half-second pauses.
				Thread.sleep(mMQTTDeviceDiscoveryTimeout);
				unsubscribeAsync(mMQTTDiscoveryClient[0], mSubTopicStatus);
				Thread.sleep(500);
				disconnectAsync(mMQTTDiscoveryClient[0]);
				Thread.sleep(500);
			}
			
		} catch (Exception ex) {
			Log.e(TAG, "Exception getDeviceList: " + ex.getMessage());
		}		
		return mDeviceList;
	}
	
	
	// MMXBaseService overrides
	@Override
	public void setAddress(String address) {
		// An address such as ns/dev1 splits at its last slash into device ID dev1 and subscribe
		// prefix ns/, and the publish prefix is copied from the static publish topic. With no
		// slash the whole address is the device ID and both prefixes keep their earlier values.
		this.mAddress = address;
		mDeviceID = this.mAddress;
		
		try {
			int lastIndexOfSlash = this.mAddress.lastIndexOf("/");
			if (lastIndexOfSlash >= 0) {
				mDeviceID = this.mAddress.substring(lastIndexOfSlash + 1);
				mSubTopicNS = this.mAddress.substring(0, lastIndexOfSlash + 1);
				mPubTopicNS = mMQTTPublishTopic;
			}
			
		} catch (Exception ex) {
			Log.e(TAG, "Exception setAddress: " + ex.getMessage());
		}

	}

	@Override
	public void initialize(Context context, IMMXServiceAdapter serviceAdapter) {

		this.mContext = context;
		this.mServiceAdapter = serviceAdapter;
	}

	@Override
	public void connect() {
		// A connect is only started from Disconnected or Error; any other state is logged and
		// ignored.
		if ((mConnectionState == MMXConnectionState.Disconnected) || (mConnectionState == MMXConnectionState.Error)) {
			Log.i(TAG, "connecting");
			setConnectionState(MMXConnectionState.Connecting);
			
			MqttCallbackExtended connectionCallback = new MqttCallbackExtended() {

				@Override
				public void connectComplete(boolean reconnect, String serverURI) {
					// Subscriptions are made only while still Connecting, to prefix + device +
					// /Status and prefix + device + /MMSMessage; Connected is set later, when the
					// device's Status message says connected.
					if ((mMQTTConnectionClient[0] != null) && (mConnectionState == MMXConnectionState.Connecting)) {
						mSubTopicDeviceStatus = mSubTopicNS + mDeviceID + "/Status";
						subscribeAsync(mMQTTConnectionClient[0], mSubTopicDeviceStatus);
						mSubTopicDeviceMessage = mSubTopicNS + mDeviceID + "/MMSMessage";
						subscribeAsync(mMQTTConnectionClient[0], mSubTopicDeviceMessage);
						
						try {
							Thread.sleep(500);
						} catch (Exception ex) {
							Log.e(TAG, "Exception connectAsync: " + ex.getMessage());
						}
					}
					
				}

				@Override
				public void connectionLost(Throwable cause) {
					// Automatic reconnect is off, so a lost link ends in Disconnected and needs a
					// new connect call.
					setConnectionState(MMXConnectionState.Disconnected);
				}

				@Override
				public void messageArrived(String topic, MqttMessage message) throws Exception {
					String p = "";
					try {
						p = new String(message.getPayload());
						
					} catch (Exception ex) {
					}
					Log.i(TAG, "Device Topic: " + topic);
					Log.i(TAG, "Device Payload: " + p);
					
					// Status messages drive the state, and MMSMessage payloads are hex text
					// decoded to bytes for setDataReceived; other topics under the prefix are
					// ignored.
					if (topic.startsWith(mSubTopicNS)) {
						if (topic.startsWith(mSubTopicDeviceStatus)) {
							if (p.startsWith("connected")) {
								setConnectionState(MMXConnectionState.Connected);
							} else if (p.startsWith("disconnected")) {
						        // disconnect sleeps and waits on the broker, so it runs on a new
						        // thread and this callback returns without holding up the client's
						        // message delivery.
						        new Thread() {
								    public void run() {
								    	Log.i(TAG, "Disconnect using a thread");
									    disconnect();
								    }
						        }.start();							
							}
							
						} else if (topic.startsWith(mSubTopicDeviceMessage)) {
							try {
						        // A payload that fails to decode is dropped without a log entry.
						        byte[] bytes = TLVParser.getByteArrayFromHexString(p);
						        if (bytes != null) {
						        	setDataReceived(bytes);
						        }
						        
							} catch (Exception ex2) {
							}
						}
					}
				}

				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {

				}
			};

			// Unlike discovery and monitoring, this connect uses the configured client ID, and
			// this instance receives its failures through OnConnectionState.
			connectAsync(mMQTTConnectionClient, mMQTTClientID, connectionCallback, this);
		} else {
			Log.i(TAG, "State is not Disconnected, cannot connect at this time.");
		}
	}

	@Override
	public void disconnect() {
		// The array field is never reassigned, so this branch runs on every call and
		// disconnectAsync skips a null element; the state ends at Disconnected even when the
		// broker disconnect fails.
		if (mMQTTConnectionClient != null) {
			setConnectionState(MMXConnectionState.Disconnecting);
			
			try {
				Thread.sleep(200);
				disconnectAsync(mMQTTConnectionClient[0]);
				
			} catch (Exception ex) {
				Log.e(TAG, "Exception disconnect: " + ex.getMessage());
			}
			
			setConnectionState(MMXConnectionState.Disconnected);	
		}
	}

	@Override
	public void sendData(byte[] dataBuffer) {
		// Bytes travel as hex text, the same form incoming MMSMessage payloads are decoded from.
		String apduData = TLVParser.getHexString(dataBuffer);
		Log.i(TAG, "Sending: " + apduData);
		
		try {
			// Progress is reported at 20 before publishing and 90 once published.
			raiseOnDataProgress(20);
			
			// For publish prefix out and device dev1 both branches give out/dev1/MMSMessage; an
			// empty prefix, left when setAddress saw no slash, gives /dev1/MMSMessage.
			if (mPubTopicNS.endsWith("/")) {
				mPubTopicDeviceMessage = mPubTopicNS + mDeviceID + "/MMSMessage";
			} else {
				mPubTopicDeviceMessage = mPubTopicNS + "/" + mDeviceID + "/MMSMessage";
			}
			// A failed publish throws IllegalStateException, caught below, so progress 90 is not
			// reported.
			publishAsync(mMQTTConnectionClient[0], mPubTopicDeviceMessage, apduData);
			
			raiseOnDataProgress(90);		
		} catch (Exception ex) {
			Log.e(TAG, "Exception sendData: " + ex.getMessage());
		}
	}
	
	
	private void connectAsync(MqttClient[] mqttClients, String mqttClientID, MqttCallbackExtended callback, IConnectionStatusCallback connectionStatusCallback) {	
		boolean tlsConnection = false;
		boolean wsConnection = false;
		
		try {
			// Without a broker URI the slot is cleared and the caller's status callback gets an
			// Error.
			if ((mMQTTBrokerURI == null) || (mMQTTBrokerURI.isEmpty())) {
				mqttClients[0] = null;
				if (connectionStatusCallback != null) {
					connectionStatusCallback.OnConnectionState(MMXConnectionType.MQTT, MMXConnectionState.Error, "MQTT Broker URI is not configured.");
				}
				return;
			}
			
			String mqttScheme = "tcp";
			String mqttServer = "";
			int mqttPort = 1883;
			String mqttSlug = "";
			
			String s = "";
			// mqtt and mqtts map to Paho's tcp and ssl schemes, while ws and wss keep theirs; any
			// other text is used whole as host, port and path under tcp.
			if (mMQTTBrokerURI.startsWith("mqtt://")) {
				mqttScheme = "tcp";
				s = mMQTTBrokerURI.substring(7);
			} else if (mMQTTBrokerURI.startsWith("mqtts://")) {
				mqttScheme = "ssl";
				s = mMQTTBrokerURI.substring(8);				
				tlsConnection = true;
			} else if (mMQTTBrokerURI.startsWith("ws://")) {
				mqttScheme = "ws";
				s = mMQTTBrokerURI.substring(5);
				wsConnection = true;
			} else if (mMQTTBrokerURI.startsWith("wss://")) {
				mqttScheme = "wss";
				s = mMQTTBrokerURI.substring(6);
				tlsConnection = true;
				wsConnection = true;
			} else {
				s = mMQTTBrokerURI;
			}

			// The colon splits host from port, and a slash after it starts a path. For
			// host:8883/path the slash offset puts slashIndex past i, giving port 8883 and path
			// /path; for host:1883 indexOf returns -1, slashIndex becomes i - 1, and the whole
			// rest is the port. A non-numeric port throws and is caught below.
			int i = s.indexOf(":");
			if (i >= 0) {
				int slashIndex = s.substring(i).indexOf("/");
				slashIndex = i + slashIndex;
				if (slashIndex > i) {
					String port = s.substring(i + 1, slashIndex);
					mqttPort = Integer.parseInt(port);
					mqttServer = s.substring(0, i);
					mqttSlug = s.substring(slashIndex);
				} else {
					String port = s.substring(i + 1);
					mqttPort = Integer.parseInt(port);
					mqttServer = s.substring(0, i);
				}
			} else {
				// Without a colon the port stays 1883 and any slash starts the path.
				int slashIndex = s.indexOf("/");
				mqttPort = 1883;
				if (slashIndex >= 0) {
					mqttServer = s.substring(0, slashIndex);
					mqttSlug = s.substring(slashIndex);
				} else {
					mqttServer = s;
				}
			}
			
			// Create Client
			String serverURI = mqttScheme + "://" + mqttServer;
			serverURI = serverURI + ":" + mqttPort + mqttSlug;
			Log.i(TAG, "MQTT Server: " + serverURI);
			Log.i(TAG, "MQTT Port: " + mqttPort);
			Log.i(TAG, "MQTT TLS: " + tlsConnection);
			Log.i(TAG, "MQTT WS: " + wsConnection);
			
			String targetClientID = "";
			// Without a configured ID each connect gets a fresh ID from the device name and a
			// random UUID, so repeated discovery or monitoring runs never reuse one.
			if ((mqttClientID == null) || (mqttClientID.isEmpty())) {
				targetClientID = Build.DEVICE + "-" + UUID.randomUUID().toString();
			} else {
				targetClientID = mqttClientID;
			}
			Log.i(TAG, "MQTT Client ID: " + targetClientID);
			// In-memory persistence keeps in-flight message state only for the life of this
			// client.
			MemoryPersistence persistence = new MemoryPersistence();
			// The previous run's client is disconnected by now; it is closed before it is replaced.
			if (mqttClients[0] != null) {
				try {
					mqttClients[0].close();
				} catch (MqttException closeEx) {
				}
			}
	
			// If anything above throws, mqttClients[0] keeps its earlier value, closed if only this
			// creation failed. If that is null or closed, the connect step reports Error.
			mqttClients[0] = new MqttClient(serverURI, targetClientID, persistence);
		} catch (Exception ex) {
			Log.e(TAG, "Exception connectAsync: " + ex.getMessage());
		}
		
		// Set Options
		MqttConnectOptions connOpts = new MqttConnectOptions();
		// Each connect starts a clean session without earlier subscriptions, and the library does
		// not restore a lost link.
		connOpts.setAutomaticReconnect(false);
		connOpts.setCleanSession(true);
		// An empty username or password is left unset rather than sent as an empty value.
		if ((mMQTTBrokerUsername != null) && (!mMQTTBrokerUsername.isEmpty())) {
			connOpts.setUserName(mMQTTBrokerUsername);
		}
		if ((mMQTTBrokerPassword != null) && (!mMQTTBrokerPassword.isEmpty())) {
			connOpts.setPassword(mMQTTBrokerPassword.toCharArray());
		}
		connOpts.setHttpsHostnameVerificationEnabled(true);

		// TLS is set up only for mqtts and wss, checking server certificates against the Android
		// CA store under TLSv1.2. When certificate data was set, it is loaded as a key store of
		// the configured format, and the same password unlocks its key. If setup throws, no socket
		// factory is set and the connect goes ahead with Paho's default.
		if (tlsConnection) {
			try {
				if (mMQTTClientCertificateData != null) {
					Log.i(TAG, "Initializing Client Certificate Key Store...");
					KeyStore clientKeyStore = KeyStore.getInstance(mMQTTClientCertificateFormat);
					clientKeyStore.load(new ByteArrayInputStream(mMQTTClientCertificateData), mMQTTClientCertificatePassword.toCharArray());
					
					Log.i(TAG, "Initializing Key Managers...");
					KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					kmf.init(clientKeyStore, mMQTTClientCertificatePassword.toCharArray());
					KeyManager[] km = kmf.getKeyManagers();
					
					Log.i(TAG, "Loading CA KeyStore...");					
					KeyStore caKeyStore = KeyStore.getInstance("AndroidCAStore");
					caKeyStore.load(null, null);
	
					SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
	
					Log.i(TAG, "Initializing Trust Manager...");
					String tmAlg = TrustManagerFactory.getDefaultAlgorithm();
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmAlg);
					tmf.init(caKeyStore);
	
					sslContext.init(km, tmf.getTrustManagers(), new SecureRandom());
					
					connOpts.setSocketFactory(sslContext.getSocketFactory());
				} else {
					Log.i(TAG, "Initializing Client Certificate Key Store...");

					Log.i(TAG, "Loading CA KeyStore...");					
					KeyStore caKeyStore = KeyStore.getInstance("AndroidCAStore");
					caKeyStore.load(null, null);
	
					SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
	
					Log.i(TAG, "Initializing Trust Manager...");
					String tmAlg = TrustManagerFactory.getDefaultAlgorithm();
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmAlg);
					tmf.init(caKeyStore);
	
					sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
	
					connOpts.setSocketFactory(sslContext.getSocketFactory());
				}
			} catch (Exception ex) {
			}
		}
		
		// Connect
		try {
			// Failures go to the status callback as Error: an MqttException passes its toString
			// text, and any other exception, such as a null slot, passes its message.
			mqttClients[0].setCallback(callback);
			mqttClients[0].connect(connOpts);
		} catch (MqttException ex) {
			String errorMsg = ex.toString();
			Log.e(TAG, "MqttException connectAsync: " + errorMsg);
			
			if (connectionStatusCallback != null) {
				try {
					Log.i(TAG, "Callback OnConnectionState: " + ex.getMessage());
					connectionStatusCallback.OnConnectionState(MMXConnectionType.MQTT, MMXConnectionState.Error, errorMsg);
				} catch (Exception cbEx) {
					Log.e(TAG, cbEx.getMessage());
				}
			}			
		} catch (Exception ex) {
			Log.e(TAG, "Exception connectAsync: " + ex.getMessage());
			
			if (connectionStatusCallback != null) {
				try {
					Log.i(TAG, "Callback OnConnectionState: " + ex.getMessage());
					connectionStatusCallback.OnConnectionState(MMXConnectionType.MQTT, MMXConnectionState.Error, ex.getMessage());
				} catch (Exception cbEx) {
					Log.e(TAG, cbEx.getMessage());
				}
			}
		}
	}
	
	private void disconnectAsync(MqttClient mqttClient) {
		try {
			if (mqttClient != null) {				
				// Paho's disconnect with a 1000 ms quiesce time lets in-progress work finish
				// before the link closes.
				mqttClient.disconnect(1000);
			}
			
		} catch (MqttException ex) {
			Log.e(TAG, "MqttException disconnectAsync: " + ex.getMessage());
		} catch (Exception ex) {
			Log.e(TAG, "Exception disconnectAsync: " + ex.getMessage());
		}
	}
	
	private void subscribeAsync(MqttClient mqttClient, String subscribeTopic) {
		if (mqttClient != null) {
			try {
				// Failures are only logged, so a connect can succeed with no subscription in
				// place.
				mqttClient.subscribe(subscribeTopic, mMQTTQoS);
				Log.i(TAG, "subscribeAsync: " + subscribeTopic);
				
			} catch (MqttException ex) {
				Log.e(TAG, "MqttException subscribeAsync: " + ex.getMessage());
			} catch (Exception ex) {
				Log.i(TAG, "Exception subscribeAsync: " + ex.getMessage());
			}			
		}
	}
	
	private void unsubscribeAsync(MqttClient mqttClient, String unsubscribeTopic) {
		if (mqttClient != null) {
			try {
				// Only MqttException is caught here; other exceptions reach the caller.
				mqttClient.unsubscribe(unsubscribeTopic);
				
			} catch (MqttException ex) {
				Log.e(TAG, "Exception unsubscribeAsync: " + ex.getMessage());
			}
		}
	}
	
	private void publishAsync(MqttClient mqttClient, String publishTopic, String payload) {
		if (mqttClient != null) {
			try {
				// The payload is the hex string's bytes, sent with the static QoS and not
				// retained; broker errors become IllegalStateException for sendData to catch.
				MqttMessage message = new MqttMessage(payload.getBytes());
				message.setQos(mMQTTQoS);
                message.setRetained(false);
				mqttClient.publish(publishTopic, message);
				
			} catch (MqttException ex) {
				Log.e(TAG, "Exception publishAsync: " + ex.getMessage());
				throw new IllegalStateException(ex);
			}
		}
	}	
}
