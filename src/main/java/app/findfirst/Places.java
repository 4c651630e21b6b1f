/*
 * Prepares a place lookup and shapes its results. query trims the typed text and rejects lengths
 * outside MIN to MAX. path builds the request path from an accepted query, place turns one raw
 * record into a Place or drops it, and coordinate prints a coordinate without an exponent.
 */
package app.findfirst;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;

/**
 * The place the buyer wants for one search: the query sent to the places
 * endpoint and the suggestions that come back.
 */
public final class Places {

    public static final int MIN = 2;
    public static final int MAX = 80;
    public static final int LIMIT = 8;

    public static final long WAIT_MS = 150;

    private Places() {}

    /** The trimmed query, or null when it is too short or too long to send. */
    public static String query(CharSequence text) {
        if (text == null) return null;
        String q = text.toString().trim();
        // Length is measured in chars after the trim: "a" gives null and " ab " gives "ab".
        return q.length() < MIN || q.length() > MAX ? null : q;
    }

    public static String path(String query) {
        try {
            // URLEncoder encodes a space as "+". A literal plus is already encoded as %2B, so
            // swapping "+" for %20 only touches spaces: "New York" becomes "New%20York".
            return "/api/places?q=" + URLEncoder.encode(query, "UTF-8")
                    .replace("+", "%20") + "&limit=" + LIMIT;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e); // UTF-8 always exists
        }
    }

    /** One suggestion a person can read and tap. */
    public static final class Place {
        /** What the row shows. */
        public final String label;
        /** Just the name - what appears in the title once it is chosen. */
        public final String city;
        /** State and country; empty when the source had none. */
        public final String where;
        public final double lat, lng;

        Place(String label, String city, String where, double lat, double lng) {
            this.label = label;
            this.city = city;
            this.where = where;
            this.lat = lat;
            this.lng = lng;
        }

        /** An adapter renders the list without naming a method. */
        @Override public String toString() { return label; }
    }

    /**
     * One record, or null. Dropped rather than clamped when a coordinate is
     * missing or outside the earth.
     */
    public static Place place(String label, String city, String region,
                              String country, double lat, double lng) {
        String name = clean(label);
        String town = clean(city);
        // NaN needs its own test because Math.abs(NaN) > 90 is false. A null city drops the
        // record, but a blank city falls back to the label.
        if (name.isEmpty() || city == null || Double.isNaN(lat) || Double.isNaN(lng)
                || Math.abs(lat) > 90 || Math.abs(lng) > 180) return null;
        String state = clean(region);
        String nation = clean(country);
        // Joins the parts that are present: "ON" and "Canada" give "ON, Canada", and a country
        // alone gives "Canada".
        String where = state.isEmpty() ? nation
                : nation.isEmpty() ? state : state + ", " + nation;
        return new Place(name, town.isEmpty() ? name : town, where, lat, lng);
    }

    /**
     * A coordinate in plain decimal notation: no exponent, no trailing zeros.
     */
    public static String coordinate(double value) {
        // valueOf goes through Double.toString, so 1e-5 gives "0.00001", 45.50 gives "45.5" and
        // 100.0 gives "100".
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private static String clean(String value) {
        return value == null ? "" : value.replaceAll("[\\s\\p{Cntrl}]+", " ").trim();
    }
}
