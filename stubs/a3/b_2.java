// Stand-in for the Flutter embedding's BasicMessageChannel.MessageHandler (obfuscated name, as the
// app's video plugin implements it; not served): b answers a message through the reply.
package a3;

public interface b_2 {
    void b(Object message, A2.c_2 reply);
}
