/*
 * Picks the currency the app talks in and the sign shown with it: pick checks a saved choice
 * against OFFERED and otherwise guesses from the device region, and symbol gives the sign.
 */
package app.findfirst;

import java.util.Arrays;

/** Which money the app talks in. */
public final class Currencies {

    /** The currency codes that can be chosen. */
    public static final String[] OFFERED = {"CAD", "USD", "AUD"};

    private Currencies() {
    }

    /** Every currency is shown with a plain dollar sign. */
    public static String symbol(String currency) {
        // Returns "$" for any code, null included.
        return "$";
    }

    /**
     * The money everything should speak in.
     *
     * <p>A saved choice always wins. Otherwise the device region gives the first guess: US and AU
     * get their own money, Canada or no region CAD, and any other region USD.</p>
     *
     * @param saved        what the user has chosen, or null
     * @param deviceRegion the locale's country (eg "CA"), and only ever used for the first guess
     */
    public static String pick(String saved, String deviceRegion) {
        // The saved code must equal an offered one exactly, so "usd" or "EUR" is ignored and the
        // region decides instead.
        if (saved != null && Arrays.asList(OFFERED).contains(saved)) {
            return saved;
        }
        if ("US".equals(deviceRegion)) {
            return "USD";
        }
        if ("AU".equals(deviceRegion)) {
            return "AUD";
        }
        if (deviceRegion == null || deviceRegion.isEmpty()) {
            return "CAD";
        }
        // Canada stays CAD; any other region falls back to USD.
        return "CA".equals(deviceRegion) ? "CAD" : "USD";
    }
}
