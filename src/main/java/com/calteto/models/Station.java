/*
 * Describes a radio station by name, three location levels, genres, stream URL and image URL. A
 * station comes either from StationBuilder or from a Parcel. StationBuilder starts the location
 * fields as empty strings and splits a genre string into an array. toBytes and fromBytes reuse
 * writeToParcel and the Parcel constructor to turn a station into a byte array and back, so those
 * two must keep the same field order. Location text is either the levels joined together or the
 * one level that Settings.mode picks.
 */
package com.calteto.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.calteto.config.Settings;

public class Station implements Parcelable {

    private String name;
    private String country;
    private String county;
    private String city;
    private String[] genres;
    private String streamUrl;
    private String imageUrl;

    private Station() {

    }

    public String getName() {
        return name;
    }

    /**
     * Starts from country, then appends county and then city, each only when it is non-empty. A ",
     * " goes in only when text already precedes it, so country "UK", county "" and city "Leeds"
     * give "UK, Leeds".
     */
    public String getLocation() {
        String location = country;
        if (county != null && !county.isEmpty()) {
            if (!location.isEmpty()) {
                location += ", ";
            }
            location += county;
        }
        if (city != null && !city.isEmpty()) {
            if (!location.isEmpty()) {
                location += ", ";
            }
            location += city;
        }
        return location;
    }

    /**
     * COUNTRY and COUNTY select those fields, and any other mode selects city. An empty result
     * comes back as null, so callers can tell that the level is absent.
     */
    public String getDisplayLocation() {
        String location;
        switch (Settings.mode) {
            case COUNTRY:
                location = country;
                break;
            case COUNTY:
                location = county;
                break;
            default:
                location = city;
                break;
        }
        if (location.isEmpty()) {
            location = null;
        }
        return location;
    }

    public String[] getGenres() {
        return genres;
    }

    /**
     * Puts " | " before each item except when the text built so far is empty, so {"Pop", "Rock"}
     * gives "Pop | Rock". A null array gives an empty string.
     */
    public String getGenreText() {
        StringBuilder genre = new StringBuilder();
        if (genres != null) {
            for (String g: genres) {
                if (!genre.toString().equals("")) {
                    genre.append(" | ");
                }
                genre.append(g);
            }
        }
        return genre.toString();
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel values are positional, so this write order must match the read order in the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(country);
        dest.writeString(county);
        dest.writeString(city);
        dest.writeStringArray(genres);
        dest.writeString(streamUrl);
        dest.writeString(imageUrl);
    }

    public static final Parcelable.Creator<Station> CREATOR
            = new Parcelable.Creator<Station>() {
        public Station createFromParcel(Parcel in) {
            return new Station(in);
        }

        public Station[] newArray(int size) {
            return new Station[size];
        }
    };

    private Station(Parcel in) {
        name = in.readString();
        country = in.readString();
        county = in.readString();
        city = in.readString();
        genres = in.createStringArray();
        streamUrl = in.readString();
        imageUrl = in.readString();
    }

    /**
     * The bytes are taken from the pooled Parcel before recycle returns it to the pool.
     */
    public byte[] toBytes() {
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    public static Station fromBytes(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the position at the end of the data, so it is reset to 0 before the
        // constructor reads the fields.
        parcel.setDataPosition(0);
        Station station = Station.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return station;
    }

    public static class StationBuilder {

        private String name;
        private String country = "";
        private String county = "";
        private String city = "";
        private String[] genres;
        private String streamUrl;
        private String imageUrl;

        public StationBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public StationBuilder setCountry(String country) {
            this.country = country;
            return this;
        }

        public StationBuilder setCounty(String county) {
            this.county = county;
            return this;
        }

        public StationBuilder setCity(String city) {
            this.city = city;
            return this;
        }

        /**
         * Without a comma the string is split on "|" and only its outer ends are trimmed, so "Pop
         * | Rock" gives "Pop " and " Rock". With a comma, whitespace around each comma is dropped,
         * so "Pop, Rock" gives {"Pop", "Rock"}. An empty string gives an empty array.
         */
        public StationBuilder setGenres(String genres) {
            if (!genres.contains(",")) {
                this.genres = !genres.isEmpty()? genres.trim().split("\\|"): new String[0];
            }
            else {
                this.genres = !genres.isEmpty() ? genres.trim().split("\\s*,\\s*") : new String[0];
            }
            return this;
        }

        public StationBuilder setStreamUrl(String streamUrl) {
            this.streamUrl = streamUrl;
            return this;
        }

        public StationBuilder setImageUrl(String imageUrl) {
            // An empty image URL is stored as null, so getImageUrl returns null rather than "".
            this.imageUrl = imageUrl.isEmpty()? null: imageUrl;
            return this;
        }

        public Station build() {
            Station station = new Station();
            station.name = name;
            station.country = country;
            station.county = county;
            station.city = city;
            station.genres = genres;
            station.streamUrl = streamUrl;
            station.imageUrl = imageUrl;
            return station;
        }
    }
}
