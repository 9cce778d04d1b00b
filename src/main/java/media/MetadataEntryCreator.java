/*
 * Rebuilds MP4 metadata entries from a Parcel, choosing the entry class by the kind fixed at
 * construction. createFromParcel and newArray branch the same way, so arrays always match the type
 * that is created.
 */
package media;

import android.os.Parcel;
import android.os.Parcelable;

import media.metadata.MdtaMetadataEntry;
import media.metadata.Mp4LocationData;
import media.metadata.Mp4TimestampData;

/**
 * Parcel creator of the MP4 metadata entries. Kind 17 reads MdtaMetadataEntry, 18 Mp4LocationData
 * and 19 Mp4TimestampData.
 */
public final class MetadataEntryCreator implements Parcelable.Creator {
    public final int kind;

    public MetadataEntryCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        switch (this.kind) {
            case 17:
                return new MdtaMetadataEntry(parcel);
            case 18:
                return new Mp4LocationData(parcel);
            // Any kind other than 17 or 18, including 19, reads a timestamp entry.
            default:
                return new Mp4TimestampData(parcel);
        }
    }

    @Override
    public Object[] newArray(int size) {
        switch (this.kind) {
            case 17:
                return new MdtaMetadataEntry[size];
            case 18:
                return new Mp4LocationData[size];
            // Uses the same fallback as createFromParcel.
            default:
                return new Mp4TimestampData[size];
        }
    }
}
