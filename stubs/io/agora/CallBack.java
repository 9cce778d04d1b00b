// Stand-in for the Agora Chat SDK (not served here): result of an operation without a value.
package io.agora;

public interface CallBack {
    void onSuccess();

    void onError(int code, String error);

    default void onProgress(int progress, String status) {
    }
}
