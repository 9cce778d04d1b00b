/*
 * Carries a texture id with a nullable playback speed.
 */
package app.video;

public final class PlaybackSpeedMessage {
    public Long textureId;
    public Double speed;
}
