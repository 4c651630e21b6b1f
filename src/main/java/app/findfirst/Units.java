/*
 * Supplies search-radius steps, always stored in kilometres, and formats distances in km or miles.
 * radii picks a step table by unit system, withOwn merges in a saved radius, and miles and home
 * map a region code to units and a currency.
 */
package app.findfirst;

import java.util.Arrays;
import java.util.Locale;

/** Metric or imperial search-radius steps, and the none-entered home currency set from region. */
public final class Units {
    private Units() {}
    private static final int[] KM = {5, 10, 25, 50, 100, 250};
    /**
     * Kilometre values that read as round miles through radius(): 5, 8, 24, 48, 97, 241 km give 3,
     * 5, 15, 30, 60, 150 mi.
     */
    private static final int[] MILES_AS_KM = {5, 8, 24, 48, 97, 241};
    /** Radius dropdown entries for a unit system. */
    public static int[] radii(boolean miles) { return (miles ? MILES_AS_KM : KM).clone(); }
    /** Append the user's own saved radius if it is not already a step. */
    public static int[] withOwn(int[] base, int ownKm) {
        // A radius already listed returns base itself, not a copy; zero or negative radii below
        // are also ignored.
        for (int v : base) if (v == ownKm) return base;
        if (ownKm <= 0) return base;
        int[] out = Arrays.copyOf(base, base.length + 1);
        out[base.length] = ownKm;
        // Sorting keeps the list ascending, e.g. {5, 10, 25} with 15 gives {5, 10, 15, 25}.
        Arrays.sort(out);
        return out;
    }
    public static boolean miles(String region) { return "US".equals(region); }
    /** Home currency for the region, or empty when there is none for it. */
    public static String home(String region) {
        return "US".equals(region) ? "USD" : "AU".equals(region) ? "AUD" : "CA".equals(region) ? "CAD" : "";
    }
    public static String distance(double km, boolean miles) {
        double v = miles ? km * 0.621371 : km;
        // Below 10 shows one decimal: 3.24 km reads "3.2 km", 12.4 km reads "12 km".
        return String.format(Locale.US, v < 10 ? "%.1f" : "%.0f", v) + (miles ? " mi" : " km");
    }
    public static String whole(double km, boolean miles) {
        return String.format(Locale.US, "%.0f", miles ? km * 0.621371 : km) + (miles ? " mi" : " km");
    }
    /** Radius step label (values in km). */
    public static String radius(int km, boolean miles) {
        // The floor of 1 keeps a tiny step from reading "0 mi", e.g. 1 km rounds 0.62 up to 1.
        return miles ? Math.max(1, Math.round(km * 0.621371)) + " mi" : km + " km";
    }
}
