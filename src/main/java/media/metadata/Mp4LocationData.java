/*
 * Immutable, parcelable latitude and longitude pair, range-checked when built from floats.
 * Equality and hashing follow the exact float values, and toString prints both. It adds nothing to
 * a MetadataBuilder and wraps no other format.
 */
package media.metadata;

import media.MetadataEntryCreator;
import media.ContentType;
import media.MetadataBuilder;
import media.MetadataEntry;

import android.os.Parcel;
import android.os.Parcelable;

import util.Assertions;

public final class Mp4LocationData implements MetadataEntry {

    public static final Parcelable.Creator<Mp4LocationData> CREATOR = new MetadataEntryCreator(18);
    public final float latitude;
    public final float longitude;

    public Mp4LocationData(float latitude, float longitude) {
        // Rejects latitude outside -90..90 or longitude outside -180..180; NaN fails every
        // comparison, so it is rejected too.
        Assertions.checkArgument("Invalid latitude or longitude", latitude >= -90.0f && latitude <= 90.0f && longitude >= -180.0f && longitude <= 180.0f);
        this.latitude = latitude;
        this.longitude = longitude;
    }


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
        if (obj == null || Mp4LocationData.class != obj.getClass()) {
            return false;
        }
        Mp4LocationData mp4LocationData = (Mp4LocationData) obj;
        // Float.compare matches Float.hashCode: NaN equals itself and 0.0f differs from -0.0f.
        return Float.compare(this.latitude, mp4LocationData.latitude) == 0 && Float.compare(this.longitude, mp4LocationData.longitude) == 0;
    }

    @Override
    public int hashCode() {
        // 527 is 17 * 31, so this is the usual 17-seeded mix: (latitude hash + 527) * 31 +
        // longitude hash, kept consistent with the Float.compare test in equals.
        return Float.valueOf(this.longitude).hashCode() + ((Float.valueOf(this.latitude).hashCode() + 527) * 31);
    }

    @Override
    public String toString() {
        float latitude = this.latitude;
        float longitude = this.longitude;
        // 53 is only the starting capacity; the builder grows if the two floats print longer.
        StringBuilder sb = new StringBuilder(53);
        sb.append("xyz: latitude=");
        sb.append(latitude);
        sb.append(", longitude=");
        sb.append(longitude);
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Latitude then longitude, the order the Parcel constructor reads them back.
        parcel.writeFloat(this.latitude);
        parcel.writeFloat(this.longitude);
    }

    /**
     * Reads latitude then longitude as written by writeToParcel, without going through the range
     * check of the float constructor.
     */
    public Mp4LocationData(Parcel parcel) {
        this.latitude = parcel.readFloat();
        this.longitude = parcel.readFloat();
    }
}
