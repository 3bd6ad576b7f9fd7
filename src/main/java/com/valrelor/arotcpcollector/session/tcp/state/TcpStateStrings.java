/*
 * Holds the fixed text pieces that the TCP state classes append to their debug log messages. They
 * sit on one shared instance reached through getInstance, so each string is created once rather
 * than on every log call.
 */
package com.valrelor.arotcpcollector.session.tcp.state;

import com.valrelor.arotcpcollector.session.SessionStateStrings;

public class TcpStateStrings {
    private static final TcpStateStrings instance = new TcpStateStrings();

    public final String SEND_ACK_TO_CLIENT = " sendAckToClient";
    public final String PUSH_DATA_TO_DESTINATION = " pushDataToDestination - set data ready for sending to dest, bg will do it. data size: ";
    public final String PREV_PACKET_WAS_CORRUPT = " prev packet was corrupted, last ack# "; // maybe should be supressed
    /**
     * Begins with CR LF, so the window details start on a new log line.
     */
    public final String WINDOW = "\r\nWindow: ";
    public final String IS_FULL = " is full? ";
    /**
     * This field and the next are built when the instance is created, so
     * SessionStateStrings.getInstance() is called during this class's initialisation.
     */
    public final String ON_HANDLE_PACKET_GOT_RST = "onHandlePacket - got RST - "+ SessionStateStrings.getInstance().SESSION_STATE_NAME;
    public final String ON_HANDLE_PACKET_ = "onHandlePacket - "+SessionStateStrings.getInstance().SESSION_STATE_NAME;
    public final String SENT_ACK = " sent ack, ack# ";
    public final String TRIGGER_CONNECTION_CLOSE = " triggerConnectionClose() nextState=";
    public final String ADD_CLIENT_TCP_DATA = "BRO:TcpState - addClientTCPData";
    public final String MSL_TIMEOUT_WAS_TO_SHORT = "TIMEOUT was to short for ";
    public final String ON_STATE_TIMEOUT = " onStateTimeout()";
    public final String CLOSE_CONNECTION = " closeConnection()";
    public final String ENTER_STATE = " enterState()";
    public final String GOT_SYN = " Got SYN";
    public final String ADDED_ACK_PACKET_FOR_SENDING_TO_CLIENT = " Added ACK packet for sending to client";
    public final String ADDED_SYN_ACK_PACKET_FOR_SENDING_TO_CLIENT = " Added SYN-ACK packet for sending to client";
    public final String ADDED_RST_PACKET_FOR_SENDING_TO_CLIENT = " Added RST packet for sending to client";
    public final String ADDED_FIN_PACKET_FOR_SENDING_TO_CLIENT = " Added FIN packet for sending to client";

    public final String NUID = "nuid";

    public static TcpStateStrings getInstance() { return instance; }
}
