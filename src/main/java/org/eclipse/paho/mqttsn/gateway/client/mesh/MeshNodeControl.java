/*
 * Runs the gateway's Bluetooth LE scan cycle for mesh devices and hands each scan result to a
 * standby or active MeshNodeServer, or to a new server for a proxy that advertises a network ID.
 * start derives the network ID service data from the configured network key, builds the scan
 * filters and launches a Timer loop. In that loop RestartScanLeTask starts a scan and
 * ResetScanLeTask stops it and schedules the next start, so scanning alternates between on and off
 * periods. deviceUpdate and the enable/disable methods edit the shared mScanFilters list, and
 * reinitializeScan restarts the loop, because filters are copied only when a scan starts. Node
 * servers are indexed in one table under address, IMEI and UUID keys, and a counter caps
 * simultaneous connections.
 */
package org.eclipse.paho.mqttsn.gateway.client.mesh;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import no.nordicsemi.android.meshprovisioner.MeshNetwork;
import no.nordicsemi.android.meshprovisioner.transport.ProvisionedMeshNode;
import no.nordicsemi.android.meshprovisioner.utils.MeshParserUtils;
import no.nordicsemi.android.meshprovisioner.utils.SecureUtils;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import org.eclipse.paho.mqttsn.gateway.GatewayHealthStatus;
import org.eclipse.paho.mqttsn.gateway.client.adapter.ExtendedBluetoothDevice;
import org.eclipse.paho.mqttsn.gateway.client.ble.BleMeshManager;
import org.eclipse.paho.mqttsn.gateway.client.utils.Utils;
import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsRegister;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

/**
 * Controls the MeshNodeServer collection
 */

public class MeshNodeControl {
    //Advertised network id length is 8 octets as per the spec
    private static final int ADVERTISED_NETWORK_ID_LENGTH = 8;
    //Network ID will start from the 1st position of the service data;
    private static final int ADVERTISED_NETWORK_ID_OFFSET = 1;
    /**
     * Type byte that marks proxy service data as a network ID advertisement;
     * isAdvertisingWithNetworkIdentity compares the first byte against it, and start writes it
     * into byte 0 of mNetIdServiceData.
     */
    private static final int ADVERTISEMENT_TYPE_NETWORK_ID = 0x00;
    /**
     * Manufacturer ID given to setManufacturerData when enableIBeaconScan builds its beacon
     * filter.
     */
    public final static int I_BEACON_MANUFACTURE_ID = 0x4c; // 76
    public final static byte[] I_BEACON_MANUFACTURE_DATA = { 0x02, 0x15, (byte)0xb9, 0x40,
            0x7f, 0x30, (byte)0xf5, (byte)0xf8, 0x46, 0x6e, (byte)0xaf, (byte)0xf9, 0x25, 0x55, 0x6b, 0x57, (byte)0xbb, (byte)0xff
    };

    public static final String TAG = "MeshNodeControl";
    /**
     * Limit checked by isConnectionAllowed: while the counter is 3 a connection is allowed, at 4
     * it is refused.
     */
    private static final int MAX_ALLOWED_CONNECTIONS = 4;

    /**
     * registerNodeServer puts each server under its address, IMEI and UUID string, so one server
     * can appear under up to three keys; deleteNodeServer removes every entry that points to it.
     */
    private Hashtable<String, MeshNodeServer> mMeshNodeServers = new Hashtable<>();
    /**
     * Maps an IMEI to epoch seconds until which its provisioning advertisements are ignored;
     * callers fill it through getDeniedProvisioningDevices, and onScanResult removes an entry when
     * a result arrives after that time.
     */
    private Hashtable<String, Long> mDeniedProvisioningDevices = new Hashtable<>();
    /**
     * Insertion-ordered IMEI to ttl entries, handed out by getProvisionedByOthers as the live map.
     */
    private Map<String, Integer> provisionedByOthers = new LinkedHashMap<>();
    /**
     * Last reported scan status. BTScanStatusUpdate broadcasts only on a change, and starting from
     * UNKNOWN guarantees that the first GOOD or BAD report goes out.
     */
    private GatewayHealthStatus mqttsnGatewayBTScanStatus = GatewayHealthStatus.UNKNOWN;
    /**
     * Reference to this controller, used inside the anonymous callback and inner tasks where this
     * would refer to the inner object.
     */
    private MeshNodeControl self;
    private Context mContext;


