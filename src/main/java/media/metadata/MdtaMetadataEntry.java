/*
 * Immutable metadata entry holding a string key, raw value bytes, and locale and type indicators,
 * parcelable through its CREATOR. It adds nothing to a MetadataBuilder and wraps no other format.
 * What it does have is value equality, hashing, a toString that decodes the bytes by type
 * indicator, and a parcel round trip whose write and read orders match.
 */
package media.metadata;

import app.compat.HashUtils;

import media.MetadataEntryCreator;
import media.ContentType;
import media.MetadataBuilder;
import media.MetadataEntry;

import android.os.Parcel;
import android.os.Parcelable;

import util.Util;
import common.Utils;

import java.util.Arrays;

public final class MdtaMetadataEntry implements MetadataEntry {

    public static final Parcelable.Creator<MdtaMetadataEntry> CREATOR = new MetadataEntryCreator(17);
    public final String key;
    public final byte[] value;
    public final int localeIndicator;
    public final int typeIndicator;

    /**
     * Parameter order (locale, key, type, value) differs from the field and parcel order, and
     * swapping the two int arguments still compiles.
     */
    public MdtaMetadataEntry(int localeIndicator, String key, int typeIndicator, byte[] value) {
        this.key = key;
        this.value = value;
        this.localeIndicator = localeIndicator;
        this.typeIndicator = typeIndicator;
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
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        MdtaMetadataEntry mdtaMetadataEntry = (MdtaMetadataEntry) obj;
        // Compares byte contents with Arrays.equals rather than array identity, so entries read
        // from separate parcels with equal bytes are equal.
        return this.key.equals(mdtaMetadataEntry.key) && Arrays.equals(this.value, mdtaMetadataEntry.value) && this.localeIndicator == mdtaMetadataEntry.localeIndicator && this.typeIndicator == mdtaMetadataEntry.typeIndicator;
    }

    @Override
    public int hashCode() {
        // Combines the key into a seed, adds the byte-content hash, then mixes in the locale and
        // type indicators with factor 31, so every field that equals compares also feeds the hash.
        return ((((Arrays.hashCode(this.value) + HashUtils.combine(527, 31, this.key)) * 31) + this.localeIndicator) * 31) + this.typeIndicator;
    }

    @Override
    public String toString() {
        byte[] bytes = this.value;
        // Type 1 is text, 23 a float, 67 an int; anything else is shown as raw bytes.
        String format = this.typeIndicator != 1 ? this.typeIndicator != 23 ? this.typeIndicator != 67 ? Util.toHexString(bytes) : String.valueOf(Utils.readInt(bytes)) : String.valueOf(Float.intBitsToFloat(Utils.readInt(bytes))) : Util.utf8ToString(bytes);
        return "mdta: key=" + this.key + ", value=" + format;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order key, bytes, locale, type must stay in step with the Parcel constructor
        // below, or fields will be read into the wrong slots.
        parcel.writeString(this.key);
        parcel.writeByteArray(this.value);
        parcel.writeInt(this.localeIndicator);
        parcel.writeInt(this.typeIndicator);
    }

    /**
     * Reads each field back in the order writeToParcel wrote it.
     */
    public MdtaMetadataEntry(Parcel parcel) {
        this.key = parcel.readString();
        this.value = parcel.createByteArray();
        this.localeIndicator = parcel.readInt();
        this.typeIndicator = parcel.readInt();
    }
}
