/*
 * Serves as the listener for both handler interfaces, so tests read every answer from one list in
 * arrival order.
 */
package testsupport;

import java.util.ArrayList;
import java.util.List;

/** Unity's side of the replies: records each onAndroidReply as "method|success|response". */
public class Replies implements com.zalmevio.unity.android.firebase.NativeListener,
        com.zalmevio.unity.android.safetynet.NativeListener {
    public final List<String> all = new ArrayList<>();

    @Override
    public synchronized void onAndroidReply(String methodName, boolean success, String response) {
        all.add(methodName + "|" + success + "|" + response);
    }

    public synchronized String last() {
        // Null when nothing has been recorded yet.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }
}
