/*
 * Follows the device's active non-VPN internet network and derives from it the HTTP proxy host and
 * IPv4 address and a NetworkState that describes the network's addresses, default routes and DNS
 * servers, and whether config rules disable or restart the VPN. A connectivity broadcast receiver
 * sets the active network. A network callback and a proxy-change receiver re-check the proxy and
 * the state of that network. Network and proxy fields are shared under mNetworkLock. Proxy host
 * lookups run on their own chained threads, which wait on that lock until a network is set. Every
 * change is posted to a HandlerThread that calls the registered listeners, so start() must run
 * before events flow, and stop() unregisters everything and resets the proxy state.
 */
package nielsen.metersdk.localvpn.net;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Proxy;
import android.net.ProxyInfo;
import android.net.RouteInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import androidx.annotation.Nullable;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import nielsen.metersdk.localvpn.AddressConstants;
import nielsen.metersdk.localvpn.util.CommonSeps;
import nielsen.metersdk.localvpn.util.CommonStrings;
import nielsen.metersdk.localvpn.util.CrashlyticsUtil;
import nielsen.metersdk.localvpn.util.ThreadCache;
import nielsen.metersdk.localvpn.util.VpnConfigUtil;
import nielsen.metersdk.utilities.NielsenThreadFactory;

import org.json.JSONObject;

/**
 * Network and proxy fields and networkState are read and written under mNetworkLock, while the
 * listener set has its own lock, so delivering notifications on the handler thread never holds the
 * network lock.
 */
@TargetApi(Build.VERSION_CODES.M)
public class NetworkStateController {
	/**
	 * Action of the broadcast sent by disableVPN; this class registers no receiver for it.
	 */
	public static final String ACTION_DISABLE_VPN_INTENT = "com.torvetia.intent.ACTION_DISABLE_VPN_INTENT";

	private static final String LOG_TAG = "VPN:NetworkStateController";

	private final CommonSeps commonSeps = CommonSeps.getInstance();
	private final CommonStrings commonStrings = CommonStrings.getInstance();

	/**
	 * Builders taken from threadCache are reused rather than newly made, so every user clears them
	 * before appending.
	 */
	private final ThreadCache threadCache = ThreadCache.getInstance();

	/**
	 * Records networks from onAvailable and onLost, and supplies the NetworkInfo used in log
	 * output.
	 */
	private final NetworkTracker networkTracker = NetworkTracker.getInstance();

	private final Intent DISABLE_VPN_INTENT = new Intent(ACTION_DISABLE_VPN_INTENT);

	private final IntentFilter proxyChangeIntentFilter =
			new IntentFilter(Proxy.PROXY_CHANGE_ACTION);

	private final IntentFilter connectivityIntentFilter =
			new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

	/**
	 * The callback only covers networks that have internet capability and are not VPNs, so VPN
	 * networks never trigger it.
	 */
	private final NetworkRequest networkRequest =
		new NetworkRequest.Builder()
			.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
			.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
			.build();

	/**
	 * Resolves the current proxy host to an IPv4 address off the calling thread. Each new task is
	 * given the previous lookup thread and interrupts and joins it first. Only one lookup runs at
	 * a time, and an older result can't land after a newer one.
	 */
	private class GetProxyIpTask implements Runnable {
		private static final String LOG_TAG = "XRO:GetProxyIpTask";

		Thread mPrevIpThread;

		GetProxyIpTask(Thread prevIpThread) {
			mPrevIpThread = prevIpThread;
		}

		@Override
		public void run() {
			try {
				// Set true at the start of each run and false only when an unexpected exception
				// escapes; isLastAttempt reports it.
				lastAttempt = true;
				// stop the previous lookup thread before starting this one
				if (mPrevIpThread != null) {
					mPrevIpThread.interrupt();
					// If this thread is interrupted while waiting for the previous lookup, it
					// quits without looking anything up.
					try {
						mPrevIpThread.join();
					} catch (InterruptedException ex) {
						Log.d(LOG_TAG, "InterruptedException", ex);
						return;
					}
				}

				ProxyInfo proxy;
				// Blocks until setActiveNetwork stores a network and calls notifyAll; an interrupt
				// from stop or a newer task ends the wait and the run. mProxy is copied under the
				// lock because updateProxyLocked and stop replace it.
				synchronized (mNetworkLock) {
					while (mNetwork == null) {
						try {
							mNetworkLock.wait();
						} catch (InterruptedException ex) {
							Log.d(LOG_TAG, "InterruptedException", ex);
							return;
						}
					}
					proxy = mProxy;
				}
				// With no proxy, only a log line is written and the published IP and host stay as
				// they were.
				if (proxy != null) {
					final AddressConstants addressConstants = AddressConstants.getInstance();
					// The sentinel is the starting value, and a later reference comparison against
					// it tells whether any lookup succeeded.
					InetAddress proxyIpAddress = addressConstants.DEFAULT_INET_ADDRESS;
					String host = proxy.getHost();
					if (host != null) {
                        Log.d(LOG_TAG, RUN_GET_PROXY_IP_TASK);
						// An empty host is not published here; it is handled after the lookups.
						if (!host.equalsIgnoreCase(""))
							setProxyHost(host);
						// Up to 5 tries, with a 3000 ms sleep before each retry, so the worst case
						// is 4 sleeps (12 s) plus lookup time. Only an IPv4 result ends the loop;
						// an IPv6 answer counts as a miss and the lookup is retried.
						for (int i = 0; i < IP_RETRY_ATTEMPTS; i++) {
							try {
								if (i > 0) {
									Thread.sleep(IP_RETRY_DELAY);
								}
								InetAddress newProxyIp = InetAddress.getByName(host);
								if (newProxyIp instanceof Inet4Address) {
									proxyIpAddress = newProxyIp;
									break;
								}
							} catch (UnknownHostException ex) {
								Log.e(LOG_TAG, "UnknownHostException", ex);
							} catch (InterruptedException ex) {
								Log.e(LOG_TAG, "InterruptedException", ex);
								Thread.currentThread().interrupt();
								break;
							}
						}
						// An interrupted task publishes nothing, so a stale lookup cannot
						// overwrite the result of a newer one.
						if (!Thread.currentThread().isInterrupted()) {
							// Reference comparison: any resolved address object differs from the
							// sentinel, so this branch means a lookup succeeded.
							if (proxyIpAddress != addressConstants.DEFAULT_INET_ADDRESS) {
								setProxyIp(proxyIpAddress);
							}
							else if (host.equalsIgnoreCase("")) {
								setProxyIp(addressConstants.DEFAULT_INET_ADDRESS);
							}
							else {
								setProxyIp(addressConstants.DEFAULT_INET_ADDRESS);
								setProxyHost(host);
							}
						}
					}
				}
				else {
					Log.d(LOG_TAG, RUN_GET_PROXY_IP_TASK_PROXY_IS_NULL);
				}
			} catch (Exception ex) {
				lastAttempt = false;
				Log.e(LOG_TAG, "Exception", ex);
			}

		}
	}

