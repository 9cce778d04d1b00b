// Stand-in (not served here): an androidx.activity internal (obfuscated name): a registered callback holder.
package e;

public class f_2 {
    public Object a;
}
