/*
 * Checks HideWords, which turns typed words into normalized keys and uses them to hide listings by
 * title. query and path build the suggestion request, key, typed and queryKey clean input, and
 * hides and hidesSearch match text. suggestions filters proposed words. Editor keeps a
 * deduplicated word list with limits on word length and count.
 */
package app.findfirst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class HideWordsTest {
    @Test
    public void queriesPathsAndKeys() {
        // After trimming, a one-letter query gives null, so no request is built for it.
        assertNull(HideWords.query(" a "));
        // The space is percent-encoded as %20, and the typing flag adds "&typing=1".
        assertEquals("/api/hide-suggestions?q=oak%20desk&typing=1", HideWords.path("oak desk", true));
        assertEquals("/api/hide-suggestions?q=oak%20desk", HideWords.path("oak desk"));
        // key lowercases and drops the hyphen and "!", so "IKEA-case!" becomes "ikeacase". typed
        // returns null when only dashes remain, and it collapses the newline and spaces into one
        // space.
        assertEquals("ikeacase", HideWords.key("IKEA-case!"));
        assertNull(HideWords.typed(" -- "));
        assertEquals("phone case", HideWords.typed(" Phone\n case "));
        // The "ﬁ" ligature folds to "fi", the no-break space and the space after it become one
        // space, and the text is lowercased and trimmed.
        assertEquals("ﬁ x".replace("ﬁ", "fi"), HideWords.queryKey(" ﬁ\u00a0 X "));
    }

    @Test
    public void hidesMatchesWholeWordsAndPlurals() {
        // "phone case" matches both "cases" and "Phonecase". "cat" does not match "Catalog", yet
        // "case" does match "Casement".
        assertTrue(HideWords.hides("iPhone Case, black", "case"));
        assertTrue(HideWords.hides("Two phone cases", "phone case"));
        assertTrue(HideWords.hides("Phonecase deals", "phone case"));
        assertFalse(HideWords.hides("Catalog sale", "cat"));
        assertTrue(HideWords.hides("Casement window", "case"));
        assertTrue(HideWords.hides("Wanted: casement", "wanted"));
        // A null word hides nothing. "café" and "Cafe table" match, so accents are ignored.
        assertFalse(HideWords.hides("Title", null));
        assertTrue(HideWords.hidesSearch("café", "Cafe table"));
        assertFalse(HideWords.hidesSearch("case", "desk"));
    }

    @Test
    public void suggestionsAreCleanDistinctAndSpareTheSearch() {
        // Entries are trimmed, lowercased and kept once in first-seen order. "desk" from the
        // search, markup, a four-word phrase and null are all dropped. A null list gives an empty
        // list.
        assertEquals(Arrays.asList("case", "wanted"), HideWords.suggestions(
            Arrays.asList(" Case ", "case", "desk", "<b>", "one two three four", null, "wanted"), "oak desk"));
        assertEquals(Collections.emptyList(), HideWords.suggestions(null, "x"));
    }

    @Test
    public void editorAddsRemovesAndSuggests() {
        // The constructor lowercases, trims, dedupes and drops the blank entry, leaving only
        // "case".
        HideWords.Editor editor = new HideWords.Editor(Arrays.asList("Case", "case ", " "));
        assertEquals(Collections.singletonList("case"), editor.values());
        // A word already in the editor is left out of the suggestions.
        assertEquals(Arrays.asList("wanted"), editor.suggest(Arrays.asList("wanted", "case"), "desk", false));
        assertTrue(editor.autofill());
        // A 41-character word returns the length message. The comma-separated add returns null on
        // success and adds "box" only once despite "Box, box".
        assertEquals("Keep each word to 40 characters or fewer", editor.add("x".repeat(41)));
        assertNull(editor.add("wanted, Box, box"));
        assertEquals(Arrays.asList("case", "wanted", "box"), editor.values());
        // Words added by hand leave anySuggested false, even though "wanted" had been offered as a
        // suggestion.
        assertFalse(editor.anySuggested());
        // Index 2 is "box". After removing it, suggest with its last argument true returns an
        // empty list.
        editor.remove(2);
        assertEquals(Collections.emptyList(), editor.suggest(Arrays.asList("box"), "desk", true));
        // Fourteen new words, "wa" to "wn", plus the two kept ("case", "wanted") make 16, which is
        // over the limit of 15, so the add returns the count message.
        StringBuilder many = new StringBuilder();
        for (int i = 0; i < 14; i++) many.append("w").append((char) ('a' + i)).append(',');
        assertEquals("Use up to 15 title words", editor.add(many.toString()));
    }
}
