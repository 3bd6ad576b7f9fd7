package com.galvotec.att.arocollector.tcp;

import com.galvotec.att.arocollector.TransportHeader;

import nielsen.metersdk.localvpn.util.ByteArrayCache;
import nielsen.metersdk.localvpn.util.ByteUtils;

/**
 * A TCP header (RFC 9293) with the options the engine reads: maximum segment size, window scale and
 * timestamps (RFC 7323). Sequence and acknowledgement numbers are unsigned 32-bit values.
 */
public class TCPHeader extends TransportHeader {
    public static final String TAG = "ARO:TCPHeader";

    static final int FIN = 0x01;
    static final int SYN = 0x02;
    static final int RST = 0x04;
    static final int PSH = 0x08;
    static final int ACK = 0x10;

    private long sequenceNumber;
    private long ackNumber;
    int flags;
    private int tcpHeaderLength;
    int windowSize;
    private int windowScale;
    private int maxSegmentSize;
    int timeStampSender;
    int timeStampReplyTo;
    boolean timeStampPresent;

    /**
     * Bytes of options after the 20-byte fixed header; getOptions() holds at least that many.
     */
    public int optionLength;
    private byte[] options = ByteUtils.getInstance().ZERO_BYTE_ARRAY;

    public TCPHeader() {
        super();
    }

    /**
     * Sets the header for another segment: flags become SYN or none, and the window, timestamps and
     * options are emptied. The payload, time and cache that the header caches pass are not kept.
     */
    public void clear(int sourcePort, int destinationPort, long sequenceNumber, int ackNumber, boolean isSyn,
                      int payloadSize, int tcpHeaderLength, int windowScale, int maxSegmentSize,
                      byte[] payload, int payloadOffset, long beforeTime, ByteArrayCache byteArrayCache) {
        super.clear(sourcePort, destinationPort, 0);
        this.sequenceNumber = sequenceNumber & 0xFFFFFFFFL;
        this.ackNumber = ackNumber & 0xFFFFFFFFL;
        this.flags = isSyn ? SYN : 0;
        this.tcpHeaderLength = tcpHeaderLength;
        this.windowScale = windowScale;
        this.maxSegmentSize = maxSegmentSize;
        this.windowSize = 0;
        this.timeStampSender = 0;
        this.timeStampReplyTo = 0;
        this.timeStampPresent = false;
        this.optionLength = 0;
        this.options = ByteUtils.getInstance().ZERO_BYTE_ARRAY;
    }

    /**
     * Sets the fields that clear() empties and the header caches' get cannot pass.
     */
    void setFlagsWindowAndTimeStamps(int flags, int windowSize, boolean timeStampPresent, int timeStampSender,
                                     int timeStampReplyTo) {
        this.flags = flags;
        this.windowSize = windowSize;
        this.timeStampPresent = timeStampPresent;
        this.timeStampSender = timeStampSender;
        this.timeStampReplyTo = timeStampReplyTo;
    }

    void setOptions(byte[] options, int optionLength) {
        this.options = options;
        this.optionLength = optionLength;
    }

    @Override
    public String getType() {
        return TAG;
    }

    public boolean isFIN() {
        return (flags & FIN) != 0;
    }

    public boolean isSYN() {
        return (flags & SYN) != 0;
    }

    public boolean isRST() {
        return (flags & RST) != 0;
    }

    public boolean isPSH() {
        return (flags & PSH) != 0;
    }

    public boolean isACK() {
        return (flags & ACK) != 0;
    }

    public int getTCPHeaderLength() {
        return tcpHeaderLength;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public long getAckNumber() {
        return ackNumber;
    }

    /**
     * The window field as sent, before any scaling.
     */
    public int getWindowSize() {
        return windowSize;
    }

    /**
     * The window scale option's shift count, 0 without the option.
     */
    public int getWindowScale() {
        return windowScale;
    }

    /**
     * The maximum segment size option, 0 without it.
     */
    public int getMaxSegmentSize() {
        return maxSegmentSize;
    }

    /**
     * The sender's timestamp value (TSval), 0 without the timestamp option.
     */
    public int getTimeStampSender() {
        return timeStampSender;
    }

    public byte[] getOptions() {
        return options;
    }
}
