/*
 * Checks Endpoint's string rules for server addresses and links. Each call is a pure function that
 * returns a cleaned string or throws IllegalArgumentException, and the exception's message is the
 * exact text the user sees. normalize reduces a typed address to a bare origin, listingUrl accepts
 * exact item links, and webApp, pageUrl and pairPage build page addresses from a server origin.
 * The refusal helper lets each refused case be checked against that message.
 */
package app.findfirst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class EndpointTest {
    /**
     * Runs the call and requires an IllegalArgumentException, then returns its message so the
     * wording can be compared. If nothing is thrown, or a different type is thrown, the test
     * fails.
     */
    private static String refusal(Runnable call) {
        return assertThrows(IllegalArgumentException.class, call::run).getMessage();
    }

    @Test
    public void normalizeKeepsABareOriginAndExplainsRefusals() {
        assertEquals("https://server.example:8443", Endpoint.normalize(" https://server.example:8443// "));
        // Plain HTTP is kept for a private-range IP with a port and for localhost.
        assertEquals("http://192.168.1.20:8765", Endpoint.normalize("http://192.168.1.20:8765"));
        assertEquals("http://localhost", Endpoint.normalize("http://localhost"));
        String path = "Use an address without a path or sign-in details, like https://server.example";
        // A path, user info or a missing scheme all get the same refusal message.
        assertEquals(path, refusal(() -> Endpoint.normalize("https://server.example/app")));
        assertEquals(path, refusal(() -> Endpoint.normalize("https://me@server.example")));
        assertEquals(path, refusal(() -> Endpoint.normalize("server.example")));
        String https = "Use HTTPS, or HTTP with a local IP address on your trusted Wi-Fi";
        assertEquals(https, refusal(() -> Endpoint.normalize("http://server.example")));
        assertEquals(https, refusal(() -> Endpoint.normalize("http://172.32.0.1")));
        // A space in the host fails as an invalid address, and port 0 gets its own message.
        assertEquals("Enter a valid FindFirst address", refusal(() -> Endpoint.normalize("https://bad host")));
        assertEquals("Invalid port", refusal(() -> Endpoint.normalize("https://server.example:0")));
    }

    @Test
    public void listingLinksAreMarketplaceOrCraigslistItems() {
        assertEquals("https://www.facebook.com/marketplace/item/123/", Endpoint.listingUrl("https://www.facebook.com/marketplace/item/123/"));
        assertEquals("https://www.craigslist.org/view/d/oak-desk/abcdefghij", Endpoint.listingUrl("https://www.craigslist.org/view/d/oak-desk/abcdefghij"));
        // A query string or plain HTTP makes an otherwise valid item link fail. Null gets the same
        // message rather than a different exception type.
        assertEquals("This listing has no valid link", refusal(() -> Endpoint.listingUrl("https://www.facebook.com/marketplace/item/123/?ref=x")));
        assertEquals("This listing has no valid link", refusal(() -> Endpoint.listingUrl("http://www.facebook.com/marketplace/item/123/")));
        assertEquals("This listing has no valid link", refusal(() -> Endpoint.listingUrl(null)));
    }

    @Test
    public void pagesOpenOnTheServerOverItsSchemeOrTheFixedHostOverHttps() {
        // The trailing slash is dropped before /app/ is added, and the server's own scheme and
        // port are kept.
        assertEquals("https://server.example/app/", Endpoint.webApp("https://server.example/"));
        assertEquals("http://127.0.0.1:8765/app/", Endpoint.webApp("http://127.0.0.1:8765"));
        // An HTTP link to a host other than the server is refused. An HTTPS link to the fixed host
        // passes even with a null server. An HTTPS link to an unrelated host is refused.
        assertEquals("This link can't be opened", refusal(() -> Endpoint.pageUrl("http://www.kijiji.ca/x", "http://127.0.0.1:8765")));
        assertEquals("https://www.kijiji.ca/x", Endpoint.pageUrl("https://www.kijiji.ca/x", null));
        assertEquals("This link can't be opened", refusal(() -> Endpoint.pageUrl("https://other.example/x", "https://server.example")));
        // The code goes into the /app/ fragment after "#pair=". The lowercase form of the same
        // code is refused.
        assertEquals("https://server.example/app/#pair=AB12-CD34-EF56", Endpoint.pairPage("https://server.example", "AB12-CD34-EF56"));
        assertEquals("FindFirst sent an unexpected code", refusal(() -> Endpoint.pairPage("https://server.example", "ab12-cd34-ef56")));
    }
}
