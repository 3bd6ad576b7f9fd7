package com.valrelor.arotcpcollector.socket;

import com.galvotec.att.arocollector.Packet;
import com.valrelor.arotcpcollector.ClientPacketWriterImpl;
import com.valrelor.arotcpcollector.session.SessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import nielsen.metersdk.localvpn.VpnWatchdog;
import nielsen.metersdk.localvpn.util.ThreadCache;

/**
 * The packet session engine joined as the VPN service joins it: the client's packets go in through
 * SocketData, and the engine's packets come out through a ClientPacketWriterImpl on a file that stands
 * for the TUN device.
 */
final class Engine implements AutoCloseable {
    final ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    final SessionManager sessionManager;
    final SocketNIODataService service;
    private final Thread thread;
    private final File tun;
    private final RandomAccessFile tunReader;

    Engine() throws Exception {
        tun = File.createTempFile("tun", ".bin");
        tunReader = new RandomAccessFile(tun, "r");
        SocketData.getInstance().setClientPacketWriter(new ClientPacketWriterImpl(new FileOutputStream(tun)));
        sessionManager = new SessionManager(pool);
        service = new SocketNIODataService(sessionManager);
        service.setWatchdog(new VpnWatchdog());
        thread = new Thread(service, "nio");
        thread.start();
    }

    void send(byte[] ipPacket) {
        Packet packet = new Packet();
        packet.setBuffer(ipPacket, ipPacket.length, "test", null);
        SocketData.getInstance().transmitData(packet, 0, ThreadCache.getInstance().getThreadSession());
    }

    /**
     * The next packet the engine wrote to the client, or null when none comes within the time.
     */
    Packets.Parsed next(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            long pos = tunReader.getFilePointer();
            if (tunReader.length() - pos >= 6) {
                int first = tunReader.read();
                tunReader.seek(pos + (first >> 4 == 4 ? 2 : 4));
                int length = tunReader.readUnsignedShort() + (first >> 4 == 4 ? 0 : 40);
                if (tunReader.length() - pos >= length) {
                    byte[] raw = new byte[length];
                    tunReader.seek(pos);
                    tunReader.readFully(raw);
                    return new Packets.Parsed(raw);
                }
                tunReader.seek(pos);
            }
            Thread.sleep(5);
        }
        return null;
    }

    Packets.Parsed next() throws Exception {
        Packets.Parsed packet = next(5000);
        if (packet == null) {
            throw new AssertionError("no packet from the engine");
        }
        return packet;
    }

    boolean running() {
        return thread.isAlive();
    }

    @Override
    public void close() throws Exception {
        service.shutdown();
        thread.join(5000);
        pool.shutdownNow();
        tunReader.close();
        tun.delete();
    }
}
