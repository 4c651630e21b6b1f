/*
 * Keeps the billing calls the app makes, but each does nothing. Queries report false or an empty
 * string, and callbacks are never invoked, except by buy.
 */
package app.findfirst;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Google Play billing for a build without it: every call does nothing, and a
 * purchase is answered with a message.
 */
final class PlayStore {

    private PlayStore() {}

    static boolean unconfirmed(Context ctx) { return false; }

    static void sync(Context ctx, boolean force, Done done) { }

    static void read(Context ctx) { }

    /**
     * Never invokes done, so a caller waiting on this result gets nothing.
     */
    static void purchases(Context ctx, Found done) { }

    static void prices(Context ctx, Iterable<String> productIds,
                       Consumer<Map<String, String>> priced) {
    }

    static void listen(Runnable onChange) { }

    static String refusal(Context ctx) {
        return "";
    }

    static void buy(Activity activity, String plan, String interval, Done done) {
        // Calls done at once with failed set to false, so the text arrives as information rather
        // than as an error.
        done.result("Plans are sold on shop.example in this version.", false);
    }

    interface Done { void result(String info, boolean failed); }
    interface Found { void result(String tier, List<String> pending); }
}
