/*
 * Validates and formats sign-in inputs and picks one action for each code. newState makes a random
 * launch value and validState checks its shape. code normalises a typed code, and decide combines
 * these with the saved state, its age and a confirmation flag. Other helpers phrase trial length
 * and time left and screen a device id.
 */
package app.findfirst;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;

/**
 * Account creation and sign-in: launch state, sign-in codes, trial wording
 * and the device id. When two signals could act on the same sign-in,
 * {@link #decide} picks exactly one.
 */
public final class Signup {

    public static final String NO_PLAN = "No plan yet";
    public static final String NO_PLAN_LINE = "Choose a plan to start your searches";

    /** How long a saved launch state stays valid: one day. */
    public static final long STATE_MS = 24 * 60 * 60_000L;

    public enum Action {
        /** Sign in with the code; the launch state matched. */
        SIGN_IN,
        /** Fill in the code and let the user submit it. */
        FILL,
        /** The caller asked for confirmation before acting. */
        CONFIRM,
        /** Not a code this screen can do anything with. */
        IGNORE,
    }

    private Signup() {}

    /**
     * A fresh value for one launch: 24 random bytes, unpadded base64url.
     */
    public static String newState(SecureRandom rng) {
        // 24 bytes encode to 32 base64url characters, inside validState's range of 22 to 64.
        byte[] bytes = new byte[24];
        rng.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Cheap shape check that keeps obvious garbage out. */
    public static boolean validState(String state) {
        return state != null && state.matches("[A-Za-z0-9_-]{22,64}");
    }

    /** A 6-digit code, or a 12-character code grouped in fours; null otherwise. */
    public static String code(String raw) {
        if (raw == null) return null;
        // Spaces and hyphens are dropped after uppercasing, so "abcd-efgh-ijkl" and "ABCD EFGH
        // IJKL" both give "ABCD-EFGH-IJKL", and "12 34 56" gives "123456".
        String c = raw.trim().toUpperCase(Locale.ROOT).replaceAll("[\\s-]", "");
        if (c.matches("[0-9]{6}")) return c;
        if (c.matches("[A-Z0-9]{12}")) {
            return c.substring(0, 4) + "-" + c.substring(4, 8) + "-" + c.substring(8);
        }
        return null;
    }

    public static Action decide(String code, String launched, String saved,
                                long started, long now, boolean confirmed) {
        // The order matters: an invalid code is ignored even when confirmed, and confirmation wins
        // over a matching state.
        if (code(code) == null) return Action.IGNORE;
        if (confirmed) return Action.CONFIRM;
        // Sign in directly only when the saved state is recent and matches.
        if (started > 0 && now >= started && now - started <= STATE_MS
                && validState(launched) && validState(saved) && same(launched, saved)) {
            return Action.SIGN_IN;
        }
        return Action.FILL;
    }

    /**
     * The button that starts the trial, built from the plan's own length: a
     * whole number of days reads as days, anything else stays in hours.
     */
    public static String trialButton(int hours) {
        if (hours <= 0 || hours > 24 * 31) return "Start free trial";
        // 72 gives "Start free 3-day trial"; 24 stays "Start free 24-hour trial".
        if (hours > 24 && hours % 24 == 0) return "Start free " + (hours / 24) + "-day trial";
        return "Start free " + hours + "-hour trial";
    }

    /**
     * A device id worth registering, or null: 16 to 64 hex digits, not all
     * zeroes, lowercased.
     */
    public static String deviceId(String raw) {
        if (raw == null || !raw.matches("[0-9a-fA-F]{16,64}")) return null;
        // An all-zero id is not a real device id.
        if (raw.matches("0+")) return null;
        return raw.toLowerCase(Locale.ROOT);
    }

    /** The country for a currency, defaulting to Canada. */
    public static String country(String currency) {
        // Any other currency, including null, gives "CA".
        return "USD".equals(currency) ? "US" : "AUD".equals(currency) ? "AU" : "CA";
    }

    /**
     * How long is left in the trial, in words - or "" when there is no end
     * time. Whole hours when at least one is left, otherwise minutes rounded up.
     */
    public static String trialLeft(long endsAt, long now) {
        if (endsAt <= 0) return "";
        long ms = endsAt - now;
        if (ms <= 0) return "Your free trial has ended";
        // 5,400,000 ms gives 1 hour. 90,001 ms gives 0 hours, and (90,001 + 59,999) / 60,000 = 2
        // gives "2 minutes".
        long hrs = ms / 3_600_000L;
        long mins = Math.max(1, (ms % 3_600_000L + 59_999) / 60_000);
        String span = hrs >= 1 ? hrs + (hrs == 1 ? " hour" : " hours")
                : mins + (mins == 1 ? " minute" : " minutes");
        return span + " left in your free trial";
    }

    /** Constant-time comparison of two states. */
    private static boolean same(String a, String b) {
        // MessageDigest.isEqual takes time that does not depend on where the bytes first differ.
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8),
                b.getBytes(StandardCharsets.UTF_8));
    }
}
