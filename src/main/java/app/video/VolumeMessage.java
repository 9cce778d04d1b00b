/*
 * Carries a texture id with a nullable volume value.
 */
package app.video;

public final class VolumeMessage {
    public Long textureId;
    public Double volume;
}
