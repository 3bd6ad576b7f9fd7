package com.valrelor.arotcpcollector.socket;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Builds the VPN client's IPv4 and IPv6 packets, and reads the engine's answers, with checksums
 * worked out here independently of the engine.
 */
public final class Packets {
    public static final int FIN = 0x01, SYN = 0x02, RST = 0x04, PSH = 0x08, ACK = 0x10;
    public static final int TCP = 6, UDP = 17;

    private Packets() {
    }

    public static byte[] tcp(InetAddress src, int srcPort, InetAddress dst, int dstPort, long seq, long ack, int flags,
                      byte[] options, byte[] payload) {
        int headerLength = 20 + options.length;
        ByteBuffer t = ByteBuffer.allocate(headerLength + payload.length);
        t.putShort((short) srcPort).putShort((short) dstPort).putInt((int) seq).putInt((int) ack);
        t.put((byte) ((headerLength / 4) << 4)).put((byte) flags).putShort((short) 65535).putShort((short) 0)
                .putShort((short) 0).put(options).put(payload);
        byte[] segment = t.array();
        int sum = checksum(pseudoHeader(src, dst, TCP, segment.length), segment, 0, segment.length);
        segment[16] = (byte) (sum >> 8);
        segment[17] = (byte) sum;
        return ip(src, dst, TCP, segment);
    }

    public static byte[] udp(InetAddress src, int srcPort, InetAddress dst, int dstPort, byte[] payload) {
        ByteBuffer u = ByteBuffer.allocate(8 + payload.length);
        u.putShort((short) srcPort).putShort((short) dstPort).putShort((short) (8 + payload.length))
                .putShort((short) 0).put(payload);
        return ip(src, dst, UDP, u.array());
    }

    public static byte[] ip(InetAddress src, InetAddress dst, int protocol, byte[] transport) {
        byte[] s = src.getAddress(), d = dst.getAddress();
        if (s.length == 4) {
            ByteBuffer p = ByteBuffer.allocate(20 + transport.length);
            p.put((byte) 0x45).put((byte) 0).putShort((short) (20 + transport.length)).putShort((short) 7)
                    .putShort((short) 0x4000).put((byte) 64).put((byte) protocol).putShort((short) 0).put(s).put(d)
                    .put(transport);
            byte[] packet = p.array();
            int sum = checksum(new byte[0], packet, 0, 20);
            packet[10] = (byte) (sum >> 8);
            packet[11] = (byte) sum;
            return packet;
        }
        ByteBuffer p = ByteBuffer.allocate(40 + transport.length);
        p.putInt(6 << 28).putShort((short) transport.length).put((byte) protocol).put((byte) 64).put(s).put(d)
                .put(transport);
        return p.array();
    }

    public static byte[] mss(int mss) {
        return new byte[] {2, 4, (byte) (mss >> 8), (byte) mss};
    }

    public static byte[] pseudoHeader(InetAddress src, InetAddress dst, int protocol, int length) {
        byte[] s = src.getAddress(), d = dst.getAddress();
        ByteBuffer b = ByteBuffer.allocate(s.length == 4 ? 12 : 40).put(s).put(d);
        if (s.length == 4) {
            b.put((byte) 0).put((byte) protocol).putShort((short) length);
        } else {
            b.putInt(length).put(new byte[3]).put((byte) protocol);
        }
        return b.array();
    }

    /**
     * RFC 1071 over the pseudo header and then data[offset, offset + length).
     */
    public static int checksum(byte[] pseudo, byte[] data, int offset, int length) {
        byte[] all = new byte[pseudo.length + length + 1];
        System.arraycopy(pseudo, 0, all, 0, pseudo.length);
        System.arraycopy(data, offset, all, pseudo.length, length);
        long sum = 0;
        for (int i = 0; i + 1 < pseudo.length + length + 1; i += 2) {
            sum += ((all[i] & 0xFF) << 8) | (all[i + 1] & 0xFF);
        }
        while (sum >> 16 != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (int) (~sum & 0xFFFF);
    }

    /**
     * An engine packet, read field by field.
     */
    public static final class Parsed {
        public final byte[] raw;
        public final int version, protocol, ipHeaderLength;
        public final InetAddress src, dst;
        public final int srcPort, dstPort;
        public long seq, ack;
        public int flags, window, udpLength;
        byte[] options = new byte[0];
        public final byte[] payload;
        public final boolean checksumsValid;

        public Parsed(byte[] raw) throws Exception {
            this.raw = raw;
            ByteBuffer b = ByteBuffer.wrap(raw);
            version = (raw[0] >> 4) & 0xF;
            boolean ipValid = true;
            if (version == 4) {
                ipHeaderLength = (raw[0] & 0xF) * 4;
                protocol = raw[9] & 0xFF;
                src = InetAddress.getByAddress(Arrays.copyOfRange(raw, 12, 16));
                dst = InetAddress.getByAddress(Arrays.copyOfRange(raw, 16, 20));
                ipValid = (b.getShort(2) & 0xFFFF) == raw.length && checksum(new byte[0], raw, 0, ipHeaderLength) == 0;
            } else {
                ipHeaderLength = 40;
                protocol = raw[6] & 0xFF;
                src = InetAddress.getByAddress(Arrays.copyOfRange(raw, 8, 24));
                dst = InetAddress.getByAddress(Arrays.copyOfRange(raw, 24, 40));
                ipValid = (b.getShort(4) & 0xFFFF) + 40 == raw.length;
            }
            int t = ipHeaderLength;
            int transportLength = raw.length - t;
            srcPort = b.getShort(t) & 0xFFFF;
            dstPort = b.getShort(t + 2) & 0xFFFF;
            boolean transportValid;
            if (protocol == TCP) {
                seq = b.getInt(t + 4) & 0xFFFFFFFFL;
                ack = b.getInt(t + 8) & 0xFFFFFFFFL;
                int headerLength = ((raw[t + 12] >> 4) & 0xF) * 4;
                flags = raw[t + 13] & 0x3F;
                window = b.getShort(t + 14) & 0xFFFF;
                options = Arrays.copyOfRange(raw, t + 20, t + headerLength);
                payload = Arrays.copyOfRange(raw, t + headerLength, raw.length);
                transportValid = checksum(pseudoHeader(src, dst, TCP, transportLength), raw, t, transportLength) == 0;
            } else {
                udpLength = b.getShort(t + 4) & 0xFFFF;
                payload = Arrays.copyOfRange(raw, t + 8, raw.length);
                int sum = b.getShort(t + 6) & 0xFFFF;
                transportValid = udpLength == transportLength && (sum == 0
                        || checksum(pseudoHeader(src, dst, UDP, transportLength), raw, t, transportLength) == 0);
            }
            checksumsValid = ipValid && transportValid;
        }

        boolean has(int flag) {
            return (flags & flag) != 0;
        }

        @Override
        public String toString() {
            return src.getHostAddress() + ":" + srcPort + " > " + dst.getHostAddress() + ":" + dstPort + " proto "
                    + protocol + " flags " + Integer.toHexString(flags) + " seq " + seq + " ack " + ack + " len "
                    + payload.length;
        }
    }
}
