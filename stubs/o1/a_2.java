// Stand-in (not served here): an unknown library internal (obfuscated name): a holder whose b receives (code, value).
package o1;

import java.io.Serializable;

public class a_2 {
    public interface Sink {
        void g(int code, Serializable value);
    }

    public Sink b;
}
