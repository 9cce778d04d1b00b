/*
 * Serializes the video player API's message holders for the Flutter message channels and rebuilds
 * them on receipt. writeValue tests each holder class in turn and, through write, emits its type
 * byte followed by an ArrayList of its fields in a fixed order; anything else goes to the standard
 * codec. readValueOfType reverses this: for type bytes 128 to 135 it reads that field list and
 * fills a new holder by position, so the field order in each write call must match the indices
 * read here. Ids and positions are widened to Long by toLong.
 */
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
    /**
     * The single shared instance that setUp hands to every channel; the private constructor rules
     * out others, and the codec keeps no state between messages.
     */
    public static final VideoPlayerApiCodec INSTANCE = new VideoPlayerApiCodec();

    private VideoPlayerApiCodec() {
    }

    @Override
    protected Object readValueOfType(byte type, ByteBuffer buffer) {
        // Masking with 0xff turns the signed Java byte into 0..255, so type 128, which is stored
        // as -128, compares as 128; any type outside 128..135 is one of the standard types.
        if ((type & 0xff) < 128 || (type & 0xff) > 135) {
            return super.readValueOfType(type, buffer);
        }
        // The fields arrive as one standard-encoded list; each index below follows the argument
        // order of the matching write call, e.g. index 4 of a CreateMessage list is httpHeaders.
        ArrayList fields = (ArrayList) readValue(buffer);
        switch (type & 0xff) {
            case 128: {
                CreateMessage message = new CreateMessage();
                message.asset = (String) fields.get(0);
                message.uri = (String) fields.get(1);
                message.packageName = (String) fields.get(2);
                message.formatHint = (String) fields.get(3);
                message.httpHeaders = (Map) fields.get(4);
                return message;
            }
            case 129: {
                LoopingMessage message = new LoopingMessage();
                // A textureId of 5 sent as an Integer becomes 5L here, and a null field stays
                // null.
                message.textureId = toLong(fields.get(0));
                message.isLooping = (Boolean) fields.get(1);
                return message;
            }
            case 130: {
                MixWithOthersMessage message = new MixWithOthersMessage();
                message.mixWithOthers = (Boolean) fields.get(0);
                return message;
            }
            case 131: {
                PlaybackSpeedMessage message = new PlaybackSpeedMessage();
                message.textureId = toLong(fields.get(0));
                // The standard codec yields Double for floating-point values, so a direct cast
                // fits; a null speed stays null.
                message.speed = (Double) fields.get(1);
                return message;
            }
            case 132: {
                PositionMessage message = new PositionMessage();
                message.textureId = toLong(fields.get(0));
                message.position = toLong(fields.get(1));
                return message;
            }
            case 133: {
                TextureMessage message = new TextureMessage();
                message.textureId = toLong(fields.get(0));
                return message;
            }
            case 134: {
                VolumeMessage message = new VolumeMessage();
                message.textureId = toLong(fields.get(0));
                message.volume = (Double) fields.get(1);
                return message;
            }
            // Given the 128..135 check above and cases 128 to 134, only type 135 reaches here, so
            // this branch builds the BrightnessMessage.
            default: {
                BrightnessMessage message = new BrightnessMessage();
                message.textureId = toLong(fields.get(0));
                message.brightness = (Double) fields.get(1);
                return message;
            }
        }
    }

    @Override
    protected void writeValue(ByteArrayOutputStream stream, Object value) {
        // Holders are tested before the standard types; each one writes its fields in exactly the
        // order readValueOfType reads them back.
        if (value instanceof CreateMessage) {
            CreateMessage message = (CreateMessage) value;
            write(stream, 128, message.asset, message.uri, message.packageName, message.formatHint, message.httpHeaders);
        } else if (value instanceof LoopingMessage) {
            write(stream, 129, ((LoopingMessage) value).textureId, ((LoopingMessage) value).isLooping);
        } else if (value instanceof MixWithOthersMessage) {
            write(stream, 130, ((MixWithOthersMessage) value).mixWithOthers);
        } else if (value instanceof PlaybackSpeedMessage) {
            write(stream, 131, ((PlaybackSpeedMessage) value).textureId, ((PlaybackSpeedMessage) value).speed);
        } else if (value instanceof PositionMessage) {
            write(stream, 132, ((PositionMessage) value).textureId, ((PositionMessage) value).position);
        } else if (value instanceof TextureMessage) {
            write(stream, 133, ((TextureMessage) value).textureId);
        } else if (value instanceof VolumeMessage) {
            write(stream, 134, ((VolumeMessage) value).textureId, ((VolumeMessage) value).volume);
        } else if (value instanceof BrightnessMessage) {
            write(stream, 135, ((BrightnessMessage) value).textureId, ((BrightnessMessage) value).brightness);
        } else {
            super.writeValue(stream, value);
        }
    }

    /**
     * The type byte goes out raw, and writeValue on the list then calls this override for every
     * element, so a holder nested inside a field would be encoded with its own type byte too.
     */
    private void write(ByteArrayOutputStream stream, int type, Object... fields) {
        stream.write(type);
        writeValue(stream, new ArrayList<>(Arrays.asList(fields)));
    }

    /** Small numbers arrive as Integer. */
    private static Long toLong(Object value) {
        // Any Number is accepted, so a Long passes unchanged and an Integer is widened.
        return value == null ? null : ((Number) value).longValue();
    }
}
