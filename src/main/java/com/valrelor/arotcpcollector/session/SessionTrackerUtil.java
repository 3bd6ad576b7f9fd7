/*
 * Process-wide singleton that counts VPN and session packets, computes a bytes-per-second rate,
 * and tracks sessions that were about to be closed so their later reuse can be logged. It also
 * builds session names and numeric session keys from parsed IP packets. The counters, the rate
 * window start time and the flagged-session list are plain fields on the one shared instance.
 * Every string it builds reuses the calling thread's StringBuilder from ThreadCache, clearing it
 * first where a fresh string is needed. The rate methods measure from startTime, which is set only
 * by resetVPN and by the eighteen-second window restart.
 */
package com.valrelor.arotcpcollector.session;

import android.util.Log;

import com.valrelor.arotcpcollector.SessionStreamCache;
import com.valrelor.arotcpcollector.StreamPacketCache;
import com.valrelor.arotcpcollector.session.tcp.TcpSessionCache;
import com.valrelor.arotcpcollector.session.udp.UdpSessionCache;
import com.galvotec.att.arocollector.util.PacketUtil;
import com.solderia.att.arocollector.ip.IPHandler;
import com.solderia.att.arocollector.ip.IPHeader;

import java.net.InetAddress;
import java.util.ArrayList;

import nielsen.metersdk.localvpn.util.CommonSeps;
import nielsen.metersdk.localvpn.util.ThreadCache;

public class SessionTrackerUtil {

    private final String TAG = "BRO:SessionTrackerUtil";

    /**
     * Created eagerly when the class loads; getInstance hands out this object.
     */
    private static final SessionTrackerUtil instance = new SessionTrackerUtil();

    private final PacketUtil packetUtil = PacketUtil.getInstance();
    private final ThreadCache threadCache = ThreadCache.getInstance();
    private final String FOUND_SESSION_THAT_CLOSED_BUT_WAS_USED_AGAIN_LATER = "checkAndLog - found a session that we wanted to close but was still needed: ";
    private final String FOUND_SESSION_THAT_WOULD_HAVE_CLOSED = "add - found a session that would have closed with session key: ";
    private final String TOTAL_PACKETS = "nextPacket - totalPackets: ";
    private final String TOTAL_VPN_PACKETS = "nextVPNPacket - totalPackets: ";
    private final String BYTES_PER_SECOND = "nextVPNPacket - Bytes/Second: ";

    /**
     * Returned by both getSessionKey methods when packet validation fails.
     */
    public final long INVALID_SESSION_KEY = -1;
    private long totalPackets;
    private long lastTotalPackets;
    private long totalBytesWritten = 0L;
    private long totalVPNPackets;
    private long lastTotalVPNPackets;
    private int bytesPerSecond;
    private long startTime;

    /**
     * add flags sessions here, checkAndLog unflags them when they are used again, and
     * logChangedHistory scans the list on every nextPacket call.
     */
    public final ArrayList<Session> shouldWeEndSessionList = new ArrayList<>();

    public  SessionTrackerUtil(){

    }

    public static SessionTrackerUtil getInstance() {
        return instance;
    }

    /**
     * Starts a new rate window and drops all flagged sessions; the packet counters and
     * totalBytesWritten keep their values.
     */
    public void resetVPN(){
        startTime = System.currentTimeMillis();
        shouldWeEndSessionList.clear();
    }

    /**
     * Counts each packet and logs on every 100th, e.g. at 100 and 200; the lastTotalVPNPackets
     * check stops a second log for the same count, and the arguments are not read.
     */
    public void nextVPNPacket(byte[] rawPacket, int length) {
        totalVPNPackets += 1;
        if(lastTotalVPNPackets != totalVPNPackets && 0 == (totalVPNPackets % 100L)) {
            lastTotalVPNPackets = totalVPNPackets;
            Log.d(TAG, TOTAL_VPN_PACKETS + totalVPNPackets);
        }
    }

    /**
     * The rate uses the bytes counted before this packet, because length is added only after
     * logging; e.g. 5000 bytes after 2.5 s gives Seconds 2 by integer division and 2500 B/s. Under
     * one second it reports 0.
     */
    public void nextVPNPacketPerSecond(byte[] rawPacket, int length) {
        long now = System.currentTimeMillis();
        long Seconds = (now - startTime) / 1000;
        if(Seconds > 0){
            bytesPerSecond = (int) (totalBytesWritten / Seconds);
        }
        else
            bytesPerSecond = 0;

        Log.d(TAG, BYTES_PER_SECOND + bytesPerSecond);

        totalBytesWritten += length;
    }

    /**
     * Same rate, but the window restarts once more than 18000 ms have passed; at 18001 ms the rate
     * still divides by 18, then startTime and the byte total reset, and this packet's length is
     * not counted in the new window.
     */
    public void nextVPNPacketPerSecondForLastEighteenSeconds(byte[] rawPacket, int length) {
        long now = System.currentTimeMillis();
        long eighteenSeconds = 18L;
        long milliseconds = 1000L;
        long eighteenSecondsInMilliseconds = milliseconds * eighteenSeconds;
        // seconds elapsed in the current measuring window
        long Seconds = (now - startTime) / milliseconds;

        if(Seconds > 0){
            bytesPerSecond = (int) (totalBytesWritten / Seconds);
        }
        else
            bytesPerSecond = 0;

        Log.d(TAG, BYTES_PER_SECOND + bytesPerSecond);

        if(now - startTime > eighteenSecondsInMilliseconds) {
            startTime = now;
            totalBytesWritten = 0L;
        } else {
            totalBytesWritten += length;
        }
    }