    /**
     * Set when the standby server accepts a device in onScanResult; deleteNodeServer clears it and
     * creates a fresh standby.
     */
    private MeshNodeServer mMeshNodeServerActive = null;
    /**
     * Created by start; null while a server is active, until deleteNodeServer replaces it.
     */
    private MeshNodeServer mMeshNodeServerStandBy;

    /**
     * Node identity type byte; mNodeIdScanFilter uses the literal 0x01 with mask 0xFF to match
     * this value.
     */
    private static final int ADVERTISEMENT_TYPE_NODE_IDENTITY = 0x01;


	/**
	 * True from a successful scan start until the next stop. scanLeDevice(true) returns early
	 * while it is set, and onBatchScanResults drops batches while it is clear.
	 */
	private boolean mScanning;
	/**
	 * Single timer that drives the scan loop. A cancelled Timer rejects new tasks, so every cancel
	 * is followed by a new Timer under mTimerLock.
	 */
	private Timer mTimer;
    /**
     * Nine bytes: the type byte, then the 8-byte network ID. start fills it; it serves as the
     * exact service data of mNetIdScanFilter and as the length reference in
     * isAdvertisingWithNetworkIdentity.
     */
    byte[] mNetIdServiceData = new byte[1 + ADVERTISED_NETWORK_ID_LENGTH];

    private ScanSettings mScanSettings;
    /**
     * Android reports a result that matches any filter in the list, so removing one of these from
     * mScanFilters stops that kind of result from the next scan start onward.
     */
    private ScanFilter mProvisionScanFilter, mNetIdScanFilter, mNodeIdScanFilter, mIBeaconScanFilter;
    /**
     * Guarded by this object's monitor through the synchronized methods; scanLeDevice copies it
     * into a new list on each start.
     */
    private List<ScanFilter> mScanFilters = new ArrayList<>();
    /**
     * Separate handlers, so that clearing one timed disable with removeCallbacksAndMessages(null)
     * leaves the other pending.
     */
    private Handler mNodeIdHandler, mIBeaconHandler;

    /**
     * Epoch seconds at which a prolonged scan should end, taken from the later of the node ID and
     * beacon end times; 0 means none is pending.
     */
    private long mContinousScanEndTime = 0;

    /**
     * Epoch seconds at which the node ID filter is removed; 0 while it is disabled.
     */
    private long mNodeIdScanEndTime = 0;
    /**
     * Epoch seconds at which the beacon filter is removed; 0 while it is disabled.
     */
    private long mIBeaconScanEndTime = 0;

    /**
     * Guards replacement of mTimer and scheduling on it, separately from this object's monitor,
     * which scanLeDevice holds.
     */
    private final Object mTimerLock = new Object();
    /**
     * Counts stop and start attempts; they are only incremented.
     */
    private int nStopScanCalled = 0, nStartScanCalled = 0;

    // Keep the track of connections
    private int countOfConnections = 0;

    /**
     * Must run on a thread with a Looper, because the no-argument Handler constructor binds to the
     * current thread's Looper. Throws MqttsException when the device has no Bluetooth adapter.
     */
    public MeshNodeControl(Context c) throws MqttsException {
        mContext = c;
        self = this;

        mNodeIdHandler = new Handler();
        mIBeaconHandler = new Handler();

        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);

