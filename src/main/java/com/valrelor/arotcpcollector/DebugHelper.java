/*
 * Holds one shared set of log label strings and a timestamp formatter, built by a lazily created
 * singleton. When DEBUG is true at construction, every label gets text: socket channel and session
 * messages, ParserResult lines, and labels that open with a line break for dumping IP and TCP
 * header fields and TCP options. Otherwise every label is null, though the formatter is still
 * created. Other code reads the labels as public final fields of the one instance, so DEBUG must
 * be set before anything calls getInstance.
 */
package com.valrelor.arotcpcollector;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DebugHelper {
    /**
     * The constructor runs when getInstance first runs, and this is the only time DEBUG is
     * read. Changing DEBUG afterwards never changes the labels.
     */
    private static DebugHelper instance;

    /**
     * Synchronized so that two threads making the first call cannot each build an instance; the
     * lock is taken on every call, not only the first.
     */
    public static synchronized DebugHelper getInstance() {
        // The field has no initializer, so this branch runs only on the first call; later calls
        // return the same object.
        if (instance == null) {
            instance = new DebugHelper();
        }
        return instance;
    }
    /**
     * There is no initializer, so this starts false. It only affects the single construction of
     * the instance by getInstance.
     */
    public static boolean DEBUG;

    /**
     * Field initializers run before the constructor body, so the formatter exists whether DEBUG is
     * true or false. The pattern gives month, day and 24-hour time with no year, for example 03-07
     * 14:05:09. Locale.US keeps the output the same whatever the device locale is.
     */
    public final SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US);
    /**
     * Blank finals: Java requires each one to be assigned exactly once on every path through the
     * constructor, which is why both branches below assign all of them.
     */
    public final String SETTING_KEY_SOCKET_CHANNEL;
    public final String SETTING_SOCKET_CHANNEL;
    public final String NOT_ACCEPTING_ACK;
    public final String IT_SHOULD_BE;
    public final String PREV_SEND_UNACK;
    public final String SEND_SYN_ACK_TO_CLIENT;
    public final String ACCEPTED_ACK_FROM_CLIENT;
    public final String SEND_FIN;
    public final String REGISTERED_UDP_SELECTOR_SUCCESSFULLY;
    public final String CREATED_NEW_SOCKET_CHANNEL;
    public final String PROTECTED_NEW_SOCKETCHANNEL;
    public final String INITIATE_CONNECTING_TO_REMOTE_TCP_SERVER;
    public final String REGISTERED_TCP_SELECTOR_FOR;
    public final String SENDING_VPN_CLIENT_BODY_LEN;
    public final String CURRENT_SEQ;
    public final String NEXT_SEQ;
    public final String INITIATE_CONNECTING_TO_REMOTE_UDP_SERVER;
    public final String SELECT_KEY;
    public final String CLOSE_ALL_SESSIONS_SIZE;
    public final String SESSION_STREAM;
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
    public final String IS_CONNECTED;
    public final String PROCESS_TCP_SELECTION_KEY_CONNECTED;
    public final String SET_INITIAL_SEQUENCE_NUMBER;
    public final String IP_VERSION;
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
    public final String WINDOW_SCALE;
    public final String DATA_OFFSET;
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
    public final String INT;
    public final String UNKOWN_OPTION_;

    /**
     * Private, so getInstance is the only place an instance is made and this body runs once per
     * process.
     */
    private DebugHelper() {
        // Reads the static flag at this moment only; each label is then fixed for the life of the
        // instance.
        if(DEBUG) {
            SETTING_KEY_SOCKET_CHANNEL = "processTCPSelectionKey - setting SocketChannel:";
            SETTING_SOCKET_CHANNEL = "createTcpSession - setting SocketChannel :";
            // Labels end in a space or ": " so that a value can be appended directly, e.g.
            // NOT_ACCEPTING_ACK + 5 + IT_SHOULD_BE + 6 gives "Not Accepting ack# 5 , it should be:
            // 6".
            NOT_ACCEPTING_ACK = "Not Accepting ack# ";
            IT_SHOULD_BE = " , it should be: ";
            PREV_SEND_UNACK = "Prev sendUnack: ";
            SEND_SYN_ACK_TO_CLIENT = "Send SYN-ACK to client";
            // These two start with a space so the text does not run into whatever is placed before
            // it.
            ACCEPTED_ACK_FROM_CLIENT = " Accepted ack from client, ack# ";
            SEND_FIN = " sendFin()";
            REGISTERED_UDP_SELECTOR_SUCCESSFULLY = "Registered udp selector successfully for ";
            CREATED_NEW_SOCKET_CHANNEL = "created new socketchannel for ";
            PROTECTED_NEW_SOCKETCHANNEL = "Protected new socketchannel for ";
            INITIATE_CONNECTING_TO_REMOTE_TCP_SERVER = "initiate connecting to remote tcp server: ";
            REGISTERED_TCP_SELECTOR_FOR = "Registered tcp selector successfully for ";
            SENDING_VPN_CLIENT_BODY_LEN = " sending vpn client body len: ";
            // CURRENT_SEQ and NEXT_SEQ start with ", " and continue a line, e.g.
            // SENDING_VPN_CLIENT_BODY_LEN + 5 + CURRENT_SEQ + 7 + NEXT_SEQ + 9 gives " sending vpn
            // client body len: 5, current seq: 7, next seq: 9".
            CURRENT_SEQ = ", current seq: ";
            NEXT_SEQ = ", next seq: ";
            INITIATE_CONNECTING_TO_REMOTE_UDP_SERVER = "initialized connection to remote UDP server: ";
            // Also a continuation label that starts with ", ", ready for the interest-ops value to
            // follow the equals sign.
            SELECT_KEY = ", selectkey.interestOps()=";
            CLOSE_ALL_SESSIONS_SIZE = "closeAllSessions() sessionsSize=";
            // Ends in an underscore, so an appended suffix joins the name with no separator.
            SESSION_STREAM = "SessionStream_";

            // A local prefix is shared by the six ParserResult labels, so they all begin with the
            // same "ParserResult: " marker.
            String prefix = "ParserResult: ";
            // A line of hyphens after the marker.
            PARSER_RESULT_START = prefix+"-------------------";
            // The bare marker, for lines that supply all of their own text.
            PARSER_RESULT_ = prefix;
            PARSER_RESULT_URL = prefix+"URL = ";
            PARSER_RESULT_CONTENT_TYPE = prefix+"Content type = ";
            PARSER_RESULT_CONTENT_LENGTH = prefix+"Content length = ";
            PARSER_RESULT_USER_AGENT = prefix+"User Agent = ";
            // The processTCPSelectionKey labels carry the method name in the text itself and are
            // followed by the remote server.
            PROCESS_TCP_SELECTION_KEY = "processTCPSelectionKey - connecting to remote tcp server: ";
            PROCESS_TCP_SELECTION_KEY_CONNECT_NOW = "processTCPSelectionKey connected immediately to remote tcp server: ";
            PROCESS_TCP_SELECTION_KEY_TRYING_TO_CONNECT = "processTCPSelectionKey trying to connect to tcp server: ";
            PROCESS_TCP_SELECTION_KEY_FINISH_CONNECT = "processTCPSelectionKey finishConnect: ";
            // Starts with a space, so it is appended after another label and its value, then
            // followed by the connection state.
            IS_CONNECTED = " isConnected=";
            PROCESS_TCP_SELECTION_KEY_CONNECTED = "processTCPSelectionKey connected to remote tcp server: ";
            SET_INITIAL_SEQUENCE_NUMBER = "Set Initial Sequence number: ";
            // From here each label begins with "\r\n", so joining several labels into one string
            // puts each field on its own line, e.g. IP_VERSION + 4 + ID + 12 gives "\r\nIP
            // Version: 4\r\nID# 12".
            prefix = "\r\n";
            IP_VERSION = prefix+"IP Version: ";
            PROTOCOL = prefix+"Protocol: ";
            ID = prefix+"ID# ";
            TOTAL_LENGTH = prefix+"Total Length: ";
            DATA_LENGTH = prefix+"Data Length: ";
            DEST = prefix+"Dest: ";
            SRC = prefix+"Src: ";
            ACK = prefix+"ACK: ";
            SEQ = prefix+"Seq: ";
            IP_HEADER_LENGTH = prefix+"IP Header length: ";
            TCP_HEADER_LENGTH = prefix+"TCP Header length: ";
            SYN = prefix+"SYN: ";
            CWR = prefix+"CWR: ";
            ECE = prefix+"ECE: ";
            FIN = prefix+"FIN: ";
            NS = prefix+"NS: ";
            PSH = prefix+"PSH: ";
            RST = prefix+"RST: ";
            URG = prefix+"URG: ";
            IP_CHECKSUM = prefix+"IP checksum: ";
            IS_VALID_IP_CHECKSUM = prefix+"Is Valid IP Checksum: ";
            TCP_CHECKSUM = prefix+"TCP Checksum: ";
            IS_VALID_TCP_CHECKSUM = prefix+"Is Valid TCP checksum: ";
            // The question-mark labels expect a yes/no style value after the space.
            MAY_FRAGEMENT = prefix+"May fragment? ";
            LAST_FRAGMENT = prefix+"Last fragment? ";
            FLAG = prefix+"Flag: ";
            FRAGMENT_OFFSET = prefix+"Fragment Offset: ";
            WINDOW_SCALE = prefix+"Window scale: ";
            // prefix is set to the same "\r\n" again, so the TCP option labels below also begin on
            // a new line.
            prefix = "\r\n";
            DATA_OFFSET = prefix+"Data Offset: ";
            // Holds two line breaks: a header line, then a line of dots under it before the option
            // entries.
            TCP_OPTIONS = prefix+"TCP Options: "+prefix+"..........";
            // The option labels add "..." after the line break, which indents them under the TCP
            // Options header.
            END_OF_TCP_OPTIONS = prefix+"...End of TCP options list";
            NOP = prefix+"...NOP";
            MAX_SEG_SIZE = prefix+"...Max Seg Size: ";
            SELECTIVE_ACK = prefix+"...Selective Ack";
            SELECTIVE_ACK_SACK = prefix+"...selective ACK (SACK)";
            TIME_STAMP = prefix+"...Timestamp: ";
            ALTERNATIVE_CHECKSUM_REQUEST = prefix+"...Alternative Checksum request";
            TCP_ALTERNATE_CHECKSUM_DATA = prefix+"...TCP Alternate Checksum Data";
            // Ends in "# " so the option number can follow.
            UNKOWN_OPTION = prefix+"... unknown option# ";

            // INT and UNKOWN_OPTION_ have no leading line break, so they carry on the current line
            // rather than starting a new one.
            INT = ", int: ";
            UNKOWN_OPTION_ = "unknown option: ";

        }
        else {
            // Java evaluates a chained assignment right to left, so null is given to
            // UNKOWN_OPTION_ first and the same null then to every name before it; this meets the
            // definite-assignment rule for all blank finals on this path. Adding a label field
            // means adding it here as well, or the class will not compile. With every label null,
            // string concatenation yields the text "null", but calling a method on a label, such
            // as length(), throws NullPointerException.
            SETTING_KEY_SOCKET_CHANNEL = SETTING_SOCKET_CHANNEL = NOT_ACCEPTING_ACK = IT_SHOULD_BE =
                    PREV_SEND_UNACK =
                            SEND_SYN_ACK_TO_CLIENT = ACCEPTED_ACK_FROM_CLIENT = SEND_FIN =
                                    REGISTERED_UDP_SELECTOR_SUCCESSFULLY = CREATED_NEW_SOCKET_CHANNEL =
                                            PROTECTED_NEW_SOCKETCHANNEL =
                                                    INITIATE_CONNECTING_TO_REMOTE_TCP_SERVER = REGISTERED_TCP_SELECTOR_FOR =
                                                            SENDING_VPN_CLIENT_BODY_LEN = CURRENT_SEQ = NEXT_SEQ =
                                                                    INITIATE_CONNECTING_TO_REMOTE_UDP_SERVER = SELECT_KEY =
                                                                            CLOSE_ALL_SESSIONS_SIZE = SESSION_STREAM =
                                                                                    PARSER_RESULT_START = PARSER_RESULT_ = PARSER_RESULT_URL = PARSER_RESULT_CONTENT_TYPE =
                                                                                            PARSER_RESULT_CONTENT_LENGTH = PARSER_RESULT_USER_AGENT =
                                                                                                    PROCESS_TCP_SELECTION_KEY = PROCESS_TCP_SELECTION_KEY_CONNECT_NOW =
                                                                                                            PROCESS_TCP_SELECTION_KEY_TRYING_TO_CONNECT =
                                                                                                                    PROCESS_TCP_SELECTION_KEY_FINISH_CONNECT =
                                                                                                                            IS_CONNECTED = PROCESS_TCP_SELECTION_KEY_CONNECTED =
                                                                                                                                    SET_INITIAL_SEQUENCE_NUMBER =
                                                                                                                                            IP_VERSION = PROTOCOL =
                                                                                                                                                    ID = TOTAL_LENGTH =
                                                                                                                                                            DATA_LENGTH = DEST =
                                                                                                                                                                    SRC = ACK =
                                                                                                                                                                            SEQ = IP_HEADER_LENGTH =
                                                                                                                                                                                    TCP_HEADER_LENGTH =
                                                                                                                                                                                            SYN = CWR =
                                                                                                                                                                                                    ECE = FIN =
                                                                                                                                                                                                            NS = PSH = RST =
                                                                                                                                                                                                                    URG = IP_CHECKSUM =
                                                                                                                                                                                                                            IS_VALID_IP_CHECKSUM = TCP_CHECKSUM = IS_VALID_TCP_CHECKSUM =
                                                                                                                                                                                                                                    MAY_FRAGEMENT = LAST_FRAGMENT =
                                                                                                                                                                                                                                            FLAG = FRAGMENT_OFFSET =
                                                                                                                                                                                                                                                    WINDOW_SCALE = DATA_OFFSET = TCP_OPTIONS =
                                                                                                                                                                                                                                                            END_OF_TCP_OPTIONS = NOP = MAX_SEG_SIZE = SELECTIVE_ACK =
                                                                                                                                                                                                                                                                    SELECTIVE_ACK_SACK = TIME_STAMP = ALTERNATIVE_CHECKSUM_REQUEST =
                                                                                                                                                                                                                                                                            TCP_ALTERNATE_CHECKSUM_DATA = UNKOWN_OPTION = INT =
                                                                                                                                                                                                                                                                                    UNKOWN_OPTION_ = null;
        }


    }
}
