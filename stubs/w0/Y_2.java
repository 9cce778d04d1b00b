// Stand-in for media3's DefaultShuffleOrder (obfuscated name; media3 is not served here): shuffled
// holds the playlist indices in shuffled order, random the random source.
package w0;

import java.util.Random;

public final class Y_2 {
    public final int[] shuffled;
    public final Random random;

    public Y_2(int[] shuffled, Random random) {
        this.shuffled = shuffled;
        this.random = random;
    }

    /** A copy with count new items inserted at the front of the playlist, each at a random place. */
    public Y_2 a(int count) {
        int[] result = new int[shuffled.length + count];
        int size = 0;
        for (int value : shuffled) result[size++] = value + count;
        for (int item = 0; item < count; item++) {
            int at = random.nextInt(size + 1);
            System.arraycopy(result, at, result, at + 1, size - at);
            result[at] = item;
            size++;
        }
        return new Y_2(result, new Random(random.nextLong()));
    }
}
