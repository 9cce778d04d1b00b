/*
 * Takes one integer result code; LoginCallbackAdapter passes 0 for success.
 */
package app.call.session;

public interface ErrorCodeCallback {
    void onResult(int code);
}
