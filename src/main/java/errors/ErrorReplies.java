/*
 * Turns a throwable into the three-item error reply: the simple class name, the message, and a
 * details string that joins the cause with the full stack trace.
 */
package errors;

import android.util.Log;

import java.util.ArrayList;

/**
 * Error replies of the Pigeon-style message channels: [code, message, details].
 */
public final class ErrorReplies {
    private ErrorReplies() {
    }

    public static ArrayList<Object> wrapError(Throwable exception) {
        ArrayList<Object> errorList = new ArrayList<>(3);
        errorList.add(exception.getClass().getSimpleName());
        errorList.add(exception.getMessage());
        // A missing message or cause still yields three items, with null or the text "null" in its
        // place.
        errorList.add("Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
        return errorList;
    }
}
