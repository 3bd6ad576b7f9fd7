package com.torvetia.meter.tdcp;

import android.content.Context;

/**
 * The visitor for a post's outcome. Every meter state is answered the same way.
 */
public class TdcpResponseVisitorFactory {

    private static final TdcpResponseVisitorFactory instance = new TdcpResponseVisitorFactory();

    public static TdcpResponseVisitorFactory getInstance() {
        return instance;
    }

    public TdcpResponseVisitor getVisitor(Context context, String meterState) {
        return TdcpResponseVisitor.getInstance();
    }
}
