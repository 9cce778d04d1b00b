// Stand-in for media3's AudioAttributes (media3 is not served here): the content type (3 = movie).
package androidx.media3.common;

public final class AudioAttributes {
    public final int contentType;

    public AudioAttributes(int contentType) {
        this.contentType = contentType;
    }
}
