// Stand-in (not served here): an androidx.activity internal (obfuscated name): an activity result callback.
package e;

public interface b_2 {
    void a(Object value);
}
