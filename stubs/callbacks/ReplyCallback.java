// Stand-in (not served here): the reply of a webview_flutter pigeon host call; kind tells which client API it answers.
package callbacks;

public class ReplyCallback {
    public final int kind;

    public ReplyCallback(int kind) {
        this.kind = kind;
    }
}
