package media;

import android.os.Parcelable;

/** A metadata entry: it can add itself to a metadata builder and may wrap a format and its bytes. */
public interface MetadataEntry extends Parcelable {
    void populateMetadata(MetadataBuilder metadataBuilder);

    ContentType getWrappedFormat();

    byte[] getWrappedBytes();
}