    /**
     * Logs on every 500th packet, but scans the flagged sessions on every call.
     */
    public void nextPacket(){
        totalPackets += 1;
        if(lastTotalPackets != totalPackets && 0 == (totalPackets % (100L * 5))) {
            lastTotalPackets = totalPackets;
            Log.d(TAG, TOTAL_PACKETS + totalPackets);
        }

        logChangedHistory();
    }

    public void logChangedHistory(){
        StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;

        int size = shouldWeEndSessionList.size();
        for(int i = 0; i < size; i++){
            Session session = shouldWeEndSessionList.get(i);
            if(session.isStateHistoryChanged())
                Log.d(TAG, session.toHistoryString(stringBuilder));
        }
    }

    /**
     * A flagged session seen again has its state history logged and is removed, so it is reported
     * only once per flagging.
     */
    public void checkAndLog(Session session){
        if(shouldWeEndSessionList.contains(session)){
            Log.d(TAG, FOUND_SESSION_THAT_CLOSED_BUT_WAS_USED_AGAIN_LATER);
            StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
            Log.d(TAG, session.toHistoryString(stringBuilder));
            shouldWeEndSessionList.remove(session);
        }
    }

    /**
     * The contains check keeps the list free of duplicates, so a session is logged and added only
     * the first time.
     */
    public void add(Session session){
        if(!shouldWeEndSessionList.contains(session)) {
            Log.d(TAG, FOUND_SESSION_THAT_WOULD_HAVE_CLOSED + session.getSessionName());
            shouldWeEndSessionList.add(session);
        }
    }

    /**
     * Clears the thread's shared builder first; sessionKey 42 with type "TCP" gives "42[TCP]", and
     * the prefixed form with "r" gives "r:42[TCP]".
     */
    public String getSessionName(long sessionKey, String sessionType){
        StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
        stringBuilder.delete(0, stringBuilder.length());
        return stringBuilder.append(sessionKey)
                .append('[').append(sessionType).append(']')
                .toString();
    }

    public String getSessionName(String prefix, long sessionKey, String sessionType){
        StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
        stringBuilder.delete(0, stringBuilder.length());
        return stringBuilder.append(prefix).append(':').append(sessionKey)
                .append('[').append(sessionType).append(']')
                .toString();
    }

    /**
     * Destination fields are taken as the remote end and source fields as the local end, read at
     * the given offset in packetData.
     */
    public String getName(IPHandler ipHandler, IPHeader ipHeader, byte[] packetData, final int position){
        byte version = ipHandler.getIpVersion();
        InetAddress remoteAddress = ipHandler.getDestinationIp(version, packetData, position);
        int remotePort = ipHandler.getDestinationPort(version, packetData, position, ipHeader);

        InetAddress localAddress = ipHandler.getSourceIp(version, packetData, position);
        int localPort = ipHandler.getSourcePort(version, packetData, position, ipHeader);

        return getName(ipHandler.inetAddressToString(remoteAddress),
                Integer.toString(remotePort),
                ipHandler.inetAddressToString(localAddress),
                Integer.toString(localPort));
    }

    public String getName(String remoteAddress, String remotePort, String localAddress, String localPort){
        CommonSeps commonSeps = CommonSeps.getInstance();

        StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;
        stringBuilder.delete(0, stringBuilder.length());

        return stringBuilder.append(remoteAddress).append(":")
                .append(remotePort).append("-")
                .append(localAddress).append(":")
                .append(localPort).toString();
    }

    /**
     * Endpoints and protocol are read only after the packet passes isValidIpPacket; otherwise
     * INVALID_SESSION_KEY is returned without parsing.
     */
    public long getSessionKey(IPHandler ipHandler, IPHeader ipHeader, byte[] packetData, final int position){
        byte version = ipHandler.getIpVersion();

        boolean isValid = packetUtil.isValidIpPacket(ipHandler, packetData, ipHeader);

        if(isValid) {
            int protocol = ipHandler.getProtocol(version, packetData, ipHeader);

            InetAddress remoteIp = ipHandler.getDestinationIp(version, packetData, position);
            int remotePort = ipHandler.getDestinationPort(version, packetData, position, ipHeader);

            InetAddress localIp = ipHandler.getSourceIp(version, packetData, position);
            int localPort = ipHandler.getSourcePort(version, packetData, position, ipHeader);

            return ipHandler.getSessionKey(protocol, remoteIp, remotePort, localIp, localPort);
        } else {
            return INVALID_SESSION_KEY;
        }
    }

    /**
     * The caller supplies the endpoints; the packet is used only for validation and to read the
     * protocol that goes into the key.
     */
    public long getSessionKeyUnlessInvalid(IPHandler ipHandler, IPHeader ipHeader, byte[] packetData, InetAddress remoteIp, int remotePort, InetAddress localIp, int localPort){
        byte version = ipHandler.getIpVersion();

        boolean isValid = packetUtil.isValidIpPacket(ipHandler, packetData, ipHeader);

        if(isValid) {
            int protocol = ipHandler.getProtocol(version, packetData, ipHeader);

            return ipHandler.getSessionKey(protocol, remoteIp, remotePort, localIp, localPort);
        } else {
            return INVALID_SESSION_KEY;
        }
    }

    /**
     * Logs the four caches in turn, each rendering itself into this thread's builder.
     */
    public void logCaches(){
        StringBuilder stringBuilder = threadCache.getThreadSession().stringBuilder;

        Log.d(TAG, SessionStreamCache.getInstance().toString(stringBuilder));
        Log.d(TAG, StreamPacketCache.getInstance().toString(stringBuilder));
        Log.d(TAG, TcpSessionCache.getInstance().toString(stringBuilder));
        Log.d(TAG, UdpSessionCache.getInstance().toString(stringBuilder));
    }
}
