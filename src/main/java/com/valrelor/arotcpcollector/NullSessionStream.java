/*
 * Session stream whose parser runnable does nothing. One shared anonymous ParserRunnableBase with
 * an empty run is placed in the inherited parserRunnable field by every instance's constructor.
 */
package com.valrelor.arotcpcollector;

import nielsen.metersdk.localvpn.parser.ParserRunnableBase;
import nielsen.metersdk.localvpn.session.SessionBase;
import nielsen.metersdk.localvpn.session.stream.SessionStreamBase;

public class NullSessionStream extends SessionStreamBase {
    private static ParserRunnableBase NULL_PARSER_RUNNABLE = new ParserRunnableBase() {
        @Override
        public void run(SessionBase session) {

        }
    };
    public NullSessionStream() {
        parserRunnable = NULL_PARSER_RUNNABLE;
    }
}
