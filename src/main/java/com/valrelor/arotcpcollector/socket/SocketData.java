package com.valrelor.arotcpcollector.socket;

import android.util.Log;

import com.galvotec.att.arocollector.Packet;
import com.solderia.att.arocollector.socket.NullPcapProcessor;
import com.solderia.att.arocollector.socket.PcapProcessorBase;
import com.valrelor.arotcpcollector.IClientPacketWriter;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nielsen.metersdk.localvpn.util.ThreadCache;

/**
 * The hub between the VPN client and the collector: the client's packets go to the subscribers, the
 * collector's packets go to the client through its writer, and every client packet is offered to the
 * pcap processor.
 */
public class SocketData {
    private static final String TAG = "BRO:SocketData";

    private static final SocketData instance = new SocketData();

    public static SocketData getInstance() {
        return instance;
    }

    private final List<ISocketDataSubscriber> subscribers = new CopyOnWriteArrayList<>();
    private final PcapProcessorBase pcapProcessor = NullPcapProcessor.getInstance();
    /**
     * Workers and the NIO thread send concurrently; each packet is written whole under this lock.
     */
    private final Object writerLock = new Object();
    private IClientPacketWriter clientPacketWriter = new IClientPacketWriter();

    private SocketData() {
    }

    public void registerDataTransmitterSubscriber(ISocketDataSubscriber subscriber) {
        subscribers.add(subscriber);
    }

    public void unregisterDataTransmitterSubscriber(ISocketDataSubscriber subscriber) {
        subscribers.remove(subscriber);
    }

    /**
     * Where packets for the client are written: the VPN's TUN device.
     */
    public void setClientPacketWriter(IClientPacketWriter clientPacketWriter) {
        synchronized (writerLock) {
            this.clientPacketWriter = clientPacketWriter;
        }
    }

    /**
     * Hands a packet that the client sent to every subscriber.
     */
    public void transmitData(Packet packet, int uid, ThreadCache.ThreadSession threadSession) {
        for (ISocketDataSubscriber subscriber : subscribers) {
            subscriber.transmitData(packet, uid, threadSession);
        }
    }

    /**
     * Writes a packet to the client.
     */
    public void sendDataRecieved(Packet packet) {
        synchronized (writerLock) {
            try {
                clientPacketWriter.write(packet.getBuffer(), 0, packet.length);
                clientPacketWriter.flush();
            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
            }
        }
    }

    public void sendDataToPcap(Packet packet) {
        pcapProcessor.process(packet);
    }
}
