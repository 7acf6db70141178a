/*
 * Value holder for a country's name, ISO code, dialing code and flag drawable id that can travel
 * in Intents or Bundles as a Parcelable. A Parcel is read back by position, so writeToParcel and
 * the Parcel constructor must keep the same field order: name, isoCode, dialingCode, drawableId.
 */
package com.elvalio.itelmobiledialer.util;

import android.os.Parcel;
import android.os.Parcelable;

public class Country implements Parcelable {
    public String name, isoCode;
    public int drawableId;
    public String dialingCode;

    @Override
    public String toString() {
        StringBuilder country = new StringBuilder();

        country.append("Name : ").append(name);
        country.append("\nISO : ").append(isoCode);
        country.append("\nDialing code : ").append(dialingCode);
        country.append("\nDrawable Id : ").append(drawableId);

        return country.toString();
    }

    /**
     * The drawable id comes first here, unlike the field order used in the Parcel.
     */
    Country(int id, String name, String isoCode, String dialingCode) {
        this.name = name;
        this.isoCode = isoCode;
        this.dialingCode = dialingCode;
        this.drawableId = id;
    }

    protected Country(Parcel in) {
        name = in.readString();
        isoCode = in.readString();
        dialingCode = in.readString();
        drawableId = in.readInt();
    }

    /**
     * Android looks up this static CREATOR to rebuild Country objects and arrays from a Parcel.
     */
    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor, or the fields would be
        // swapped on arrival.
        dest.writeString(name);
        dest.writeString(isoCode);
        dest.writeString(dialingCode);
        dest.writeInt(drawableId);
    }
}
