package app.video;

import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Codec of the video player API channels: the standard values, and each message holder as its type
 * byte (128 and up) followed by the list of its fields.
 */
public final class VideoPlayerApiCodec extends StandardMessageCodec {
    public static final VideoPlayerApiCodec INSTANCE = new VideoPlayerApiCodec();

    private VideoPlayerApiCodec() {
    }

    @Override
    protected Object readValueOfType(byte type, ByteBuffer buffer) {
        if ((type & 0xff) < 128 || (type & 0xff) > 135) {
            return super.readValueOfType(type, buffer);
        }
        ArrayList fields = (ArrayList) readValue(buffer);
        switch (type & 0xff) {
            case 128: {
                ChannelMessage message = new ChannelMessage();
                message.method = (String) fields.get(0);
                message.channel = (String) fields.get(1);
                message.tag = (String) fields.get(2);
                message.key = (String) fields.get(3);
                message.arguments = (Map) fields.get(4);
                return message;
            }
            case 129: {
                PlaybackState message = new PlaybackState();
                message.position = toLong(fields.get(0));
                message.isReady = (Boolean) fields.get(1);
                return message;
            }
            case 130: {
                FlagHolder message = new FlagHolder();
                message.enabled = (Boolean) fields.get(0);
                return message;
            }
            case 131: {
                PositionInfo message = new PositionInfo();
                message.offset = toLong(fields.get(0));
                message.speed = (Double) fields.get(1);
                return message;
            }
            case 132: {
                Range message = new Range();
                message.start = toLong(fields.get(0));
                message.end = toLong(fields.get(1));
                return message;
            }
            case 133: {
                Timestamp message = new Timestamp();
                message.millis = toLong(fields.get(0));
                return message;
            }
            case 134: {
                MediaInfo message = new MediaInfo();
                message.duration = toLong(fields.get(0));
                message.volume = (Double) fields.get(1);
                return message;
            }
            default: {
                TimedValue message = new TimedValue();
                message.timestamp = toLong(fields.get(0));
                message.rate = (Double) fields.get(1);
                return message;
            }
        }
    }

    @Override
    protected void writeValue(ByteArrayOutputStream stream, Object value) {
        if (value instanceof ChannelMessage) {
            ChannelMessage message = (ChannelMessage) value;
            write(stream, 128, message.method, message.channel, message.tag, message.key, message.arguments);
        } else if (value instanceof PlaybackState) {
            write(stream, 129, ((PlaybackState) value).position, ((PlaybackState) value).isReady);
        } else if (value instanceof FlagHolder) {
            write(stream, 130, ((FlagHolder) value).enabled);
        } else if (value instanceof PositionInfo) {
            write(stream, 131, ((PositionInfo) value).offset, ((PositionInfo) value).speed);
        } else if (value instanceof Range) {
            write(stream, 132, ((Range) value).start, ((Range) value).end);
        } else if (value instanceof Timestamp) {
            write(stream, 133, ((Timestamp) value).millis);
        } else if (value instanceof MediaInfo) {
            write(stream, 134, ((MediaInfo) value).duration, ((MediaInfo) value).volume);
        } else if (value instanceof TimedValue) {
            write(stream, 135, ((TimedValue) value).timestamp, ((TimedValue) value).rate);
        } else {
            super.writeValue(stream, value);
        }
    }

    private void write(ByteArrayOutputStream stream, int type, Object... fields) {
        stream.write(type);
        writeValue(stream, new ArrayList<>(Arrays.asList(fields)));
    }

    /** Small numbers arrive as Integer. */
    private static Long toLong(Object value) {
        return value == null ? null : ((Number) value).longValue();
    }
}
