/*
 * Bridges the SDK CallBack to ErrorCodeCallback: onSuccess reports code 0 and onError reports its
 * code while discarding the message text; progress updates are ignored.
 */
package app.call.session;

import io.agora.CallBack;

public final class LoginCallbackAdapter implements CallBack {
    public final ErrorCodeCallback listener;

    public LoginCallbackAdapter(ErrorCodeCallback errorCodeCallback) {
        this.listener = errorCodeCallback;
    }

    @Override
    public final void onError(int code, String message) {
        this.listener.onResult(code);
    }

    @Override
    public final void onProgress(int progress, String status) {
    }

    @Override
    public final void onSuccess() {
        this.listener.onResult(0);
    }
}
