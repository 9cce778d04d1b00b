// Stand-in for media3's AudioAttributes (obfuscated name; media3 is not served here): the content
// type (3 = movie).
package Z;

public final class e_2 {
    public final int a;

    public e_2(int contentType) {
        this.a = contentType;
    }
}
