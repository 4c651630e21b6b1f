package app.findfirst;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubs.FindFirstServer;

/** The server stand-in run in the test's process, and the screen as a person uses it. */
final class StandIn {
    final FindFirstServer server;
    final String address;

    StandIn() throws Exception {
        server = new FindFirstServer(0).start();
        address = "http://127.0.0.1:" + server.port();
    }

    /** Pairs the app as the pair screen would, without the screen. */
    void pair() throws Exception {
        String token = Api.open(address, "/api/pair", new JSONObject().put("code", server.code())).getString("token");
        Api.prefs(RuntimeEnvironment.getApplication()).edit()
            .putString("server", address).putString("token", token).apply();
    }

    JSONObject admin(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(address + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Every text on the screen, one line each. */
    static String screen(Activity activity) {
        List<String> lines = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), lines);
        return String.join("\n", lines);
    }

    private static void collect(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).length() > 0)
            lines.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), lines);
    }

    static void type(Activity activity, int field, String text) {
        List<EditText> fields = new ArrayList<>();
        find(activity.getWindow().getDecorView(), EditText.class, fields);
        fields.get(field).setText(text);
    }

    static void click(Activity activity, String label) {
        List<TextView> views = new ArrayList<>();
        find(activity.getWindow().getDecorView(), TextView.class, views);
        for (TextView v : views) if (v.getText().toString().equals(label) && v.hasOnClickListeners()) { v.performClick(); return; }
        throw new AssertionError("no button " + label);
    }

    private static <T extends View> void find(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, out);
    }
}
