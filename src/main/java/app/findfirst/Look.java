/*
 * Holds one cleaned photo analysis of a listing and builds its display text and eBay sold-search
 * links. The of methods are the only way to create a Look: they clean the identification and
 * search with Deal.clean, keep up to MAX_ITEMS named items, and return null when nothing is left
 * to show. Item cleans its own fields in its constructor and clamps quantity. soldUrl serves both
 * item links and whole-lot links and chooses the eBay site from the currency code.
 */
package app.findfirst;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One lot photo analysis on a listing: the identified lot plus the short list
 * of separable things worth checking.
 *
 * <p>Display names are AI output and should be rendered as plain text only.
 */
public final class Look {
    /** Most items kept from one analysis. */
    public static final int MAX_ITEMS = 15;
    public static final String HEADING = "In this lot";
    public static final String NOTE =
            "Read by AI from the photo and description, so check the listing. "
                    + "eBay links show recent eBay sales of similar items.";

    /** Cleaned identified lot line, or empty. */
    public final String identified;
    /** The search the model said it used for the eBay link, or empty. */
    public final String search;
    /** Listed items. Never null. */
    public final List<Item> items;
    /** Items counted but not listed; zero unless at least one item is listed. */
    public final int more;

    public static final class Item {
        /** Cleaned display name. */
        public final String name;
        /** Cleaned size/type/colour detail, or empty. */
        public final String details;
        /** Between 1 and 9999; out-of-range counts become 1. */
        public final int quantity;
        /** The eBay phrase the model said it used, or empty. */
        public final String search;

        public Item(String name, String details, int quantity, String search) {
            // Every text field is passed through Deal.clean, so label and sold work on cleaned
            // values.
            this.name = Deal.clean(name);
            this.details = Deal.clean(details);
            // 0 and 10000 both become 1, while 3 stays 3.
            this.quantity = quantity < 1 || quantity > 9999 ? 1 : quantity;
            this.search = Deal.clean(search);
        }

        public Item(String name, String details, int quantity) {
            this(name, details, quantity, "");
        }

        /** A check-it line, e.g. "2 × green velvet couch". */
        public String label() {
            // Quantity 2 and name "chair" give "2 × chair"; quantity 1 shows just the name.
            return (quantity > 1 ? quantity + " \u00d7 " : "") + name;
        }

        /** Recent-sold eBay URL for this item alone. */
        public String sold(String currencyCode) {
            // With no search phrase from the model, the cleaned name is searched.
            return soldUrl(search.isEmpty() ? name : search, currencyCode);
        }
    }

    private Look(String identified, String search, List<Item> items, int more) {
        this.identified = identified;
        this.search = search;
        this.items = items;
        this.more = more;
    }

    /** Cleans model output for display; returns null when there is nothing to show. */
    public static Look of(String identified, List<Item> items, int total) {
        return of(identified, "", items, total);
    }

    public static Look of(String identified, String search, List<Item> items, int total) {
        String id = Deal.clean(identified);
        List<Item> valid = new ArrayList<>();
        if (items != null) {
            for (Item item : items) {
                // Null items and items whose cleaned name is empty are skipped; items past
                // MAX_ITEMS are dropped and the order is kept.
                if (item != null && !item.name.isEmpty() && valid.size() < MAX_ITEMS) valid.add(item);
            }
        }
        // A single item is only kept together with a valid total count.
        if (valid.size() < 2 && !(valid.size() == 1 && total > 0 && total <= 99999)) valid.clear();
        // A total outside 1..99999 counts as no total; more is the part of the total not listed.
        int more = total > 0 && total <= 99999 ? Math.max(0, total - valid.size()) : 0;
        // A Look with an identification but no items is still returned; its items list is empty.
        if (id.isEmpty() && valid.isEmpty()) return null;
        // more is forced to 0 when no items are kept, which keeps the heading plain.
        return new Look(id, Deal.clean(search), Collections.unmodifiableList(valid),
                valid.isEmpty() ? 0 : more);
    }

    /** "From the photo: …", or empty without an identification. */
    public String line() {
        // "Oak table" gives "From the photo: Oak table".
        return identified.isEmpty() ? "" : "From the photo: " + identified;
    }

    /** Section heading; a large set says how many were not individually listed. */
    public String heading() {
        // With 3 items and more 20 the heading is "In this lot (3 listed, 20 more)".
        return more > 0 ? HEADING + " (" + items.size() + " listed, " + more + " more)" : HEADING;
    }

    /** Recent-sold eBay URL for the whole identification. */
    public String identifiedSold(String currencyCode) {
        // Without a model search, " · " separators become spaces: "Oak table · 4 chairs" searches
        // "Oak table 4 chairs".
        return soldUrl(search.isEmpty() ? identified.replace(" \u00b7 ", " ") : search, currencyCode);
    }

    /**
     * An empty cleaned query returns "", which gives callers no link. Queries longer than 120
     * characters are cut to 120 and trimmed. "CAD" selects ebay.ca, "AUD" selects ebay.com.au, and
     * any other code, including null, selects ebay.com. The query is form-encoded, and the added
     * parameters ask for completed, sold listings.
     */
    public static String soldUrl(String query, String currencyCode) {
        String clean = Deal.clean(query);
        if (clean.isEmpty()) return "";
        if (clean.length() > 120) clean = clean.substring(0, 120).trim();
        String base = "CAD".equals(currencyCode) ? "https://www.ebay.ca"
                : "AUD".equals(currencyCode) ? "https://www.ebay.com.au" : "https://www.ebay.com";
        try {
            return base + "/sch/i.html?_nkw="
                    + URLEncoder.encode(clean, StandardCharsets.UTF_8.name())
                    + "&LH_Sold=1&LH_Complete=1";
        } catch (UnsupportedEncodingException error) {
            return "";
        }
    }
}
