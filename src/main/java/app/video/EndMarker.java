package app.video;

/**
 * Queued in a BufferedEventSink to end the event stream when it is flushed.
 */
public final class EndMarker {
}
