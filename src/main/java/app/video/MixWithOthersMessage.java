/*
 * Holds a single nullable mixWithOthers flag as a message.
 */
package app.video;

public final class MixWithOthersMessage {
    public Boolean mixWithOthers;
}
