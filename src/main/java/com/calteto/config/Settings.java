package com.calteto.config;

/**
 * The app's settings. The station list's address is static so that a launcher or a test can point
 * it at its own server.
 */
public class Settings {

    /**
     * Which part of a station's location groups and shows it.
     */
    public enum Mode {
        COUNTRY, COUNTY, CITY
    }

    /**
     * Static and mutable, so every reader sees the latest value; COUNTRY until changed.
     */
    public static Mode mode = Mode.COUNTRY;

    public static String stationsUrl = "http://localhost:8080/stations.json";
}
