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
    public final Map<Integer, String> a_4 = new HashMap<>();
    public final Map<String, e.f_2> e_3 = new HashMap<>();
    public final Map<String, Object> g = new HashMap<>();
    public final Map<String, Object> f = new HashMap<>();
    public final List<String> d = new ArrayList<>();

    /** Delivers a result to the launcher registered for requestCode; false when none is. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        String key = a_4.get(requestCode);
        if (key == null) return false;
        e.f_2 holder = e_3.get(key);
        if (holder == null || holder.a == null || !d.remove(key)) {
            g.put(key, data);
            return true;
        }
        ((ActivityResultCallback<Object>) holder.a).onActivityResult(data);
        return true;
    }
}
