/*
 * Carries a texture id with a nullable looping flag.
 */
package app.video;

public final class LoopingMessage {
    public Long textureId;
    public Boolean isLooping;
}
