package app.video;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/**
 * A player's events to Dart, as maps with an "event" key, through the sink that queues them until
 * Dart listens.
 */
public final class VideoEvents {
    public final BufferedEventSink eventSink;

    public VideoEvents(BufferedEventSink eventSink) {
        this.eventSink = eventSink;
    }

    public void initialized(long duration, int width, int height, int rotationCorrection) {
        HashMap<String, Object> event = new HashMap<>();
        event.put("event", "initialized");
        event.put("width", width);
        event.put("height", height);
        event.put("duration", duration);
        if (rotationCorrection != 0) {
            event.put("rotationCorrection", rotationCorrection);
        }
        eventSink.success(event);
    }

    public void bufferingStart() {
        send("bufferingStart");
    }

    public void bufferingEnd() {
        send("bufferingEnd");
    }

    /** values holds one buffered range, from 0 to bufferedPosition (ms). */
    public void bufferingUpdate(long bufferedPosition) {
        HashMap<String, Object> event = new HashMap<>();
        event.put("event", "bufferingUpdate");
        event.put("values", Collections.singletonList(Arrays.asList(0, bufferedPosition)));
        eventSink.success(event);
    }

    private void send(String name) {
        HashMap<String, Object> event = new HashMap<>();
        event.put("event", name);
        eventSink.success(event);
    }
}
