/*
 * Holds label prefixes for TCP header fields, flags and options as final instance fields, reached
 * through the shared instance from getInstance(). Every label ends in a space, so a value can be
 * appended straight after it when a builder writes label then value.
 */
package com.solderia.att.arocollector.tcp;

public class TCPHeaderStrings {
    private static final TCPHeaderStrings instance = new TCPHeaderStrings();
    public static TCPHeaderStrings getInstance() {
        return instance;
    }

    public final String TYPE = "type: ";
    public final String WINDOW_SCALE = "WindowScale: ";
    public final String WINDOW_SIZE = "WindowSize: ";
    public final String MAX_SEGMENT_SIZE = "MaxSegmentSize: ";
    /**
     * The sequence and acknowledgement labels end in '#' and a space rather than a colon, unlike
     * the other labels.
     */
    public final String SEQUENCE_NUMBER = "seq# ";
    public final String ACK_NUMBER = "ack# ";
    public final String TCP_FLAGS = "tcpFlags: ";
    public final String OPTIONS = "options: ";
    public final String TCP_HEADER_LENGTH = "tcpHeaderLength: ";
    public final String DATA_OFFSET = "dataOffset: ";
    public final String SELECTIVE_ACK_PERMITTED = "selectiveAckPermitted: ";
    public final String TIME_STAMP_REPLY_TO = "timeStampReplyTo: ";
    public final String TIME_STAMP_SENDER = "timeStampSender: ";
    public final String CHECKSUM = "checksum: ";
    /**
     * The labels from URG through ECE cover the nine TCP control bits, with NS, CWR and ECE placed
     * after FIN.
     */
    public final String URG = "URG: ";
    public final String ACK = "ACK: ";
    public final String PSH = "PSH: ";
    public final String RST = "RST: ";
    public final String SYN = "SYN: ";
    public final String FIN = "FIN: ";
    public final String NS = "NS: ";
    public final String CWR = "CWR: ";
    public final String ECE = "ECE: ";
    public final String URGENT_POINTER = "urgentPointer: ";

    //----------------------------------------------------------------------------------------------
    public TCPHeaderStrings() {
    }
}
