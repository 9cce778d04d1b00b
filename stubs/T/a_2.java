// Stand-in (not served here): an androidx.activity internal (obfuscated name): an activity result's value holder.
package T;

public class a_2 {
    public Object b;
}
