/*
 * Two groups of public final strings, session and connection messages and IP/TCP field labels, are
 * filled with fixed text when DEBUG is true at construction and with null otherwise, so callers
 * see either the whole set or none of it. The formatter is the one non-string field and is built
 * the same way in both cases. Because every string is decided once, callers reach them only
 * through getInstance, and DEBUG has to be set before that first call for the text to be filled.
 */
package com.bridevia.arotcpcollector;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Lazily created singleton holding shared log message strings and a shared date formatter.
 */
public class DebugHelper {

    /**
     * Read only once, by the constructor when getInstance first runs. Changing it afterwards does
     * not change any of the strings.
     */
    public static boolean DEBUG;
    /**
     * Null until the first getInstance call, then never replaced.
     */
    private static DebugHelper instance;
    /**
     * Synchronized so that two threads making the first call together cannot both see null and
     * build separate instances with different DEBUG readings.
     */
    public static synchronized DebugHelper getInstance()
    {
        if (instance == null)
        {
            instance = new DebugHelper();
        }
        return instance;
    }


    /**
     * Pattern gives month-day then 24-hour time, with no year or milliseconds; Locale.US keeps
     * digits and separators the same whatever the device locale. Created in both DEBUG cases, so
     * it is never null.
     */
    public final SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US);
    /**
     * Session and connection messages; several end in a separator such as ": ", "=> " or "# " so a
     * value can be appended right after.
     */
    public final String NEW_SESSION_CREATED;
    public final String SETTING_SOCKET_CHANNEL;
    public final String ADDED_UDP_DATA_FOR_BG_WORKER;
    public final String SESSION_NOT_FOUND;
    public final String GOT_LAST_ACK_AFTER_FIN;
    public final String FIN_FROM_VPN_CLIENT;
    public final String SENT_RST_PACKET;
    public final String ACK_TO_CLIENTS_FIN;
    public final String FIN_ACK_PACKET_DATA_TO_VPN_CLIENT;
    public final String NOT_ACCEPTING_ACK;
    /**
     * Starts with a space and comma, not a line break, so it continues a line: NOT_ACCEPTING_ACK +
     * 1001 + IT_SHOULD_BE + 1000 gives "Not Accepting ack# 1001 , it should be: 1000".
     */
    public final String IT_SHOULD_BE;
    public final String PREV_SEND_UNACK;
    public final String SEND_SYN_ACK_TO_CLIENT;
    /**
     * Leading space lets it be appended directly after another value on the same line.
     */
    public final String CLOSED;
    /**
     * Ends in an underscore rather than a separator, so it works as a name prefix with something
     * appended.
     */
    public final String SESSION_STREAM;
    /**
     * PARSER_RESULT_ is the common text the labels after it start with; PARSER_RESULT_START adds a
     * dashed rule to mark where a block begins.
     */
    public final String PARSER_RESULT_START;
    public final String PARSER_RESULT_;
    public final String PARSER_RESULT_URL;
    public final String PARSER_RESULT_CONTENT_TYPE;
    public final String PARSER_RESULT_CONTENT_LENGTH;
    public final String PARSER_RESULT_USER_AGENT;
    public final String PROCESS_TCP_SELECTION_KEY;
    public final String PROCESS_TCP_SELECTION_KEY_CONNECT_NOW;
    public final String PROCESS_TCP_SELECTION_KEY_TRYING_TO_CONNECT;
    public final String PROCESS_TCP_SELECTION_KEY_FINISH_CONNECT;
    /**
     * Also starts with a space: PROCESS_TCP_SELECTION_KEY_FINISH_CONNECT + true + IS_CONNECTED +
     * true gives "processTCPSelectionKey finishConnect: true isConnected=true".
     */
    public final String IS_CONNECTED;
    public final String PROCESS_TCP_SELECTION_KEY_CONNECTED;
    public final String SET_INITIAL_SEQUENCE_NUMBER;

    // PRINTING
    // IP PACKET DATA
    public final String IP_VERSION;
    /**
     * IP_VERSION through UNKOWN_OPTION each open with a literal CRLF, so chaining label, value,
     * label, value gives one field per line; ACK + 1000 + SEQ + 2000 prints "ACK: 1000" and "Seq:
     * 2000" on separate lines.
     */
    public final String PROTOCOL;
    public final String ID;
    public final String TOTAL_LENGTH;
    public final String DATA_LENGTH;
    public final String DEST;
    public final String SRC;
    public final String ACK;
    public final String SEQ;
    public final String IP_HEADER_LENGTH;
    public final String TCP_HEADER_LENGTH;
    public final String SYN;
    public final String CWR;
    public final String ECE;
    public final String FIN;
    public final String NS;
    public final String PSH;
    public final String RST;
    public final String URG;
    public final String IP_CHECKSUM;
    public final String IS_VALID_IP_CHECKSUM;
    public final String TCP_CHECKSUM;
    public final String IS_VALID_TCP_CHECKSUM;
    public final String MAY_FRAGEMENT;
    public final String LAST_FRAGMENT;
    public final String FLAG;
    public final String FRAGMENT_OFFSET;
    public final String WINDOW;
    public final String WINDOW_SCALE;
    public final String DATA_OFFSET;
    /**
     * The text ends in a line of dots, and the option labels after it start with CRLF and three
     * dots, so options print as a list under this heading.
     */
    public final String TCP_OPTIONS;
    public final String END_OF_TCP_OPTIONS;
    public final String NOP;
    public final String MAX_SEG_SIZE;
    public final String SELECTIVE_ACK;
    public final String SELECTIVE_ACK_SACK;
    public final String TIME_STAMP;
    public final String ALTERNATIVE_CHECKSUM_REQUEST;
    public final String TCP_ALTERNATE_CHECKSUM_DATA;
    public final String UNKOWN_OPTION;
    /**
     * INT and UNKOWN_OPTION_ carry no leading CRLF, so they continue the current line instead of
     * starting a new one.
     */
    public final String INT;
    public final String UNKOWN_OPTION_;
    /**
     * Private, so the only instance is the one built by getInstance.
     */
    private DebugHelper()
    {
        // Every field is final, so Java requires each to be assigned exactly once on every path
        // through the constructor; that is why both branches list the full set, and a new field
        // has to be added to both.
        if (!DEBUG)
        {
            // With DEBUG off the strings are null; concatenating one into text yields the four
            // letters "null", so they do not behave as empty text.
            NEW_SESSION_CREATED = null;
            SETTING_SOCKET_CHANNEL = null;
            ADDED_UDP_DATA_FOR_BG_WORKER = null;
            SESSION_NOT_FOUND = null;
            GOT_LAST_ACK_AFTER_FIN = null;
            FIN_FROM_VPN_CLIENT = null;
            SENT_RST_PACKET = null;
            ACK_TO_CLIENTS_FIN = null;
            FIN_ACK_PACKET_DATA_TO_VPN_CLIENT = null;
            NOT_ACCEPTING_ACK = null;
            IT_SHOULD_BE = null;
            PREV_SEND_UNACK = null;
            SEND_SYN_ACK_TO_CLIENT = null;
            CLOSED = null;
            SESSION_STREAM = null;
            PARSER_RESULT_START = null;
            PARSER_RESULT_ = null;
            PARSER_RESULT_URL = null;
            PARSER_RESULT_CONTENT_TYPE = null;
            PARSER_RESULT_CONTENT_LENGTH = null;
            PARSER_RESULT_USER_AGENT = null;
            PROCESS_TCP_SELECTION_KEY = null;
            PROCESS_TCP_SELECTION_KEY_CONNECT_NOW = null;
            PROCESS_TCP_SELECTION_KEY_TRYING_TO_CONNECT = null;
            PROCESS_TCP_SELECTION_KEY_FINISH_CONNECT = null;
            IS_CONNECTED = null;
            PROCESS_TCP_SELECTION_KEY_CONNECTED = null;
            SET_INITIAL_SEQUENCE_NUMBER = null;

            // PRINTING
            // IP PACKET DATA
            IP_VERSION = null;
            PROTOCOL = null;
            ID = null;
            TOTAL_LENGTH = null;
            DATA_LENGTH = null;
            DEST = null;
            SRC = null;
            ACK = null;
            SEQ = null;
            IP_HEADER_LENGTH = null;
            TCP_HEADER_LENGTH = null;
            SYN = null;
            CWR = null;
            ECE = null;
            FIN = null;
            NS = null;
            PSH = null;
            RST = null;
            URG = null;
            IP_CHECKSUM = null;
            IS_VALID_IP_CHECKSUM = null;
            TCP_CHECKSUM = null;
            IS_VALID_TCP_CHECKSUM = null;
            MAY_FRAGEMENT = null;
            LAST_FRAGMENT = null;
            FLAG = null;
            FRAGMENT_OFFSET = null;
            WINDOW = null;
            WINDOW_SCALE = null;
            DATA_OFFSET = null;
            TCP_OPTIONS = null;
            END_OF_TCP_OPTIONS = null;
            NOP = null;
            MAX_SEG_SIZE = null;
            SELECTIVE_ACK = null;
            SELECTIVE_ACK_SACK = null;
            TIME_STAMP = null;
            ALTERNATIVE_CHECKSUM_REQUEST = null;
            TCP_ALTERNATE_CHECKSUM_DATA = null;
            UNKOWN_OPTION = null;
            INT = null;
            UNKOWN_OPTION_ = null;
        }
        else
        {

            // With DEBUG on each field receives fixed English text, assigned in the same order as
            // the declarations.
            NEW_SESSION_CREATED ="new Session created";
            SETTING_SOCKET_CHANNEL = "setting SocketChannel :";
            ADDED_UDP_DATA_FOR_BG_WORKER = "added UDP data for bg worker to send: ";
            SESSION_NOT_FOUND = "**** ==> Session not found: ";
            GOT_LAST_ACK_AFTER_FIN = "got last ACK after FIN, session is now closed.";
            FIN_FROM_VPN_CLIENT = "FIN from vpn client, will ack it.";
            SENT_RST_PACKET = "Sent RST Packet to client with dest => ";
            ACK_TO_CLIENTS_FIN = "ACK to client's FIN and close session => ";
            FIN_ACK_PACKET_DATA_TO_VPN_CLIENT = "00000000000 FIN-ACK packet data to vpn client 000000000000";
            NOT_ACCEPTING_ACK = "Not Accepting ack# ";
            IT_SHOULD_BE = " , it should be: ";
            PREV_SEND_UNACK = "Prev sendUnack: ";
            SEND_SYN_ACK_TO_CLIENT = "Send SYN-ACK to client";
            CLOSED = " Closed";
            SESSION_STREAM = "SessionStream_";
            PARSER_RESULT_START = "ParserResult: -------------------";
            PARSER_RESULT_ = "ParserResult: ";
            PARSER_RESULT_URL = "ParserResult: URL = ";
            PARSER_RESULT_CONTENT_TYPE = "ParserResult: Content type = ";
            PARSER_RESULT_CONTENT_LENGTH = "ParserResult: Content length = ";
            PARSER_RESULT_USER_AGENT = "ParserResult: User Agent = ";
            PROCESS_TCP_SELECTION_KEY = "processTCPSelectionKey - connecting to remote tcp server: ";
            PROCESS_TCP_SELECTION_KEY_CONNECT_NOW = "processTCPSelectionKey connected immediately to remote tcp server: ";
            PROCESS_TCP_SELECTION_KEY_TRYING_TO_CONNECT = "processTCPSelectionKey trying to connect to tcp server: ";
            PROCESS_TCP_SELECTION_KEY_FINISH_CONNECT = "processTCPSelectionKey finishConnect: ";
            IS_CONNECTED = " isConnected=";
            PROCESS_TCP_SELECTION_KEY_CONNECTED = "processTCPSelectionKey connected to remote tcp server: ";
            SET_INITIAL_SEQUENCE_NUMBER = "Set Initial Sequence number: ";

            // PRINTING
            // IP PACKET DATA
            IP_VERSION = "\r\nIP Version: ";
            PROTOCOL = "\r\nProtocol: ";
            ID = "\r\nID# ";
            TOTAL_LENGTH = "\r\nTotal Length: ";
            DATA_LENGTH = "\r\nData Length: ";
            DEST = "\r\nDest: ";
            SRC = "\r\nSrc: ";
            ACK = "\r\nACK: ";
            SEQ = "\r\nSeq: ";
            IP_HEADER_LENGTH = "\r\nIP Header length: ";
            TCP_HEADER_LENGTH = "\r\nTCP Header length: ";
            SYN = "\r\nSYN: ";
            CWR = "\r\nCWR: ";
            ECE = "\r\nECE: ";
            FIN = "\r\nFIN: ";
            NS = "\r\nNS: ";
            PSH = "\r\nPSH: ";
            RST = "\r\nRST: ";
            URG = "\r\nURG: ";
            IP_CHECKSUM = "\r\nIP checksum: ";
            IS_VALID_IP_CHECKSUM = "\r\nIs Valid IP Checksum: ";
            TCP_CHECKSUM = "\r\nTCP Checksum: ";
            IS_VALID_TCP_CHECKSUM = "\r\nIs Valid TCP checksum: ";
            MAY_FRAGEMENT = "\r\nMay fragment? ";
            LAST_FRAGMENT = "\r\nLast fragment? ";
            FLAG = "\r\nFlag: ";
            FRAGMENT_OFFSET = "\r\nFragment Offset: ";
            WINDOW = "\r\nWindow: ";
            WINDOW_SCALE = "\r\nWindow scale: ";
            DATA_OFFSET = "\r\nData Offset: ";
            TCP_OPTIONS = "\r\nTCP Options: \r\n..........";
            END_OF_TCP_OPTIONS = "\r\n...End of TCP options list";
            NOP = "\r\n...NOP";
            MAX_SEG_SIZE = "\r\n...Max Seg Size: ";
            SELECTIVE_ACK = "\r\n...Selective Ack";
            SELECTIVE_ACK_SACK = "\r\n...selective ACK (SACK)";
            TIME_STAMP = "\r\n...Timestamp: ";
            ALTERNATIVE_CHECKSUM_REQUEST = "\r\n...Alternative Checksum request";
            TCP_ALTERNATE_CHECKSUM_DATA = "\r\n...TCP Alternate Checksum Data";
            UNKOWN_OPTION = "\r\n... unknown option# ";
            INT = ", int: ";
            UNKOWN_OPTION_ = "unknown option: ";

        }

    }
}
