/*
 * Carries just a nullable texture id as a message.
 */
package app.video;

public final class TextureMessage {
    public Long textureId;
}
