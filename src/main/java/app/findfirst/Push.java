/*
 * Every method does nothing or returns false, so push reads as neither configured nor enabled.
 */
package app.findfirst;

import android.content.Context;

/**
 * Remote match pushes. This build has none: it does nothing here and reports
 * push unavailable.
 */
final class Push {

    private Push() {}

    static boolean migrate(Context ctx) { return false; }
    static void refresh(Context ctx) { }
    static void enable(Context ctx) { }
    static void disable(Context ctx) { }
    static boolean enabled(Context ctx) { return false; }
    static boolean configured() { return false; }
}
