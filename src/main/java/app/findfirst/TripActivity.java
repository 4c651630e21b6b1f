/*
 * Shows the server's PWA in a WebView, opened on its trip section, signed in with the token the
 * app already holds. onCreate resolves the server origin from the intent and the token from prefs,
 * and leaves at once when either is missing. It then builds a themed root, restricts the WebView,
 * and installs a client whose onPageFinished writes the token into localStorage once and reloads.
 * Links off the origin go through away(), and Back walks WebView history before finishing, through
 * the API 33 dispatcher or onBackPressed. onDestroy unregisters that callback and destroys the
 * WebView.
 */
package app.findfirst;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import org.json.JSONObject;

/**
 * Find-first Trip screen.
 *
 * <p>Shows the server's /app/ in a WebView, opened on its #trip section.
 *
 * <p>The PWA reads its sign-in token from localStorage['ff-token'], whereas the app keeps it in
 * its prefs. On first load the token is written into the WebView's localStorage and the page
 * reloaded, so the PWA picks it up from there.
 */
public final class TripActivity extends Activity {
    /** Intent extra: the server origin, so Trip opens against the same server the app is set to. */
    static final String EXTRA_SERVER = "server";

    /**
     * Null until onCreate builds it, and it stays null when onCreate finishes early, which is why
     * back() and onDestroy check it.
     */
    private WebView web;
    /**
     * Scheme, "://" and authority of base with no path; every same-origin test and loaded URL is
     * built on it.
     */
    private String origin;
    /**
     * Null marks an unusable server setting, which ends the screen below.
     */
    private String base;
    /** True once the token has been injected and the page reloaded, so the bridge runs once. */
    private boolean signedIn;

    /**
     * The registered OnBackInvokedCallback on API 33+, kept so it can be unregistered in
     * onDestroy. Null on older versions, where onBackPressed handles Back.
     */
    private Object backCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The token comes from the same prefs the rest of the app uses.
        final String token = Api.prefs(this).getString("token", "");
        try {
            base = Endpoint.normalize(getIntent().getStringExtra(EXTRA_SERVER));
            // Keeps only scheme and authority, so any path on the configured server is dropped and
            // origin + "/app/" always points at the server root.
            origin = Uri.parse(base).getScheme() + "://" + Uri.parse(base).getAuthority();
        } catch (Exception bad) {
            // Any failure from normalizing or parsing counts as no server; origin may be left
            // unset, but the check below finishes before it is used.
            base = null;
        }
        if (base == null || token.isEmpty()) {
            // Without a server or a token there is nothing to show; say so and leave.
            Toast.makeText(this, "Sign in to FindFirst first", Toast.LENGTH_LONG).show();
            // finish() only schedules the Activity's end, so the return below is what stops the
            // rest of onCreate from running.
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        // Night mode is read from the configuration's uiMode bits, picking the dark or light
        // ground the PWA paints over.
        boolean dark = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        root.setBackgroundColor(dark ? Color.rgb(15, 16, 18) : Color.rgb(246, 245, 241));

        web = new WebView(this);
        // Transparent over the themed root, so the themed ground shows while the PWA paints.
        web.setBackgroundColor(Color.TRANSPARENT);

        WebSettings ws = web.getSettings();
        // JavaScript and DOM storage are needed for the PWA and for the localStorage token; file,
        // content and extra-window access stay off.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        ws.setSupportMultipleWindows(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // Returning true keeps the WebView where it is; false lets it navigate to the
                // requested URL.
                return away(req.getUrl());
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                // First load is the un-bridged PWA; inject the token there and reload. After the
                // reload the page sees a token of its own and signedIn guards against looping.
                if (!signedIn && url.startsWith(origin + "/app/")) {
                    signedIn = true;
                    v.evaluateJavascript(
                            "localStorage.setItem('ff-token'," + JSONObject.quote(token) + ");"
                                    + "location.replace('/app/#trip');location.reload();", null);
                }
            }
        });

        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Pads the root by the system bar and keyboard insets so the page is not drawn under them;
        // API 30+ reads both types together, older versions use the system window insets.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets b = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.ime());
                v.setPadding(b.left, b.top, b.right, b.bottom);
            } else {
                v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });

        setContentView(root);

        // The API-33 Back dispatcher, registered after the view exists. Typed Object so this
        // compiles for older versions: there the field stays null and onBackPressed handles Back.
        if (Build.VERSION.SDK_INT >= 33) {
            // The method reference is cast to the callback type so the same object can be
            // registered here and unregistered in onDestroy.
            backCallback = (OnBackInvokedCallback) this::back;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    (OnBackInvokedCallback) backCallback);
        }
        // Open straight on the trip section.
        web.loadUrl(origin + "/app/#trip");
    }

    /** Step back within the PWA before leaving the screen. */
    private void back() {
        if (web != null && web.canGoBack()) web.goBack();
        else finish();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Anything off the PWA's origin opens in a real browser rather than navigating this WebView
     * away; non-https links are blocked.
     */
    private boolean away(Uri u) {
        // The trailing "/" means a host that merely starts with the same text as origin is not
        // treated as this server.
        if (u.toString().startsWith(origin + "/")) return false;
        // Non-https links are consumed without opening anything.
        if (!"https".equals(u.getScheme())) return true;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, u)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (Exception nobrowser) {
            // When no app handles the link the error is shown, and true is still returned so the
            // WebView stays on the page.
            Toast.makeText(this, "No app found to open this link", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregister the Back callback, which holds a reference to this Activity.
        if (Build.VERSION.SDK_INT >= 33 && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
                    (OnBackInvokedCallback) backCallback);
        }
        if (web != null) {
            // Destroying and clearing web also makes a late back() call finish instead of touching
            // a dead view.
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
