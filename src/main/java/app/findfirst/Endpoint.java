/*
 * Validates a server address typed by the user and builds the URLs the app opens from it.
 * normalize trims the input and strips trailing slashes, then rejects anything that is not a bare
 * scheme, host and optional port. It allows HTTP only when local confirms a loopback or private
 * IPv4 host. webApp and pairPage pass the normalized origin to pageUrl, which accepts HTTPS links
 * on a fixed host, and links on that server's own host over HTTPS or the server's own scheme.
 * listingUrl separately admits HTTPS marketplace item links. Each rejection is an
 * IllegalArgumentException whose message is meant for the user.
 */
package app.findfirst;

import java.net.URI;

/** FindFirst server URL checks that do not need Android UI classes. */
public final class Endpoint {
    /**
     * pairPage matches this against the whole code: three groups of four uppercase letters or
     * digits joined by hyphens, e.g. "AB12-CD34-EF56".
     */
    public static final String LINK_CODE = "[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}";

    private Endpoint() {}

    public static String normalize(String raw) {
        String url = raw.trim().replaceAll("/+$", "");
        URI uri;
        try {
            // URI.create throws IllegalArgumentException on bad syntax, and the catch replaces it
            // with a message meant for the user.
            uri = URI.create(url);
        } catch (Exception error) {
            throw new IllegalArgumentException("Enter a valid FindFirst address");
        }
        // getHost is null for input without a scheme, such as "server.example", so that input is
        // rejected here together with user info, a query, a fragment or any remaining path.
        String host = uri.getHost();
        if (host == null || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null || (uri.getPath() != null && !uri.getPath().isEmpty())) {
            throw new IllegalArgumentException("Use an address without a path or sign-in details, like https://server.example");
        }
        if (!"https".equalsIgnoreCase(uri.getScheme())
                && !("http".equalsIgnoreCase(uri.getScheme()) && local(host))) {
            throw new IllegalArgumentException("Use HTTPS, or HTTP with a local IP address on your trusted Wi-Fi");
        }
        // getPort is -1 when no port is written, which passes; only an explicit 0 or a value above
        // 65535 fails.
        if (uri.getPort() == 0 || uri.getPort() > 65535)
            throw new IllegalArgumentException("Invalid port");
        return url;
    }

    private static boolean local(String host) {
        if (host.equals("localhost") || host.equals("127.0.0.1") || host.equals("[::1]"))
            return true;
        String[] parts = host.split("\\.");
        if (parts.length != 4) return false;
        int[] address = new int[4];
        for (int i = 0; i < 4; i++) {
            try {
                // A part that is not a number, such as "server" in "my.server.lan.x", makes the
                // host non-local rather than throwing.
                address[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException error) {
                return false;
            }
            if (address[i] < 0 || address[i] > 255) return false;
        }
        return address[0] == 10
                || (address[0] == 192 && address[1] == 168)
                || (address[0] == 172 && address[1] >= 16 && address[1] <= 31);
    }

    public static String listingUrl(String raw) {
        try {
            URI uri = URI.create(raw);
            if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getUserInfo() == null
                    && uri.getPath() != null && uri.getRawQuery() == null) {
                if (("www.facebook.com".equalsIgnoreCase(uri.getHost())
                        || "facebook.com".equalsIgnoreCase(uri.getHost()))
                        && uri.getPath().matches("/marketplace/item/[0-9]+/?")) return uri.toString();
                if ("www.craigslist.org".equalsIgnoreCase(uri.getHost())
                        && uri.getPath().matches("/view/d/[a-z0-9-]{1,120}/[A-Za-z0-9]{10,40}"))
                    return uri.toString();
            }
        } catch (Exception ignored) {
        }
        throw new IllegalArgumentException("This listing has no valid link");
    }

    /**
     * Allows the fixed host over HTTPS, or the host of server when server is given, over HTTPS or
     * the server's scheme; with a null server only the fixed host passes. A malformed server URI
     * lands in the same catch. The path is not checked.
     */
    public static String pageUrl(String raw, String server) {
        try {
            URI uri = URI.create(raw);
            String host = uri.getHost();
            boolean https = "https".equalsIgnoreCase(uri.getScheme());
            if (uri.getUserInfo() == null && host != null) {
                if (https && "www.kijiji.ca".equalsIgnoreCase(host)) return uri.toString();
                // The server is parsed only when the fixed host didn't match.
                URI home = server == null ? null : URI.create(server);
                if (home != null && host.equalsIgnoreCase(home.getHost())
                        && (https || home.getScheme().equalsIgnoreCase(uri.getScheme())))
                    return uri.toString();
            }
        } catch (Exception ignored) {
        }
        throw new IllegalArgumentException("This link can't be opened");
    }

    public static String webApp(String raw) {
        String server = normalize(raw);
        return pageUrl(server + "/app/", server);
    }

    public static String pairPage(String raw, String code) {
        // The code is checked before the address, so a bad code reports this message even when the
        // address is also bad; a good code is placed in the URL fragment.
        if (code == null || !code.matches(LINK_CODE)) throw new IllegalArgumentException("FindFirst sent an unexpected code");
        String server = normalize(raw);
        return pageUrl(server + "/app/#pair=" + code, server);
    }
}
