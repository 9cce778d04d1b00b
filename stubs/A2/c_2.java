// Stand-in for the Flutter embedding's BasicMessageChannel.Reply (obfuscated name, as the app's
// video plugin calls it; not served): e sends the reply.
package A2;

public interface c_2 {
    void e(Object reply);
}
