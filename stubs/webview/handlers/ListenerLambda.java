// Stand-in (not served here): a webview_flutter WebViewClient that forwards its callbacks to the pigeon API.
package webview.handlers;

import android.webkit.WebViewClient;

public class ListenerLambda extends WebViewClient {
    public final ClientCallbacksApi api;

    public ListenerLambda(ClientCallbacksApi api) {
        this.api = api;
    }
}
