package nielsen.metersdk.fdl;

import android.content.Intent;

/**
 * Adds its own extras to the intent that starts FDLSendService.
 */
public class FDLSendVisitor {
    /**
     * index is the visitor's position in FDLSendVisitorHandler's list.
     */
    public void visit(Intent intent, int index) {
    }
}
