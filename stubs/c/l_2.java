// Stand-in for androidx.activity's ActivityResultRegistry (obfuscated name; the served class keeps
// these maps private): the maps the code reads and dispatchResult.
package c;

import android.content.Intent;
import androidx.activity.result.ActivityResultCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class l_2 {
    public final Map<Integer, String> rcToKey = new HashMap<>();
    public final Map<String, e.f_2> keyToCallback = new HashMap<>();
    public final Map<String, Object> parsedPendingResults = new HashMap<>();
    public final Map<String, Object> pendingResults = new HashMap<>();
    public final List<String> launchedKeys = new ArrayList<>();

    /** Delivers a result to the launcher registered for requestCode; false when none is. */
    public boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        String key = rcToKey.get(requestCode);
        if (key == null) return false;
        e.f_2 holder = keyToCallback.get(key);
        if (holder == null || holder.callback == null || !launchedKeys.remove(key)) {
            parsedPendingResults.put(key, data);
            return true;
        }
        ((ActivityResultCallback<Object>) holder.callback).onActivityResult(data);
        return true;
    }
}
