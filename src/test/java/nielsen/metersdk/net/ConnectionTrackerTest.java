package nielsen.metersdk.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTrackerTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void parkedCommandsAreHandedBackWhenANetworkComesUp() {
        List<String> handled = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), msg -> handled.add(msg.what + ":" + msg.obj));
        ConnectionTracker tracker = ConnectionTracker.getInstance();
        tracker.start(context, "com.torvetia.companionapp");
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        shadowOf(Looper.getMainLooper()).idle();
        handled.clear();

        tracker.setCmdMessage(Message.obtain(handler, 1, "first"), "config");
        tracker.setCmdMessage(Message.obtain(handler, 1, "second"), "config");
        tracker.setCmdMessage(Message.obtain(handler, 2, "status"), "status");
        tracker.setCmdReqMessage(Message.obtain(handler, 3, "queue"));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivityManager).getNetworkCallbacks()) {
            callback.onAvailable(connectivityManager.getActiveNetwork());
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The last message of each command, once.
        assertEquals(List.of("1:second", "2:status", "3:queue"), handled);
        tracker.stop(context);
        assertEquals(0, shadowOf(connectivityManager).getNetworkCallbacks().size());
    }
}
