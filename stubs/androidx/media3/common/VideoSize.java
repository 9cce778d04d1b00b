// Stand-in for media3's VideoSize (media3 is not served here): width, height and rotation in
// degrees.
package androidx.media3.common;

public final class VideoSize {
    public final int width;
    public final int height;
    public final int unappliedRotationDegrees;

    public VideoSize(int width, int height, int rotationDegrees) {
        this.width = width;
        this.height = height;
        this.unappliedRotationDegrees = rotationDegrees;
    }
}
