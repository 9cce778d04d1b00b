// Stand-in for media3's VideoSize (obfuscated name; media3 is not served here): width, height and
// rotation in degrees.
package Z;

public final class a0_2 {
    public final int a;
    public final int b;
    public final int c;

    public a0_2(int width, int height, int rotationDegrees) {
        this.a = width;
        this.b = height;
        this.c = rotationDegrees;
    }
}