        // ensures Bluetooth is available on the device
        if (bluetoothManager.getAdapter() == null) {
            throw new MqttsException("Bluetooth is not enabled.");
        }
    }

    /**
     * Must run before any scanning, because it builds mScanSettings and the filters that
     * scanLeDevice passes to startScan. It enables only the provisioning and network ID filters;
     * deviceUpdate adds the node ID and beacon filters later.
     */
    public void start(){
        // The standby server is created with false, whereas a proxy advertising a network ID gets
        // a server created with true.
        mMeshNodeServerStandBy = new MeshNodeServer(mContext, self, false);

        // extract the network ID from network key.
        byte[] identityKey = SecureUtils.calculateK3(MeshParserUtils.toByteArray(GWParameters.getNetworkKey().toUpperCase()));
        // Example layout: [00, k0, k1, …, k7], where k0 to k7 are the first eight bytes of the K3
        // result.
        mNetIdServiceData[0] = ADVERTISEMENT_TYPE_NETWORK_ID;
        System.arraycopy(identityKey, 0, mNetIdServiceData, ADVERTISED_NETWORK_ID_OFFSET, ADVERTISED_NETWORK_ID_LENGTH);

        // create BLE scanner settings
            mScanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(1 * 1000) // msec
                    .setUseHardwareBatchingIfSupported(false)
                    .build();

        // A one-byte data value with mask 0xFF compares only the first service data byte, so any
        // node identity advertisement matches, whatever follows it.
        mNodeIdScanFilter = new ScanFilter.Builder().setServiceData(
                new ParcelUuid(BleMeshManager.MESH_PROXY_UUID), new byte[]{0x01}, new byte[]{(byte) 0xFF}).build();

        // create BLE scanner filters
        mProvisionScanFilter = new ScanFilter.Builder().setServiceUuid(
                new ParcelUuid(BleMeshManager.MESH_PROVISIONING_UUID)).build();
        // No mask is given, so all nine bytes must match, which limits results to proxies of this
        // network.
        mNetIdScanFilter = new ScanFilter.Builder().setServiceData(
                new ParcelUuid(BleMeshManager.MESH_PROXY_UUID), mNetIdServiceData).build();

        // Clearing under the same monitor as the enable/disable methods also drops any node ID or
        // beacon filter left over from an earlier run.
        synchronized (this) { mScanFilters.clear(); }
        enableProvisionScan();
        enableNetIdScan();

        // Start scanning for devices
        GatewayLogger.log(2, "MNC Start BT scanning "  );

        // With mScanning false, the first RestartScanLeTask really starts a scan instead of
        // returning early.
        mScanning = false;
        synchronized (mTimerLock) {
            if (mTimer != null)
                mTimer.cancel();

            mTimer = new Timer();
            // A delay of 0 starts the first scan at once on the timer thread.
            mTimer.schedule(new RestartScanLeTask(), 0);
        }
    }

    /**
     * A later call for the same IMEI overwrites its ttl.
     */
    public void addProvisionedDevice(String imei, int ttl){
        GatewayLogger.log(2, "MNC Adding Device Provisioned by other gateways" );
        provisionedByOthers.put(imei, new Integer(ttl));
    }

    /**
     * When both servers exist, the active server's answer replaces the standby's. A returned IMEI
     * switches from provisioning scans to targeted node ID and beacon scans for that device; null
     * switches back. Either way the scan is restarted so the new filters apply.
     */
    public void deviceUpdate(){
        String imei = null;

        if (mMeshNodeServerStandBy != null) {
            GatewayLogger.log(2, "MNC standby update finder");
            imei = mMeshNodeServerStandBy.deviceUpdate();
        }
        if (mMeshNodeServerActive != null) {
            GatewayLogger.log(2, "MNC active update finder");
            imei = mMeshNodeServerActive.deviceUpdate();
        }

        if(imei != null){
            // Windows of 5*60 = 300 s for node ID and 8*60 = 480 s for the beacon.
            enableNodeIdScan(5*60);
            enableIBeaconScan(imei, 8*60);
            disableProvisionScan();
            reinitializeScan();
        }else{
            enableProvisionScan();
            disableNodeIdScan();
            disableIBeaconScan();
            reinitializeScan();
        }
    }

    /**
     * Zeroing mContinousScanEndTime stops the next scanLeDevice from re-adding the provisioning
     * and network ID filters. ResetScanLeTask(2000) stops any running scan at once and restarts it
     * 2 s later with the edited filter list.
     */
    private void reinitializeScan(){
        mContinousScanEndTime = 0;
        synchronized (mTimerLock) {
            if (mTimer != null)
                mTimer.cancel();

            mTimer = new Timer();
            mTimer.schedule(new ResetScanLeTask(1000 * 2), 0);
        }

        if(mMeshNodeServerStandBy != null)
            mMeshNodeServerStandBy.resetMovement();

        if(mMeshNodeServerActive != null)
            mMeshNodeServerActive.resetMovement();
    }

    /**
     * Synchronized, so the removal cannot interleave with scanLeDevice copying the filter list.
     */
    private synchronized void disableProvisionScan(){
        GatewayLogger.log(2, "MNC disable provision scan " );
        mScanFilters.remove(mProvisionScanFilter);
    }

    private synchronized void diableNetIdScan(){
        GatewayLogger.log(2, "MNC disable net id scan " );
        mScanFilters.remove(mNetIdScanFilter);
    }

    private synchronized void disableNodeIdScan(){
        GatewayLogger.log(2, "MNC disable node id scan " + mNodeIdScanEndTime);
        // Drops the pending timed disable, so it cannot fire after a later enable.
        mNodeIdHandler.removeCallbacksAndMessages(null);
        mScanFilters.remove(mNodeIdScanFilter);
        // Resetting to 0 lets the next enableNodeIdScan with any positive time pass the end-time
        // check.
        mNodeIdScanEndTime = 0;
    }

    private synchronized void disableIBeaconScan(){
        GatewayLogger.log(2, "MNC disable ibeacon scan " + mIBeaconScanEndTime);
        mIBeaconHandler.removeCallbacksAndMessages(null);
        mScanFilters.remove(mIBeaconScanFilter);
        mIBeaconScanEndTime = 0;
    }

    private synchronized void enableProvisionScan(){
        GatewayLogger.log(2, "MNC enable provision scan " );
        if(!mScanFilters.contains(mProvisionScanFilter))
            mScanFilters.add(mProvisionScanFilter);
    }

    private synchronized void enableNetIdScan(){
        GatewayLogger.log(2, "MNC enable net id scan " );
        if(!mScanFilters.contains(mNetIdScanFilter))
            mScanFilters.add(mNetIdScanFilter);
    }

    /**
     * Only extends the window, in seconds. With the end at now+300, a call with 120 returns
     * because now+120 <= end; a call with 600 cancels the old timer and sets the end to now+600.
     */
    public synchronized void enableNodeIdScan(int time){
        long cTime = System.currentTimeMillis() / 1000;

        if(time <= 0)
            return;
        else if (cTime + time <= mNodeIdScanEndTime)
            return;

        GatewayLogger.log(2, "MNC enable node id scan " + time);
        mNodeIdHandler.removeCallbacksAndMessages(null);
        if(!mScanFilters.contains(mNodeIdScanFilter))
            mScanFilters.add(mNodeIdScanFilter);
        mNodeIdScanEndTime = cTime + time;
        // The delayed disable runs on the handler's Looper thread and only removes the filter; the
        // change reaches the scanner at the next scan start.
        mNodeIdHandler.postDelayed(() -> {
            disableNodeIdScan();
        }, time * 1000);
    }

    /**
     * Needs a 15-character IMEI and uses the same extend-only rule as enableNodeIdScan. Each
     * accepted call rebuilds the filter for the given IMEI and replaces the previous one, so only
     * one device is targeted at a time.
     */
    public synchronized void enableIBeaconScan(String imei, int time){
        if(imei.length() != 15){
            GatewayLogger.log(5, "MNC invalid imei");
            return;
        }
        long cTime = System.currentTimeMillis() / 1000;

        if(time <= 0)
            return;
        else if (cTime + time <= mIBeaconScanEndTime)
            return;
        GatewayLogger.log(2, "MNC enable iBeacon scan " + imei + " " + time);
        // Only the six digits at positions 8 to 13 of the 15-character IMEI go into the filter,
        // and they must all be digits or parseInt throws. For example, IMEI "123456789012345"
        // gives "901234" = 0x000DC072, stored big-endian as 00 0D C0 72. Six digits never exceed
        // 999999, so the top byte is always zero.
        // The filter data is the fixed prefix plus 4 IMEI-derived bytes. No mask is given, so
        // every byte must match.
        byte[] manu_data = MeshNodeServer.iBeaconData(imei);
        // The old filter must be removed before the field is reassigned; otherwise it would stay
        // in the list with no reference left to remove it.
        mScanFilters.remove(mIBeaconScanFilter);

        mIBeaconScanFilter = new ScanFilter.Builder().setManufacturerData(I_BEACON_MANUFACTURE_ID, manu_data).build();
        mIBeaconHandler.removeCallbacksAndMessages(null);
        mScanFilters.add(mIBeaconScanFilter);
        mIBeaconScanEndTime = cTime + time;
        mIBeaconHandler.postDelayed(() -> {
            disableIBeaconScan();
        }, time * 1000);
    }

    /**
     * Returns true only when the standby server's mesh network has a node whose UUID matches the
     * server's device IMEI and that node has no app keys added. Returns false when either server
     * is null or the IMEI or network is missing.
     */
    public boolean checkAppKeyBoundFromStandbyServer(MeshNodeServer server) {
        if(mMeshNodeServerStandBy != null && server != null) {
            String imei = server.getDevice().getDeviceIMEI();
            if(imei == null)
                return false;

            String uuid = MeshParserUtils.uuidFromIMEI(imei);

            MeshNetwork meshNetwork = mMeshNodeServerStandBy.getMeshManagerApi().getMeshNetwork();
            if (meshNetwork == null)
                return false;

            for (ProvisionedMeshNode meshNode : meshNetwork.getNodes()) {
                if(MeshParserUtils.uuidCompareByIMEI(meshNode.getUuid(), uuid)
                        && (meshNode.getAddedAppKeys() == null || meshNode.getAddedAppKeys().size() == 0))
                    return true;
            }

        }
        return false;
    }

    public Map<String, Integer> getProvisionedByOthers(){
        return provisionedByOthers;
    }

    /**
     * On enable, starts a scan with a snapshot of the filters and schedules a ResetScanLeTask to
     * stop it. Returns false only when starting throws, so RestartScanLeTask retries. On disable,
     * drops all pending timer tasks and stops the scan, always returning true.
     */
    public synchronized boolean scanLeDevice( boolean enable) {

        if (enable) {
            if(mScanning)
                return true;

            final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();

            try {
                nStartScanCalled ++;
                // restore the provision and net id filters once a continuous scan window is still pending
                if(mContinousScanEndTime > System.currentTimeMillis() / 1000 ){
                    enableProvisionScan();
                    enableNetIdScan();
                    mContinousScanEndTime = 0;
                }
                // On Android 12 and later, the scan starts only when both BLUETOOTH_SCAN and
                // BLUETOOTH_CONNECT are granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)
                        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                            // Passing a copy keeps later edits to mScanFilters from changing the
                            // list the running scan was given.
                            scanner.startScan(new ArrayList<>(mScanFilters), mScanSettings, mLeScanCallback);
                        }
                } else {
                    // otherwise, set up the filter here as these permissions are automatically
                    // granted in other OSes
                    scanner.startScan(new ArrayList<>(mScanFilters), mScanSettings, mLeScanCallback);
                }
            } catch (IllegalStateException e) {
                BTScanStatusUpdate(GatewayHealthStatus.BTSCAN_BAD);
                GatewayLogger.log(1, "MNC IllegalStateException: " + e.toString());
                return false;
            }catch (Exception e) {
                BTScanStatusUpdate(GatewayHealthStatus.BTSCAN_BAD);
                GatewayLogger.log(5, "MNC Failed to set up filter: " + e.toString());
                return false;
            }

            BTScanStatusUpdate(GatewayHealthStatus.BTSCAN_GOOD);
            // schedule kill scan timer
            long cTime = System.currentTimeMillis() / 1000;
            // The later of the two end times; when no targeted scan is enabled, both are 0 and so
            // is the result.
            mContinousScanEndTime = mNodeIdScanEndTime > mIBeaconScanEndTime ? mNodeIdScanEndTime : mIBeaconScanEndTime ;

            // set scanning flag;
            mScanning = true;

            // Example with an on-duration of 30 s: with no targeted scan the end is 0, so the stop
            // comes after 30 s; with a node ID end 300 s ahead, the stop comes after 300 s. The
            // restart follows after the off-duration.
            if(mContinousScanEndTime <= cTime + GWParameters.getBtScanOnDuration())
                synchronized (mTimerLock) {
                    mTimer.schedule(new ResetScanLeTask(GWParameters.getBtScanOffDuration() * 1000), GWParameters.getBtScanOnDuration() * 1000);
                }
            else{
                GatewayLogger.log(2, "MNC cont scan: " + (mContinousScanEndTime - cTime));
                synchronized (mTimerLock) {
                    mTimer.schedule(new ResetScanLeTask(GWParameters.getBtScanOffDuration() * 1000), (mContinousScanEndTime - cTime) * 1000);
                }
            }

            return true;

        } else {
            // Cancelling and replacing the timer drops any pending start or stop task while
            // leaving a usable Timer for the next start.
            synchronized (mTimerLock){
                if(mTimer != null){
                    mTimer.cancel();
                    mTimer = new Timer();
                }
            }
            final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            try {
                nStopScanCalled ++;
                scanner.stopScan(mLeScanCallback);
            } catch (Exception e) {
                BTScanStatusUpdate(GatewayHealthStatus.BTSCAN_BAD);
                GatewayLogger.log(5, "MNC Failed to stopScan: " + e.toString());
            }
            mScanning = false;
        }
        return true;
    }

    /**
     * Callback reporting an LE scan result.
     */
    private final ScanCallback mLeScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            GatewayLogger.log(2, "MNC Device detected: got result " + result.getScanRecord().getServiceUuids() );

            // Both servers see every result before any filtering below, including results without
            // mesh service data, such as beacon matches.
            if(mMeshNodeServerStandBy != null)
                mMeshNodeServerStandBy.onScanResult(result);

            if(mMeshNodeServerActive != null )
                mMeshNodeServerActive.onScanResult(result);

	        // Results without service data cannot be mesh provisioning or proxy advertisements for
	        // this controller and end here.
	        if(result.getScanRecord().getServiceData() == null) return;

            ExtendedBluetoothDevice device = new ExtendedBluetoothDevice(result);
            if(device.getAddress() == null || device.getAddress().length() == 0) return;

            device.setRssi(result.getRssi());
            // also store the device name
            device.setName(result.getScanRecord().getDeviceName());

            List<ParcelUuid> serviceUUIDs = result.getScanRecord().getServiceUuids();
            if(serviceUUIDs == null) return;

            UUID meshUUID = null;
	        // The first mesh UUID found wins, and within each entry provisioning is checked before
	        // proxy.
	        for(ParcelUuid uuid : serviceUUIDs){
	        	if(uuid.getUuid().equals(BleMeshManager.MESH_PROVISIONING_UUID)){
	        		meshUUID = BleMeshManager.MESH_PROVISIONING_UUID;
	        		break;
		        }
	        	if(uuid.getUuid().equals(BleMeshManager.MESH_PROXY_UUID)){
	        		meshUUID = BleMeshManager.MESH_PROXY_UUID;
	        		break;
		        }
	        }
	        if(meshUUID == null){
                GatewayLogger.log(2, "MNC Non-Mesh UUID skipped");
                return;		// not advertising with requested services
            }

            // The reference comparison works because meshUUID can only hold one of the two
            // constants.
            if(meshUUID == BleMeshManager.MESH_PROVISIONING_UUID){

                if(!Utils.isNetworkConnected(mContext)) {
                    GatewayLogger.log(2, "MNC ignore provisioning " + device.getDeviceIMEI() + " without internet");
                    return;
                }

                // Example: lock time 1000 with a current time of 999 means the result is ignored;
                // at 1001 the entry is removed and processing continues.
                Long provisionLockedTime = mDeniedProvisioningDevices.get(device.getDeviceIMEI());
                if(provisionLockedTime != null){
                    if( (System.currentTimeMillis() / 1000) <= provisionLockedTime){
                        GatewayLogger.log(2, "MNC ignore provisioning " + device.getDeviceIMEI() + " until " + provisionLockedTime);
                        return;
                    }else{
                        GatewayLogger.log(2, "MNC allow provisioning " + device.getDeviceIMEI());
                        mDeniedProvisioningDevices.remove(device.getDeviceIMEI());
                    }
                }
            }

            // A known address means a server already handles this device.
            if (!mMeshNodeServers.containsKey(device.getAddress())) {
                // For unknown devices, check whether we perfer this devices
                GatewayLogger.log(2, "MNC Mesh Device detected");
                // proxy advertising with the network id gets its own server
                if (meshUUID == BleMeshManager.MESH_PROXY_UUID && isAdvertisingWithNetworkIdentity(device.getServiceData())) {

                    if(!Utils.isNetworkConnected(mContext)) {
                        GatewayLogger.log(2, "MNC ignore network ID adv " + device.getDeviceIMEI() + " without internet");
                        return;
                    }

                    // This server is kept in no field and leaves the standby/active pair
                    // untouched, so network ID servers can exist alongside them.
                    MeshNodeServer server = new MeshNodeServer(mContext, self, true);
                    server.serviceMeshUUID(meshUUID, device);
                } else if (mMeshNodeServerStandBy != null) {
                    if (mMeshNodeServerStandBy.isReady()){
                        // The standby is promoted to active only when it accepts the device;
                        // otherwise it stays standby.
                        MeshNodeServer server = mMeshNodeServerStandBy;
                        boolean bret = server.serviceMeshUUID(meshUUID, device);
                        if(bret) {
                            mMeshNodeServerActive = server;
                            mMeshNodeServerStandBy = null;
                        }
                    }
                    else{
                        GatewayLogger.log(2, "MNC mMeshNodeServerStandBy service denied");
                        if(mMeshNodeServerStandBy.isUnusable()){
                            // free up
                            GatewayLogger.log(4, "MNC mMeshNodeServerStandBy discarded");
                            // Replaced only when unusable. A busy but usable standby is kept and
                            // the device is skipped; a later advertisement can retry.
                            mMeshNodeServerStandBy = new MeshNodeServer(mContext, self, false);
                        }else{
                            // do nothing, keep the standby server
                        }
                    }
                }else{
                    GatewayLogger.log(2, "MNC mMeshNodeServerStandBy not available");
                }
            } else {
	            // we have a device already
                MeshNodeServer server = mMeshNodeServers.get(device.getAddress());
                // A timed-out device is disconnected and removed under all its keys, so its next
                // advertisement is handled as an unknown device.
                if(server != null && server.getDevice().isTimeout()){
                    // connection timeout
                    GatewayLogger.log(2, "MNC timeout connection.");
                    server.disconnect();
                    deleteNodeServer(server);
                }
                else{
                    // do nothing if device is already in the pool.
                    GatewayLogger.log(2, "MNC existing connection.");
                }
            }
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            // Batch scan mail be configured here. Just pass each result to th callback.
            if (!mScanning) return;
            for (final ScanResult result : results) {
                // onScanResult ignores callbackType, so the constant passed here has no effect on
                // handling.
                onScanResult(ScanSettings.CALLBACK_TYPE_FIRST_MATCH, result);
            }
        }

        @Override
        public void onScanFailed(final int errorCode) {
	        BTScanStatusUpdate(GatewayHealthStatus.BTSCAN_BAD);
            GatewayLogger.log(4, String.format("MNC scan failed: %d", errorCode));
        }
    };

    /**
     * The HashSet collapses up to three keys per server so each server is disconnected once, and
     * iterating a copy keeps the loop independent of table changes.
     */
    public void stop(){
        GatewayLogger.log(2, "MNC Stop BT scanning ");
        scanLeDevice( false);

        GatewayLogger.log(2, "MNC disconnect servers ");
        for( MeshNodeServer server: new HashSet<>(mMeshNodeServers.values())){
	        server.disconnect();
        }
    }

    /**
     * values().remove deletes one matching entry per call, so the loop repeats until none is left,
     * clearing every alias key. A new standby is created only when the deleted server was the
     * active one.
     */
    public void deleteNodeServer(MeshNodeServer server){
        if(server != null) {
            while (mMeshNodeServers.values().remove(server)) ;
            if(mMeshNodeServerActive == server){
                mMeshNodeServerStandBy = new MeshNodeServer(mContext, self, false);
                mMeshNodeServerActive = null;
            }
        }
    }

    /**
     * Sends the health and log broadcasts only when the status changes; the GOOD reported on every
     * reset cycle sends nothing after the first.
     */
    private void BTScanStatusUpdate(GatewayHealthStatus status){
        if(mqttsnGatewayBTScanStatus != status){
            mqttsnGatewayBTScanStatus = status;
            Intent h_intent = new Intent("com.torvetia.mqttsn.health");
            h_intent.putExtra("com.torvetia.mqttsn.healthstatus", status.name());
            mContext.sendBroadcast(h_intent);

            Intent l_intent = new Intent("com.torvetia.mqttsn.log")
                    .putExtra("com.torvetia.mqttsn.loglevel", 3)
                    .putExtra("com.torvetia.mqttsn.logevent", 1)
                    .putExtra("com.torvetia.mqttsn.logtime", System.currentTimeMillis())
                    .putExtra("com.torvetia.mqttsn.logmessage", status.name());
            mContext.sendBroadcast(l_intent);
        }
    }

    /**
     * Runs on the timer thread. After a failed start it retries after the off-duration; after a
     * success, scanLeDevice has already scheduled the stop.
     */
    private final class RestartScanLeTask extends TimerTask {

        public void run() {
            boolean success = scanLeDevice(true);

            if(success == false){
                synchronized (mTimerLock) {
                    mTimer.schedule(new RestartScanLeTask(), GWParameters.getBtScanOffDuration() * 1000);
                }
            }
        }
    }

    /**
     * Stops the running scan and schedules the next start after mRestartDelay ms.
     */
    private final class ResetScanLeTask extends TimerTask {

        private int mRestartDelay = 1000;

        ResetScanLeTask(int msec){
            mRestartDelay = msec;
        }

        public void run() {

            if(mScanning){
                try {
                    final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
                    nStopScanCalled ++;
                    // Clearing the flag before stopScan makes onBatchScanResults ignore batches
                    // still being delivered.
                    mScanning = false;

                    scanner.stopScan(mLeScanCallback);
                }
                catch (Exception e){
	                BTScanStatusUpdate(GatewayHealthStatus.BTSCAN_BAD);
                    GatewayLogger.log(5, "MNC Failed to stopScan: " + e.toString());
                }
            }
	        BTScanStatusUpdate(GatewayHealthStatus.BTSCAN_GOOD);
            synchronized (mTimerLock) {
                mTimer.schedule(new RestartScanLeTask(), mRestartDelay);
            }
        }
    }

    /**
     * The address may be any key registered for the server: address, IMEI or UUID string.
     */
    public ExtendedBluetoothDevice getDevice(String address) {
        MeshNodeServer server = mMeshNodeServers.get(address);
        return server != null ? server.getDevice() : null;
    }

    /**
     * Registers the server under each non-null identifier; a later call with the same identifier
     * overwrites its entry. A null device is ignored.
     */
    public void registerNodeServer(ExtendedBluetoothDevice device, MeshNodeServer server) {
        if (device == null)
            return;

        if (device.getAddress() != null)
            mMeshNodeServers.put(device.getAddress(), server);
        if (device.getDeviceIMEI() != null)
            mMeshNodeServers.put(device.getDeviceIMEI(), server);
        if (device.getDeviceUUID() != null)
            mMeshNodeServers.put(device.getDeviceUUID().toString(), server);
    }

    /**
     * Example: the topic "/wear/v2/data/123456789012345" yields the IMEI "123456789012345". The
     * IMEI is set only once, for a server found by the device's address.
     */
    public void handleRegister(final BluetoothDevice device, final MqttsRegister mqttsRegister) {
        // /wear/v2/data/XXXXXXXXXXXXXXX
        // check if this is device topic
        String topicName = mqttsRegister.getTopicName();
        // String.matches requires the whole topic to match: a version of digits, then a final
        // segment of one or more digits ending the string.
        if(!topicName.matches("/wear/v(\\d+)/data/(\\d+\\z)")){
            GatewayLogger.log(2, "MNC handleRegister ignore " + topicName);
            return;
        }
        String imei = topicName.substring(topicName.lastIndexOf("/") + 1);
        String address = device.getAddress();

        if (address == null) {
            return;
        }
        MeshNodeServer server = mMeshNodeServers.get(address);
        if(server != null) {
            if(server.getDevice().getDeviceIMEI() == null) {
                GatewayLogger.log(2, "MNC handleRegister: " + imei);
                server.getDevice().setDeviceIMEI(imei);
                // Adds an IMEI key so lookups by IMEI find the same server; deleteNodeServer
                // clears it along with the other keys.
                mMeshNodeServers.put(imei, server);
            }else{
                GatewayLogger.log(2, "MNC handleRegister ignore: " + imei);
            }
        }
    }

    /*
     * This method checks if the advertisement packet is advertising with Network Identity
     *
     * @param advertisementData advertisement data
     * @return true if it is advertising with network id or false otherwise
     */
    private boolean isAdvertisingWithNetworkIdentity(@Nullable final byte[] advertisementData) {
        // Checks only the 9-byte length and the type byte; the network ID bytes are not compared
        // here.
        if (advertisementData != null && advertisementData.length == mNetIdServiceData.length) {
            return advertisementData[0] == ADVERTISEMENT_TYPE_NETWORK_ID;
        }
        return false;
    }

    /**
     * Returns the live table, not a copy.
     */
    public Hashtable<String, MeshNodeServer> getMeshNodeTable() {
        return mMeshNodeServers;
    }

    /**
     * Returns the live table; callers add lock entries to it directly.
     */
    public Hashtable<String, Long> getDeniedProvisioningDevices() {
        return mDeniedProvisioningDevices;
    }

    /**
     * Callers pair this with connectionRemoved; isConnectionAllowed compares the count against
     * MAX_ALLOWED_CONNECTIONS.
     */
    public void connectionAdded(){
        countOfConnections++;
        GatewayLogger.log(2, "connectionAdded " + countOfConnections);
    }

    public void connectionRemoved(){
        countOfConnections--;
        GatewayLogger.log(2, "connectionRemoved " + countOfConnections);
    }

    public boolean isConnectionAllowed(){
        if((countOfConnections) < MAX_ALLOWED_CONNECTIONS){
            GatewayLogger.log(2, countOfConnections + " current connections, connection allowed");
            return true;
        }else{
            GatewayLogger.log(2, countOfConnections + " current connections, connection NOT allowed");
            return false;
        }
    }

    /**
     * Sets the count to zero whatever its current value, without touching any connection.
     */
    public void resetCountOfConnections(){
        GatewayLogger.log(2, "resetCountOfConnections to zero from " + countOfConnections);
        countOfConnections = 0;
    }
}
