/*
 * Carries a texture id and a nullable brightness value together.
 */
package app.video;

public final class BrightnessMessage {
    public Long textureId;
    public Double brightness;
}
