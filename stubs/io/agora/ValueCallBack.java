// Stand-in for the Agora Chat SDK (not served here): result of an operation with a value.
package io.agora;

public interface ValueCallBack<T> {
    void onSuccess(T value);

    void onError(int code, String error);

    default void onProgress(int progress, String status) {
    }
}
