/*
 * Holds one error's code, message and details for queued delivery.
 */
package app.video;

public final class ErrorEvent {
    public String code;
    public String message;
    public String details;
}
