// Stand-in for androidx.activity's ActivityResultRegistry.CallbackAndContract (obfuscated name;
// private in the served library): a registered callback holder.
package e;

public class f_2 {
    public Object callback;
}