	/**
	 * A system proxy change re-reads the proxy of the current network, or the default proxy, under
	 * the network lock.
	 */
	private final BroadcastReceiver mProxyChangeReceiver =
			new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					try {
						synchronized (mNetworkLock) {
							updateProxyLocked();
						}
					}
					catch (Exception ex) {
						Log.e(LOG_TAG, "Exception", ex);
					}
				}
			};

	private final ConnectivityManager.NetworkCallback mNetworkCallback =
		new ConnectivityManager.NetworkCallback() {
			private final String NETWORK_CALLBACK_ON_AVAILABLE = "NetworkCallback.onAvailable ";
			private final String NETWORK_CALLBACK_ON_LOST = "NetworkCallback.onLost";
			private final String NETWORK_CALLBACK_ON_LINK_PROPERTIES_CHANGED = "NetworkCallback.onLinkPropertiesChanged";
			private final String NETWORK_CALLBACK_ON_LOSING = "NetworkCallback.onLosing";

			@Override
            public void onAvailable(Network network) {
				// This callback never changes mNetwork; only setActiveNetwork does. It records the
				// network and posts NETWORK_AVAILABLE.
				networkTracker.add(network);
				trackNetworksState(NETWORK_CALLBACK_ON_AVAILABLE, network);
				// The handler is null before start and after stop, and in that case nothing is
				// posted.
				if (mNotificationHandler !=null) mNotificationHandler.obtainMessage(NETWORK_AVAILABLE).sendToTarget();
            }

            @Override
            public void onLost(Network network) {
				networkTracker.remove(network);
				trackNetworksState(NETWORK_CALLBACK_ON_LOST, network);
            }

            @Override
            public void onLinkPropertiesChanged(Network network,
                                                LinkProperties properties) {
				trackNetworksState(NETWORK_CALLBACK_ON_LINK_PROPERTIES_CHANGED, network);
				synchronized (mNetworkLock) {
					// Only the network chosen as active gets its proxy and VPN state re-evaluated;
					// changes on any other network are only logged.
					if (network.equals(mNetwork)) {
						updateProxyLocked();
						checkVPNEnabledLocked();
					}
				}
				// NETWORK_AVAILABLE is posted again whenever link properties change on a connected
				// network, so listeners can get several availability notices for one network.
				NetworkInfo ni = getConnectivityManager().getNetworkInfo(network);
				if (ni != null){
					if (ni.isConnected()) {
						if (mNotificationHandler != null){
							mNotificationHandler.obtainMessage(NETWORK_AVAILABLE).sendToTarget();
						}
					}
				}
            }

			@Override
			public void onLosing(Network network, int maxMsToLive) {
				trackNetworksState(NETWORK_CALLBACK_ON_LOSING, network);
			}
		};

	/**
	 * This receiver is what sets mNetwork while the controller runs: each connectivity broadcast
	 * passes the system's current active network, or null when there is none, to setActiveNetwork.
	 */
	private final BroadcastReceiver mConnectivityReceiver =
			new BroadcastReceiver() {
				private final String CONNECTIVITY_RECEIVER_NETWORK_CHANGED = "ConnectivityReceiver: network changed";
				private final String CONNECTIVITY_RECEIVER_EXTRA_NO_CONNECTIVITY = "ConnectivityReceiver: EXTRA_NO_CONNECTIVITY ";
				private final String CONNECTIVITY_RECEIVER_EXTRA_OTHER_NETWORK_INFO = " ConnectivityReceiver: EXTRA_OTHER_NETWORK_INFO";

				@Override
				public void onReceive(Context context, Intent intent) {
					try {
						trackNetworksState(CONNECTIVITY_RECEIVER_NETWORK_CHANGED, null);
						setActiveNetwork(getConnectivityManager().getActiveNetwork());
						if (intent.hasExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
							Log.d(LOG_TAG, CONNECTIVITY_RECEIVER_EXTRA_NO_CONNECTIVITY +
									intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
						}
						if (intent.hasExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO)) {
							//noinspection deprecation
							NetworkInfo  ani = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
							// trackNetworksState above already filled this same builder, so it is
							// cleared before the extra NetworkInfo is logged.
							StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
							stringBuilder.delete(0, stringBuilder.length());
							stringBuilder.append(CONNECTIVITY_RECEIVER_EXTRA_OTHER_NETWORK_INFO);
							printNetworkInfo(ani, stringBuilder);
							Log.d(LOG_TAG, stringBuilder.toString());
						}
					}
					catch (Exception ex) {
						Log.e(LOG_TAG, "Exception", ex);
					}
				}
			};

	/**
	 * Lookup retry settings: 5 attempts, with 3000 ms between attempts.
	 */
	private final int IP_RETRY_ATTEMPTS = 5;

	private final int IP_RETRY_DELAY = 3 * 1000;

	/**
	 * Message codes 1 to 5 are the Message.what values that NotificationHandler switches on, so
	 * they must stay distinct.
	 */
	private final int PROXY_IP_CHANGED = 1;

	private final int PROXY_HOST_CHANGED = 2;

	private final int IPVX_CHANGED = 3;

	private final int NETWORK_AVAILABLE = 4;

	private final int NETWORK_CHANGED = 5;

	private final String NO_DEFAULT_ROUTE = "No Default Route";
	private final String RUN_GET_PROXY_IP_TASK = "run - proxy != null -> try getHost()";
	private final String RUN_GET_PROXY_IP_TASK_PROXY_IS_NULL = "run - proxy = mProxy = null";

	private final String SET_ACTIVE_NETWORK_ = "setActiveNetwork: ";
	private final String GET_IPVX_ADDRESS = "getIPvXAddress: ";
	private final String ACTIVE_NETWORK_LINK_ADDRESS = "    Active network LinkAddress = ";
	private final String ACTIVE_NETWORK_LINK_PROPERTIES = "    Active network LinkProperties = null";
	private final String GET_TYPE_NAME = "    getTypeName = ";
	private final String GET_EXTRA_INFO = "    getExtraInfo = ";
	private final String IS_CONNECTED = "    isConnected = ";
	private final String IS_CONNECTED_OR_CONNECTING = "    isConnectedOrConnecting = ";
	private final String IS_AVAILABLE = "    isAvailable = ";
	private final String GET_REASON = "    getReason = ";
	private final String IS_FAILOVER = "    isFailover = ";
	private final String GET_DETAILED_STATE = "    getDetailedState = ";
	private final String GET_TYPE = "    getType = ";

	private final String HAS_IPVX_DEFAULT_ROUTE = "hasIPvXDefaultRoute: ";
	private final String HAS_IPVX_DNS_SERVER = "hasIPvXDnsServer: ";
	private final String TRACK_NETWORK_STATE = " trackNetworksState: network ";
	private final String TRACK_NETWORK_STATE_ACTIVE = " trackNetworksState: ACTIVE network ";
	private final String _NOTIFICATION = ".Notification";

	/**
	 * Builds one multi-line log entry: the event prefix, then the given network's addresses and
	 * info (skipped for null), then the active network's. If reading the active network fails, the
	 * error is reported and whatever was built so far is still logged.
	 */
	private void trackNetworksState(String prefix, @Nullable Network network) {
		StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
		stringBuilder.delete(0, stringBuilder.length());
		stringBuilder.append(prefix);
		stringBuilder.append('\n');

		if (network != null) {
			stringBuilder.append(TRACK_NETWORK_STATE);
			stringBuilder.append(network);
			stringBuilder.append('\n');
			printNetworkInfo(network, stringBuilder);
		}
		try {
			Network net = getConnectivityManager().getActiveNetwork();
			stringBuilder.append(TRACK_NETWORK_STATE_ACTIVE);
			stringBuilder.append(net);
			stringBuilder.append('\n');
			printNetworkInfo(net, stringBuilder);
		} catch (Throwable ex) {
			CrashlyticsUtil.getInstance().e(LOG_TAG, "Exception", ex);
		}
		Log.d(LOG_TAG, stringBuilder.toString());
	}

	/**
	 * Appends one labelled line per NetworkInfo property; a null NetworkInfo appends nothing.
	 */
	private void printNetworkInfo(@Nullable NetworkInfo ni, StringBuilder stringBuilder) {
		if (ni == null) {
			return;
		}
		stringBuilder.append(GET_TYPE_NAME);
		stringBuilder.append(ni.getTypeName());
		stringBuilder.append('\n');
		stringBuilder.append(GET_EXTRA_INFO);
		stringBuilder.append(ni.getExtraInfo());
		stringBuilder.append('\n');
		stringBuilder.append(IS_CONNECTED);
		stringBuilder.append(ni.isConnected());
		stringBuilder.append('\n');
		stringBuilder.append(IS_CONNECTED_OR_CONNECTING);
		stringBuilder.append(ni.isConnectedOrConnecting());
		stringBuilder.append('\n');
		stringBuilder.append(IS_AVAILABLE);
		stringBuilder.append(ni.isAvailable());
		stringBuilder.append('\n');
		stringBuilder.append(GET_REASON);
		stringBuilder.append(ni.getReason());
		stringBuilder.append('\n');
		stringBuilder.append(IS_FAILOVER);
		stringBuilder.append(ni.isFailover());
		stringBuilder.append('\n');
		stringBuilder.append(GET_DETAILED_STATE);
		stringBuilder.append(ni.getDetailedState());
		stringBuilder.append('\n');
		stringBuilder.append(GET_TYPE);
		stringBuilder.append(ni.getType());
		stringBuilder.append('\n');
	}

	/**
	 * For each link address, writes the address, its flag lines, and then
	 * "flags,prefixLength,scope". If the link properties can't be read, for example when they are
	 * null and getLinkAddresses throws, the loop output is cut short and a placeholder line is
	 * added. NetworkInfo from the tracker is appended in either case.
	 */
	private void printNetworkInfo(@Nullable Network network, StringBuilder stringBuilder) {
		try {
			ConnectivityManager cm = getConnectivityManager();
			LinkProperties linkProperties = cm.getLinkProperties(network);
			List<LinkAddress> addresses = linkProperties.getLinkAddresses();
			for (int i = 0, size = addresses.size(); i < size; i++) {
				LinkAddress linkAddress = addresses.get(i);

				stringBuilder.append(ACTIVE_NETWORK_LINK_ADDRESS);
				stringBuilder.append(linkAddress);
				stringBuilder.append('\n');
				printInetAddress(linkAddress.getAddress(), stringBuilder);
				stringBuilder.append(linkAddress.getFlags());
				stringBuilder.append(',');
				stringBuilder.append(linkAddress.getPrefixLength());
				stringBuilder.append(',');
				stringBuilder.append(linkAddress.getScope());
				stringBuilder.append('\n');
			}
		} catch (Throwable ex) {
			stringBuilder.append(ACTIVE_NETWORK_LINK_PROPERTIES);
			stringBuilder.append('\n');
		}
		// noinspection deprecation
		printNetworkInfo(networkTracker.getNetworkInfo(getConnectivityManager(), network), stringBuilder);
	}

	/**
	 * Writes two comma-separated lines of booleans: loopback, multicast, any-local, link-local and
	 * site-local, then the five multicast scopes (global, link, node, org, site). Null writes
	 * nothing.
	 */
	private void printInetAddress(@Nullable InetAddress inetAddress, StringBuilder stringBuilder) {
		if (inetAddress == null) {
			return;
		}
		stringBuilder.append(inetAddress.isLoopbackAddress());
		stringBuilder.append(',');
		stringBuilder.append(inetAddress.isMulticastAddress());
		stringBuilder.append(',');
		stringBuilder.append(inetAddress.isAnyLocalAddress());
		stringBuilder.append(',');
		stringBuilder.append(inetAddress.isLinkLocalAddress());
		stringBuilder.append(',');
		stringBuilder.append(inetAddress.isSiteLocalAddress());
		stringBuilder.append('\n');
		stringBuilder.append(inetAddress.isMCGlobal());
		stringBuilder.append(',');
		stringBuilder.append(inetAddress.isMCLinkLocal());
		stringBuilder.append(',');
		stringBuilder.append(inetAddress.isMCNodeLocal());
		stringBuilder.append(',');
		stringBuilder.append(inetAddress.isMCOrgLocal());
		stringBuilder.append(',');
		stringBuilder.append(inetAddress.isMCSiteLocal());
		stringBuilder.append('\n');
	}

	/**
	 * Guards mChangeListeners, which is made on the first add and set back to null when the last
	 * listener is removed.
	 */
	private final Object mChangeListenersLock = new Object();
	private HashSet<NetworkStateChangeListener> mChangeListeners;
	/**
	 * Last state that was published with IPVX_CHANGED, or UNKNOWN_NETWORK_STATE until then.
	 */
	private NetworkState networkState;
	private boolean lastAttempt;
	/**
	 * Starts true, so a first check that finds no restart rule counts as a change and publishes
	 * IPVX_CHANGED.
	 */
	private boolean lastRestartRequired;

	public boolean isLastAttempt() {
		return lastAttempt;
	}

	/**
	 * Writes mProxy without the lock. updateProxyLocked compares against this value, so setting
	 * the same proxy the system reports stops the next update from starting a lookup.
	 */
	public void setProxy (ProxyInfo proxy) {
		mProxy = proxy;
	}

	private final Object mNetworkLock = new Object();
	private Network mNetwork;
	private ProxyInfo mProxy;
	/**
	 * The sentinel is compared by reference in setProxyIp and isProxyEnabled, so any other
	 * InetAddress object, even an equal one, counts as a change or as an enabled proxy.
	 */
	private InetAddress mProxyIp = AddressConstants.getInstance().DEFAULT_INET_ADDRESS;
	private String mProxyHost = "";


	private HandlerThread mNotificationThread;
	private @Nullable Handler mNotificationHandler;
	/**
	 * The latest lookup thread; the next task receives it so it can interrupt and join it.
	 */
	private Thread mProxyIpThread;

	public Thread getProxyIpThread() {
		return mProxyIpThread;
	}

	private Context mContext;

	/**
	 * Only stores the context; nothing is registered or started until start().
	 */
	public NetworkStateController(Context context) {
		mContext = context;
		networkState = NetworkState.UNKNOWN_NETWORK_STATE;
		lastRestartRequired = true;
	}

	/**
	 * Null is ignored, and adding the same listener twice keeps one entry because the set is a
	 * HashSet.
	 */
	public void addChangeListener(NetworkStateChangeListener listener) {
		if (listener == null) return;
		synchronized (mChangeListenersLock) {
			if (mChangeListeners == null)
				mChangeListeners = new HashSet<>();
			mChangeListeners.add(listener);
		}
	}

	public void removeChangeListener(NetworkStateChangeListener listener) {
		if (listener == null) return;
		synchronized (mChangeListenersLock) {
			mChangeListeners.remove(listener);
			if (mChangeListeners.isEmpty()) mChangeListeners = null;
		}
	}

	public InetAddress getProxyIp() {
		synchronized (mNetworkLock) {
			return mProxyIp;
		}
	}

	public String getProxyHost() {
		synchronized (mNetworkLock) {
			return mProxyHost;
		}
	}

	/**
	 * A proxy counts as enabled when the IP is not the sentinel object or the host is non-empty.
	 * For example, host "proxy.lan" that failed to resolve gives true through the host alone.
	 */
	public boolean isProxyEnabled() {
		synchronized (mNetworkLock) {
			return (mProxyIp != AddressConstants.getInstance().DEFAULT_INET_ADDRESS) || !mProxyHost.equalsIgnoreCase("");
		}
	}

	private ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Returns null when there is no ConnectivityManager, no active network, or the call throws. It
	 * reads mNetwork without locking, so callers hold mNetworkLock.
	 */
	private LinkProperties getLinkProperties() {
		LinkProperties linkProperties = null;
		ConnectivityManager connectivityManager = getConnectivityManager();
		if (connectivityManager != null) {
			if (mNetwork != null) {
				try {
					linkProperties = connectivityManager.getLinkProperties(mNetwork);
				} catch (Throwable ex) {
					CrashlyticsUtil.getInstance().e(LOG_TAG, "Exception", ex);
				}
			}
		}
		return linkProperties;
	}

	/**
	 * The HandlerThread must be started before NotificationHandler is built, because the handler
	 * takes the thread's looper. Receivers and the callback are registered afterwards, so the
	 * first events already have a handler to post to.
	 */
	public void start() {
		// Exceptions that escape the looper are sent to the error reporter instead of propagating
		// out of the thread.
		mNotificationThread = new HandlerThread(LOG_TAG + _NOTIFICATION) {
			@Override
			public void run() {
				try {
					super.run();
				} catch (Exception ex) {
					CrashlyticsUtil.getInstance().e(LOG_TAG, "Exception", ex);
				}
			}
		};
		mNotificationThread.start();
		mNotificationHandler = new NotificationHandler();
		mContext.registerReceiver(mProxyChangeReceiver, proxyChangeIntentFilter);
		getConnectivityManager().registerNetworkCallback(networkRequest, mNetworkCallback);
		mContext.registerReceiver(mConnectivityReceiver, connectivityIntentFilter);
	}

	/**
	 * Unregistering first stops new events. The interrupt makes a running lookup drop its result,
	 * or ends its wait for a network. Proxy fields are reset to the sentinel and "" without
	 * notifying anyone. Because the handler is nulled, any later notifyListeners call does
	 * nothing.
	 */
	public void stop() {
		mContext.unregisterReceiver(mProxyChangeReceiver);
		getConnectivityManager().unregisterNetworkCallback(mNetworkCallback);
		mContext.unregisterReceiver(mConnectivityReceiver);
		if (mProxyIpThread != null){
			mProxyIpThread.interrupt(); // stop mProxyIPThread address request
		}
		synchronized (mNetworkLock) {
			mNetwork = null;
			mProxy = null;
			mProxyIp = AddressConstants.getInstance().DEFAULT_INET_ADDRESS;
			mProxyHost = "";
		}
		mNotificationThread.quit();
		mNotificationHandler = null;
	}

	/**
	 * Called from updateProxyLocked while mNetworkLock is held, so the new task cannot read
	 * mNetwork or mProxy until the caller releases the lock.
	 */
	private void updateProxyIp() {
		mProxyIpThread = NielsenThreadFactory.getInstance().getInstance(
												new GetProxyIpTask(mProxyIpThread),
												LOG_TAG);
		mProxyIpThread.start();
	}

	/**
	 * Uses reference comparison, and notifies outside the lock only when the stored object
	 * actually changes.
	 */
	private void setProxyIp(final InetAddress proxyIp) {
		boolean update;
		synchronized (mNetworkLock) {
			update = (mProxyIp != proxyIp);
			if (update) {
				mProxyIp = proxyIp;
			}
		}
		if (update) notifyListeners(PROXY_IP_CHANGED, proxyIp);
	}

	/**
	 * Compares case-insensitively, so "Proxy.Lan" after "proxy.lan" is no change and sends no
	 * notification.
	 */
	private void setProxyHost(final String proxyHost) {
		boolean update;
		synchronized (mNetworkLock) {
			update = !mProxyHost.equalsIgnoreCase(proxyHost);
			if (update) {
				mProxyHost = proxyHost;
			}
		}
		if (update) notifyListeners(PROXY_HOST_CHANGED, proxyHost);
	}

	/**
	 * Objects.equals also handles null on either side. When the network changes, the proxy and VPN
	 * state are re-evaluated, and notifyAll wakes lookup tasks waiting for a network; if the new
	 * value is null they go back to waiting.
	 */
	private void setActiveNetwork(Network network) {
		synchronized (mNetworkLock) {
			StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
			stringBuilder.delete(0, stringBuilder.length());
			Log.d(LOG_TAG, stringBuilder.append(SET_ACTIVE_NETWORK_)
					.append(mNetwork).append(" -> ").append(network).toString());
			if (!Objects.equals(network, mNetwork)) {
				mNetwork = network;
				updateProxyLocked();
				checkVPNEnabledLocked();
				mNetworkLock.notifyAll();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void updateProxyLocked() {
		ProxyInfo newProxy = null;
		LinkProperties linkProperties = getLinkProperties();
		if (linkProperties != null) {
			newProxy = linkProperties.getHttpProxy();
		}
		else {
			ConnectivityManager connectivityManager = getConnectivityManager();
			if (connectivityManager != null) {
				try {
					newProxy = connectivityManager.getDefaultProxy();
				} catch (Throwable ex) {
					CrashlyticsUtil.getInstance().e(LOG_TAG, "Exception", ex);
				}
			}
		}
		AddressConstants addressConstants = AddressConstants.getInstance();
		if (!Objects.equals(newProxy, mProxy)) {
			mProxy = newProxy;
			if (mProxy != null) {
				updateProxyIp();
			}
			else {
				setProxyIp(addressConstants.DEFAULT_INET_ADDRESS);
				setProxyHost("");
			}
		}
		// This also clears the IP and host when mProxy was already null but they still hold older
		// values. The setters notify only on a real change, so repeating the calls causes no
		// duplicate messages.
		if (mProxy == null) {
			setProxyIp(addressConstants.DEFAULT_INET_ADDRESS);
			setProxyHost("");
		}
	}

	private int inetAddressToInt(final Inet4Address inetAddress) {
		byte[] inetAddressBytes = inetAddress.getAddress();
		return (((inetAddressBytes[0] & 0xff) << 24)	// big endian (left to right) address bytes
				| ((inetAddressBytes[1] & 0xff) << 16)
				| ((inetAddressBytes[2] & 0xff) << 8)
				| (inetAddressBytes[3] & 0xff));
	}

	/**
	 * The caller must hold mNetworkLock. Returns without notifying when there is no network or no
	 * link properties. Otherwise it builds a fresh NetworkState. The stored state is replaced and
	 * IPVX_CHANGED is sent only when an enabled flag or the restart flag differs. Otherwise
	 * NETWORK_CHANGED carries the new state and the stored one is kept.
	 */
	private void checkVPNEnabledLocked() {
		if (mNetwork == null) return;

		LinkProperties linkProperties = getLinkProperties();
		if (linkProperties == null) return;

		NetworkInfo networkInfo = getConnectivityManager().getNetworkInfo(mNetwork);
		// "Unknown" is used both when NetworkInfo is missing and when its type name is null. This
		// string is what the type_name rules are matched against.
		String typeName = "Unknown";
		if (networkInfo != null) {
			typeName = networkInfo.getTypeName();
			if (typeName == null) typeName = "Unknown";
		}

		StringBuilder stringBuilder = new StringBuilder();

		NetworkState tempNetworkState;

		boolean[] isIPvXEnabledArray = getIPvXAddressArray(linkProperties);

		VpnConfigUtil vpnConfig = VpnConfigUtil.getInstance();
		// The same rule list and the network's IPv6-address flag go to both matchers, which differ
		// only in the action they look for.
		List<JSONObject> disabledNetworks = vpnConfig.getVpnConfigForDevice(mContext);

		boolean isVpnEnable = !isVpnDisabledForDevice(disabledNetworks,
				isIPvXEnabledArray[1], typeName, stringBuilder);

		boolean isVpnRestartRequired = isVpnRestartRequiredForDevice(disabledNetworks,
				isIPvXEnabledArray[1], typeName, stringBuilder);

		// IPv4 counts as enabled only with an IPv4 address, no matching disable rule and an IPv4
		// default route. For example, an IPv4 address and route with a matching "disable" rule for
		// this type name gives false.
		boolean[] hasIpvXDefaultRouteArray = hasIPvXDefaultRoute(linkProperties);

		boolean[] hasIpvXDnsServerArray = hasIPvXDnsServer(linkProperties);

		// IPv6 is always reported as disabled
		boolean[] isIpvXEnabled = new boolean[] {
				isIPvXEnabledArray[0] &&
						isVpnEnable &&
						hasIpvXDefaultRouteArray[0],
				false
		};

		boolean isPrivateDnsActive = hasPrivateDns();

		tempNetworkState = new NetworkState(
				linkProperties.getInterfaceName(),
				typeName,
				isIpvXEnabled,
				isIPvXEnabledArray,
				hasIpvXDefaultRouteArray,
				hasIpvXDnsServerArray,
				isVpnEnable,
				isVpnRestartRequired, isPrivateDnsActive);
		NetworkState networkState = tempNetworkState;

		// Only the enabled flags and the restart flag decide IPVX_CHANGED. Changes to the
		// interface, DNS servers or private DNS go out as NETWORK_CHANGED.
		boolean[] instanceIsIPvXEnabled = this.networkState.isIPvXEnabledArray;
		if ((instanceIsIPvXEnabled[0] != isIpvXEnabled[0]) ||
				(instanceIsIPvXEnabled[1] != isIpvXEnabled[1]) ||
				(lastRestartRequired != isVpnRestartRequired)) {
			this.networkState = networkState;
			lastRestartRequired = isVpnRestartRequired;
			Log.d(LOG_TAG, networkState.toString(stringBuilder));
			notifyListeners(IPVX_CHANGED, networkState);
		}
		else {
			notifyListeners(NETWORK_CHANGED, networkState);
		}
	}

	/**
	 * Scans rules in order, and the first match wins. A rule matches when its action is exactly
	 * "disable" (case-sensitive) and either its type_name equals typeName exactly, or it has no
	 * type_name but has an IPv6Address key while the network has an IPv6 address. Only the key's
	 * presence is checked. A rule whose type_name differs is skipped even if it has IPv6Address.
	 * JSON errors or a null list are caught and give false.
	 */
	public boolean isVpnDisabledForDevice(List<JSONObject> disableNetworks, boolean isIpv6Enabled, String typeName, StringBuilder stringBuilder) {
		boolean flag = false;
		try {
			VpnConfigUtil vpnConfigUtil = VpnConfigUtil.getInstance();
			int i;
			int size = disableNetworks.size();
			if (size > 0) {
				for (i = 0; i < size; i++) {
					JSONObject jSONObject = disableNetworks.get(i);
					if (jSONObject.has("action") && jSONObject.getString("action").compareTo("disable") == 0) {
						if (jSONObject.has("type_name")) {
							if (jSONObject.getString("type_name").compareTo(typeName) == 0) {
								flag = true;
								stringBuilder.delete(0, stringBuilder.length());
								stringBuilder.append("Disabled VPN from ");
								stringBuilder.append("type_name");
								stringBuilder.append(typeName);
								Log.d(LOG_TAG, stringBuilder.toString());
								break;
							}
						} else if (jSONObject.has("IPv6Address") && isIpv6Enabled) {
							flag = true;
							stringBuilder.delete(0, stringBuilder.length());
							stringBuilder.append("Disabled VPN from ");
							stringBuilder.append("IPv6Address");
							Log.d(LOG_TAG, stringBuilder.toString());
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception", e);
		}
		return flag;
	}

	/**
	 * Same matching as isVpnDisabledForDevice, but for rules whose action is exactly "restart".
	 * For example, {"action":"restart","type_name":"WIFI"} gives true only when typeName is
	 * "WIFI".
	 */
	public boolean isVpnRestartRequiredForDevice(List<JSONObject> disableNetworks, boolean isIpv6Enabled, String typeName, StringBuilder stringBuilder) {
		boolean flag = false;
		try {
			VpnConfigUtil vpnConfigUtil = VpnConfigUtil.getInstance();
			int size = disableNetworks.size();
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					JSONObject jSONObject = disableNetworks.get(i);
					if (jSONObject.has("action") && jSONObject.getString("action").compareTo("restart") == 0) {
						if (jSONObject.has("type_name")) {
							if (jSONObject.getString("type_name").compareTo(typeName) == 0) {
								flag = true;
								stringBuilder.delete(0, stringBuilder.length());
								stringBuilder.append("Restart VPN from ");
								stringBuilder.append("type_name");
								stringBuilder.append(typeName);
								Log.d(LOG_TAG, stringBuilder.toString());
								break;
							}
						} else if (jSONObject.has("IPv6Address") && isIpv6Enabled) {
							flag = true;
							stringBuilder.delete(0, stringBuilder.length());
							stringBuilder.append("Restart VPN from ");
							stringBuilder.append("IPv6Address");
							Log.d(LOG_TAG, stringBuilder.toString());
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception", e);
		}
		return flag;
	}

	/**
	 * Returns the state stored at the last IPVX_CHANGED, not the most recent NETWORK_CHANGED one.
	 */
	public NetworkState getNetworkState() {
		synchronized (mNetworkLock) {
			return networkState;
		}
	}

	/**
	 * Index 0 is true if any link address is IPv4, and index 1 if any is IPv6. No scope is
	 * checked, so a link-local IPv6 address alone sets index 1.
	 */
	private boolean[] getIPvXAddressArray(LinkProperties linkProperties) {
		StringBuilder stringBuilder = new StringBuilder();
		boolean[] isIpvXArray = new boolean[] {false, false};
		List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
		int index = 0;
		int size = linkAddresses.size();
		while (index < size) {
			LinkAddress linkAddress = linkAddresses.get(index);
			InetAddress inetAddress = linkAddress.getAddress();
			stringBuilder.delete(0, stringBuilder.length());
			stringBuilder.append(linkAddress);
			stringBuilder.append('\n');
			printInetAddress(inetAddress, stringBuilder);
			Log.d(LOG_TAG, GET_IPVX_ADDRESS + stringBuilder.toString());
			if (inetAddress instanceof Inet4Address) {
				isIpvXArray[0] = true;
			} else if (inetAddress instanceof Inet6Address) {
				isIpvXArray[1] = true;
			}
			index++;
		}
		stringBuilder.delete(0, stringBuilder.length());
		Log.d(LOG_TAG, stringBuilder.append(GET_IPVX_ADDRESS).append(isIpvXArray[0]).append('&').append(isIpvXArray[1]).toString());
		return isIpvXArray;
	}

	private boolean[] hasIPvXDefaultRoute(LinkProperties linkProperties) {
		StringBuilder stringBuilder = new StringBuilder();
		boolean[] hasDefaultRouteArray = new boolean[] {false, false};
		int defaultRouteCount = 0;
		List<RouteInfo> routes = linkProperties.getRoutes();
		int size = routes.size();
		for (int index = 0; index < size; index++) {
			RouteInfo routeInfo = routes.get(index);
			if (routeInfo.isDefaultRoute()) {
				stringBuilder.delete(0, stringBuilder.length());
				Log.d(LOG_TAG, stringBuilder.append(HAS_IPVX_DEFAULT_ROUTE).append(routeInfo).toString());
				InetAddress destinationAddress = routeInfo.getDestination().getAddress();
				if (destinationAddress instanceof Inet4Address) {
					hasDefaultRouteArray[0] = true;
				} else if (destinationAddress instanceof Inet6Address) {
					hasDefaultRouteArray[1] = true;
				}
				defaultRouteCount += 1;
			}
		}
		// without a default route, a single route is treated as the default one
		if ((defaultRouteCount == 0) && (size == 1)) {
			RouteInfo routeInfo = routes.get(0);
			InetAddress destinationAddress = routeInfo.getDestination().getAddress();
			if (destinationAddress instanceof Inet4Address) {
				CrashlyticsUtil.getInstance().e(LOG_TAG, NO_DEFAULT_ROUTE, new Exception());
				stringBuilder.delete(0, stringBuilder.length());
				Log.d(LOG_TAG, stringBuilder.append(HAS_IPVX_DEFAULT_ROUTE).append(routeInfo).toString());
				hasDefaultRouteArray[0] = true;
			} else if (destinationAddress instanceof Inet6Address) {
				CrashlyticsUtil.getInstance().e(LOG_TAG, NO_DEFAULT_ROUTE, new Exception());
				stringBuilder.delete(0, stringBuilder.length());
				Log.d(LOG_TAG, stringBuilder.append(HAS_IPVX_DEFAULT_ROUTE).append(routeInfo).toString());
				hasDefaultRouteArray[1] = true;
			}
		}
		stringBuilder.delete(0, stringBuilder.length());
		Log.d(LOG_TAG, stringBuilder.append(HAS_IPVX_DEFAULT_ROUTE).append(hasDefaultRouteArray[0]).append('&').append(hasDefaultRouteArray[1]).toString());
		return hasDefaultRouteArray;
	}

	/**
	 * Index 0 is true if any DNS server is IPv4, and index 1 if any is IPv6.
	 */
	private boolean[] hasIPvXDnsServer(LinkProperties linkProperties) {
		StringBuilder stringBuilder = new StringBuilder();
		boolean[] hasIPvXDnsServerArray = new boolean[] {false, false};
		for (InetAddress address : linkProperties.getDnsServers()) {
			stringBuilder.delete(0, stringBuilder.length());
			Log.d(LOG_TAG, stringBuilder.append(HAS_IPVX_DNS_SERVER).append(address).toString());
			if (address instanceof Inet4Address) {
				hasIPvXDnsServerArray[0] = true;
			} else if (address instanceof Inet6Address) {
				hasIPvXDnsServerArray[1] = true;
			}
		}
		stringBuilder.delete(0, stringBuilder.length());
		Log.d(LOG_TAG, stringBuilder.append(HAS_IPVX_DNS_SERVER).append(hasIPvXDnsServerArray[0]).append('&').append(hasIPvXDnsServerArray[1]).toString());
		return hasIPvXDnsServerArray;
	}

	/**
	 * ORs the private DNS flag across every connected network, not only the active one. Below API
	 * 28 the flag is never read, so the result is false.
	 */
	private boolean hasPrivateDns() {
		boolean isPrivateDns = false;
		ConnectivityManager connectivityManager = getConnectivityManager();
		Network[] allNetworks = connectivityManager.getAllNetworks();
		for (Network network : allNetworks) {
			NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
			if ((networkInfo != null) && (networkInfo.isConnected())) {
				LinkProperties linkProps = connectivityManager.getLinkProperties(network);
				if (linkProps != null) {
					Log.d(LOG_TAG, "iface = " + linkProps.getInterfaceName());
					Log.d(LOG_TAG, "dns = " + linkProps.getDnsServers());
					if (android.os.Build.VERSION.SDK_INT >= 28) {
						isPrivateDns |= linkProps.isPrivateDnsActive();
						Log.d(LOG_TAG, "PrivateDnsActive = " + linkProps.isPrivateDnsActive());
						Log.d(LOG_TAG, "PrivateDnsServerName = " + linkProps.getPrivateDnsServerName());
					}
				}
			}
		}
		return isPrivateDns;
	}

	private void notifyListeners(int action, Object object) {
		// Copied to a local so that stop nulling the field cannot cause a failure between the
		// check and the post. Messages are delivered in the order they were posted.
		Handler notificationHandler = mNotificationHandler;
		if (notificationHandler != null) notificationHandler.obtainMessage(action, object).sendToTarget();
	}

	@SuppressLint("HandlerLeak")
	private class NotificationHandler extends Handler {
		public static final String LOG_TAG = "XRO:NotificationHandler";
		NotificationHandler() {
			super(mNotificationThread.getLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					case PROXY_IP_CHANGED:
						InetAddress inetAddress = (InetAddress) msg.obj;
						synchronized (mChangeListenersLock) {
							if (mChangeListeners != null) {
								for (NetworkStateChangeListener listener : mChangeListeners) {
									listener.onProxyAddressChange(inetAddress);
								}
							}
						}
						break;
					case PROXY_HOST_CHANGED:
						String host = (String) msg.obj;
						synchronized (mChangeListenersLock) {
							if (mChangeListeners != null) {
								for (NetworkStateChangeListener listener : mChangeListeners) {
									listener.onProxyHostChange(host);
								}
							}
						}
						break;
					case IPVX_CHANGED:
						NetworkState instance = (NetworkState) msg.obj;
						synchronized (mChangeListenersLock) {
							if (mChangeListeners != null) {
								for (NetworkStateChangeListener listener : mChangeListeners) {
									listener.onIPvXEnabled(instance);
								}
							}
						}
						break;
					case NETWORK_AVAILABLE:
						synchronized (mChangeListenersLock) {
							if (mChangeListeners != null){
								for (NetworkStateChangeListener listener : mChangeListeners) {
									listener.onNetworkAvailable();
								}
							}
						}
						break;
					case NETWORK_CHANGED:
						NetworkState instance2 = (NetworkState) msg.obj;
						synchronized (mChangeListenersLock) {
							if (mChangeListeners != null){
								for (NetworkStateChangeListener listener : mChangeListeners) {
									listener.onNetworkChanged(instance2);
								}
							}
						}
						break;
				}
			}
			catch(Exception ex) {
				CrashlyticsUtil.getInstance().e(LOG_TAG, "Exception", ex);
			}
		}
	}

	/**
	 * Sends an implicit broadcast with ACTION_DISABLE_VPN_INTENT; whatever receivers are
	 * registered for that action handle it.
	 */
	public void disableVPN() {
		this.mContext.sendBroadcast(DISABLE_VPN_INTENT);
	}
}
