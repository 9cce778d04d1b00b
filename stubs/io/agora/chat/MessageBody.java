// Stand-in for the Agora Chat SDK (not served here): the body of a message.
package io.agora.chat;

public abstract class MessageBody {
}
