// Stand-in (not served here): a webview_flutter WebViewClient that forwards its callbacks to the pigeon API.
package webview.handlers;

import android.webkit.WebViewClient;

public class RoomSnapshot extends WebViewClient {
    public final ClientCallbacksApi api;

    public RoomSnapshot(ClientCallbacksApi api) {
        this.api = api;
    }
}
