// Stand-in (not served here): the webview_flutter pigeon API a forwarding WebViewClient reports to.
package webview.handlers;

import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import callbacks.ReplyCallback;

public interface ClientCallbacksApi {
    void onReceivedError(WebViewClient client, WebView view, long code, String description, String failingUrl, ReplyCallback reply);

    void onReceivedClientCertRequest(WebViewClient client, WebView view, ClientCertRequest request, ReplyCallback reply);

    void onResourceRequest(WebViewClient client, WebView view, WebResourceRequest request, ReplyCallback reply);
}
