/*
 * Immutable, parcelable record of creation time, modification time and timescale as three longs.
 * It offers value equality, a 17-seeded hash, and a parcel round trip that writes and reads the
 * longs in the same order. It adds nothing to a MetadataBuilder and wraps no other format.
 */
package media.metadata;

import media.MetadataEntryCreator;
import media.ContentType;
import media.MetadataBuilder;
import media.MetadataEntry;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Mp4 timestamp metadata.
 */
public final class Mp4TimestampData implements MetadataEntry {

    public final long creationTime;

    public final long modificationTime;

    public final long timescale;

    /**
     * Stores the values as given, with no checks or unit conversion, even though the parameter
     * names speak of seconds.
     */
    public Mp4TimestampData(
            long creationTimestampSeconds, long modificationTimestampSeconds, long timescale) {
        this.creationTime = creationTimestampSeconds;
        this.modificationTime = modificationTimestampSeconds;
        this.timescale = timescale;
    }

    public static final Parcelable.Creator<Mp4TimestampData> CREATOR = new MetadataEntryCreator(19);

    @Override
    public void populateMetadata(MetadataBuilder metadataBuilder) {
    }

    @Override
    public ContentType getWrappedFormat() {
        return null;
    }

    @Override
    public byte[] getWrappedBytes() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof acts like an exact class check here because the class is final.
        if (!(obj instanceof Mp4TimestampData)) {
            return false;
        }
        Mp4TimestampData other = (Mp4TimestampData) obj;
        return creationTime == other.creationTime
                && modificationTime == other.modificationTime
                && timescale == other.timescale;
    }

    @Override
    public int hashCode() {
        // Each Long.hashCode folds the high and low 32 bits together; with all three fields zero
        // the result is 17 * 31^3 = 506447.
        int result = 17;
        result = 31 * result + Long.hashCode(creationTime);
        result = 31 * result + Long.hashCode(modificationTime);
        result = 31 * result + Long.hashCode(timescale);
        return result;
    }

    @Override
    public String toString() {
        return "Mp4Timestamp: creation time="
                + creationTime
                + ", modification time="
                + modificationTime
                + ", timescale="
                + timescale;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order creationTime, modificationTime, timescale must match the Parcel constructor, which
        // reads the longs positionally.
        dest.writeLong(creationTime);
        dest.writeLong(modificationTime);
        dest.writeLong(timescale);
    }

    /**
     * Reads the three longs back in the same order writeToParcel wrote them.
     */
    public Mp4TimestampData(Parcel in) {
        creationTime = in.readLong();
        modificationTime = in.readLong();
        timescale = in.readLong();
    }
}
