package nielsen.metersdk.fdl;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the visitors that the app registers and hands each FDLSendService intent to them in turn.
 */
public class FDLSendVisitorHandler {
    private static final FDLSendVisitorHandler instance = new FDLSendVisitorHandler();

    private final List<FDLSendVisitor> sendVisitorList = new CopyOnWriteArrayList<>();

    public static FDLSendVisitorHandler getInstance() {
        return instance;
    }

    public List<FDLSendVisitor> getSendVisitorList() {
        return sendVisitorList;
    }

    public void visit(Intent intent) {
        for (int index = 0; index < sendVisitorList.size(); index++) {
            sendVisitorList.get(index).visit(intent, index);
        }
    }
}
