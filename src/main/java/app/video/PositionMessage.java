/*
 * Carries a texture id with a nullable position value.
 */
package app.video;

public final class PositionMessage {
    public Long textureId;
    public Long position;
}
