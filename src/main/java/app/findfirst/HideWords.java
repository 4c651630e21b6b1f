/*
 * Text rules for the hide-word editor: checking search queries, building suggestion request paths,
 * splitting phrases into word lists and keys, and deciding whether a phrase hides a title or the
 * current search. key gives the duplicate identity used throughout, which is the lower-cased text
 * with every character that is not a letter or digit removed. Editor keeps an ordered list of Word
 * entries, typed words first and suggested words after them, along with the keys the user removed,
 * so suggest does not add those again until they are typed. Answer pairs suggestion words with a
 * flag for AI origin.
 */
package app.findfirst;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Pure title-word rules used by the hide-word editor.
 */
public final class HideWords {
    /**
     * Most suggestions kept by suggestions().
     */
    public static final int SUGGESTIONS = 10;
    public static final int MIN = 2;
    public static final int MAX = 160;
    /**
     * Cap on the number of editor words, applied by add and suggest.
     */
    public static final int MOST = 15;
    /**
     * Serves two limits: the most space-separated words in a suggestion, and the key length above
     * which a key may match just the start of a single word.
     */
    public static final int SHORT_WORD = 3;
    /**
     * Longest typed phrase accepted by add.
     */
    public static final int LONGEST = 40;
    /**
     * words() cuts titles to this many characters before normalizing.
     */
    public static final int TITLE_LIMIT = 500;
    public static final long SETTLE_MS = 2000L;
    public static final long WAIT_MS = 700L;
    /**
     * A whole cleaned suggestion must be 2 to 30 letters, digits, straight or curly apostrophes,
     * spaces or hyphens.
     */
    private static final Pattern SUGGESTION = Pattern.compile("[\\p{L}\\p{N}'\u2019 -]{2,30}");
    /**
     * Runs of whitespace or control characters collapse to one space.
     */
    private static final Pattern GAPS = Pattern.compile("[\\s\\p{Cntrl}]+");
    private static final Pattern SEPARATORS = Pattern.compile("[^\\p{L}\\p{N}]+");
    /**
     * Combining marks; once NFD has split accented letters, removing these turns "café" into
     * "cafe".
     */
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    /**
     * Includes Unicode space separators as well as ordinary whitespace.
     */
    private static final Pattern SPACES = Pattern.compile("[\\s\\p{Z}]+");

    public static final String NOTE =
            "Suggested to skip accessories and wanted ads. Remove any you still want to see.";

    private HideWords() {
    }

    /**
     * Returns the trimmed text only when it is 2 to 160 characters long; "  a " and null give
     * null.
     */
    public static String query(CharSequence input) {
        if (input == null) return null;
        String search = input.toString().trim();
        return search.length() < MIN || search.length() > MAX ? null : search;
    }

    /**
     * URLEncoder encodes spaces as "+", which is rewritten to "%20"; a literal "+" is already
     * "%2B" and is not affected. "red couch" gives "/api/hide-suggestions?q=red%20couch", plus
     * "&typing=1" when typing. Every Java platform supports UTF-8, so the catch is not expected
     * to run.
     */
    public static String path(String search, boolean typing) {
        try {
            return "/api/hide-suggestions?q="
                    + URLEncoder.encode(search, "UTF-8").replace("+", "%20")
                    + (typing ? "&typing=1" : "");
        } catch (UnsupportedEncodingException error) {
            throw new IllegalStateException(error);
        }
    }

    public static String path(String search) {
        return path(search, false);
    }

    /** Case- and separator-insensitive identity used to catch duplicates. */
    public static String key(String input) {
        // "Wi-Fi Router" and "wifi router" both give "wifirouter"; null gives "".
        return input == null ? "" : SEPARATORS.matcher(input.toLowerCase(Locale.ROOT)).replaceAll("");
    }

    /** Unicode-aware title words; accent-insensitive when full. */
    static List<String> words(String value, boolean full) {
        // NFKC folds compatibility forms before lower-casing. Only when full is set does NFD split
        // accented letters so MARKS can remove their accents. The text is then split on runs of
        // anything that is not a letter or digit, and empty pieces such as a leading one are
        // skipped.
        List<String> result = new ArrayList<>();
        if (value == null) return result;
        if (value.length() > TITLE_LIMIT) value = value.substring(0, TITLE_LIMIT);
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT);
        String searchable = full ? Normalizer.normalize(normalized, Normalizer.Form.NFD)
                : normalized;
        searchable = MARKS.matcher(searchable).replaceAll("");
        for (String part : SEPARATORS.split(searchable)) {
            if (!part.isEmpty()) result.add(part);
        }
        return result;
    }

    /**
     * Matches the key against consecutive title words; a plural ending is allowed,
     * and a key longer than SHORT_WORD may also be the prefix of a single word.
     */
    static boolean hidesWords(String searchKey, List<String> titleWords) {
        // For each starting word, the key is consumed whole word by whole word. When what remains
        // fits inside a word, that word must begin with it and the leftover must be "", "s" or
        // "es", unless the match is inside the first word and the key is longer than SHORT_WORD.
        // Key "tablesaw" against ["table", "saws"] consumes "table" and matches "saws" with "s",
        // so it returns true. "car" against ["cart"] is false, but "phon" against ["phones"] is
        // true.
        if (searchKey.isEmpty()) return false;
        for (int start = 0; start < titleWords.size(); start++) {
            String remaining = searchKey;
            for (int index = start; index < titleWords.size(); index++) {
                String word = titleWords.get(index);
                if (remaining.length() <= word.length()) {
                    String extra = word.substring(remaining.length());
                    boolean boundary = extra.isEmpty() || extra.equals("s") || extra.equals("es")
                            || (index == start && searchKey.length() > SHORT_WORD);
                    if (word.startsWith(remaining) && boundary) return true;
                    break;
                }
                if (!remaining.startsWith(word)) break;
                remaining = remaining.substring(word.length());
            }
        }
        return false;
    }

    /** True when the hide phrase would hide this title. */
    public static boolean hides(String title, String phrase) {
        if (phrase == null || title == null) return false;
        // Both sides keep their accents, and the phrase words are joined without separators, so
        // "table saw" hides the titles "Table-Saw" and "tablesaws".
        return hidesWords(String.join("", words(phrase, false)), words(title, false));
    }

    /** True when the phrase would hide results of the current search. */
    public static boolean hidesSearch(String phrase, String search) {
        // Accents are ignored on both sides. The phrase counts as hiding when it is empty, when
        // the search text contains it, when it begins with the search text, or when a search word
        // hides the phrase words. Search "green couches" with phrase "couch" is hidden by the
        // contains test, and search "couch" with phrase "couch cover" by the starts-with test.
        List<String> phraseWords = words(phrase, true);
        List<String> searchWords = words(search, true);
        String phraseText = String.join("", phraseWords);
        String searchText = String.join("", searchWords);
        if (phraseText.isEmpty() || searchText.contains(phraseText)
                || (!searchText.isEmpty() && phraseText.startsWith(searchText))) return true;
        for (String word : searchWords) if (hidesWords(word, phraseWords)) return true;
        return false;
    }

    /**
     * Null comes back when no letter or digit remains, e.g. " -- ", so punctuation-only input is
     * never stored.
     */
    public static String typed(String input) {
        if (input == null) return null;
        String cleaned = GAPS.matcher(input).replaceAll(" ").trim()
                .toLowerCase(Locale.ROOT);
        return key(cleaned).isEmpty() ? null : cleaned;
    }

    /**
     * Keeps clean, distinct phrases of up to three words that don't hide the
     * current search, at most SUGGESTIONS of them.
     */
    public static List<String> suggestions(List<String> raw, String currentSearch) {
        // Each value is cleaned as in typed. It is then dropped if it fails SUGGESTION, has more
        // than SHORT_WORD words, has an empty key, repeats an earlier key, or would hide the
        // current search. The first survivors are kept in input order.
        List<String> result = new ArrayList<>();
        if (raw == null) return result;
        Set<String> seen = new HashSet<>();
        String searchText = currentSearch == null ? "" : currentSearch;
        for (String value : raw) {
            if (value == null) continue;
            String cleaned = GAPS.matcher(value).replaceAll(" ").trim()
                    .toLowerCase(Locale.ROOT);
            String identity = key(cleaned);
            if (!SUGGESTION.matcher(cleaned).matches()
                    || cleaned.split(" ").length > SHORT_WORD
                    || identity.isEmpty() || !seen.add(identity)
                    || hidesSearch(cleaned, searchText)) continue;
            result.add(cleaned);
            if (result.size() == SUGGESTIONS) return result;
        }
        return result;
    }

    /** Compatibility-normalized, lower-case query with collapsed whitespace. */
    public static String queryKey(CharSequence input) {
        // "  Red   Couch " gives "red couch"; null gives "".
        if (input == null) return "";
        return SPACES.matcher(Normalizer.normalize(input, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT)).replaceAll(" ").trim();
    }

    /** One entry in the hide-word editor. */
    public static final class Word {
        public final String text;
        public final String key;
        public final boolean suggested;
        Word(String value, boolean suggested) {
            // The key is computed once from the text and is used by the editor for every duplicate
            // check.
            text = value; key = HideWords.key(value); this.suggested = suggested;
        }
        @Override public String toString() { return suggested ? text + " (suggested)" : text; }
    }

    /** Editable list of hide words, typed and suggested. */
    public static final class Editor {
        /**
         * Typed words (suggested false) come first, then suggested ones; add inserts at ownIndex
         * and suggest appends.
         */
        private final List<Word> words = new ArrayList<>();
        /**
         * Keys the user removed; suggest skips them, and add clears a key when it is typed again.
         */
        private final Set<String> removed = new HashSet<>();
        /**
         * Set when the user adds words or removes a typed word.
         */
        private boolean own;
        /**
         * Set once a suggest call leaves any suggested word in the list.
         */
        private boolean shown;

        /**
         * Each initial value is cleaned by typed; blanks and repeated keys are dropped, and every
         * kept entry counts as typed.
         */
        public Editor(List<String> initial) {
            if (initial == null) return;
            for (String value : initial) {
                String phrase = typed(value);
                if (phrase != null && indexOf(key(phrase)) < 0) {
                    words.add(new Word(phrase, false));
                }
            }
        }

        public List<Word> words() { return Collections.unmodifiableList(words); }
        public int size() { return words.size(); }
        public boolean anySuggested() {
            for (Word word : words) if (word.suggested) return true;
            return false;
        }
        /**
         * True for a fresh editor; once the user has edited their own words it stays true only if
         * suggestions were shown earlier.
         */
        public boolean autofill() { return shown || !own; }
        public boolean clearSuggested() {
            boolean cleared = false;
            // The loop runs backwards so each removal leaves the indexes still to be visited in
            // place.
            for (int i = words.size() - 1; i >= 0; i--) {
                if (words.get(i).suggested) { words.remove(i); cleared = true; }
            }
            return cleared;
        }
        public List<String> values() {
            List<String> result = new ArrayList<>();
            for (Word word : words) result.add(word.text);
            return result;
        }

        /** Returns an error message, or null when the words were added. */
        public String add(String raw) {
            List<String> adding = new ArrayList<>();
            int added = 0;
            for (String value : (raw == null ? "" : raw).split(",")) {
                String phrase = typed(value);
                if (phrase == null) continue;
                if (phrase.length() > LONGEST) return "Keep each word to 40 characters or fewer";
                boolean duplicate = false;
                for (String already : adding) if (key(already).equals(key(phrase))) duplicate = true;
                if (!duplicate) {
                    adding.add(phrase);
                    if (indexOf(key(phrase)) < 0) added++;
                }
            }
            if (words.size() + added > MOST) return "Use up to 15 title words";
            for (String phrase : adding) {
                String phraseKey = key(phrase);
                int index = indexOf(phraseKey);
                if (index >= 0 && !words.get(index).suggested) continue;
                if (index >= 0) words.remove(index);
                words.add(ownIndex(), new Word(phrase, false));
                removed.remove(phraseKey);
            }
            // own is set even when every piece matched an existing typed word.
            if (!adding.isEmpty()) own = true;
            return null;
        }

        public Word remove(int index) {
            // An invalid index makes List.remove throw before any state changes.
            Word removedWord = words.remove(index);
            // Remembering the key stops suggest from bringing the word back.
            removed.add(removedWord.key);
            if (!removedWord.suggested) own = true;
            return removedWord;
        }

        /** Applies suggestions and returns the newly shown ones for user feedback. */
        public List<String> suggest(List<String> suggestions, String currentSearch,
                                    boolean replace) {
            List<String> values = HideWords.suggestions(suggestions, currentSearch);
            Set<String> previous = new HashSet<>();
            for (Word word : words) if (word.suggested) previous.add(word.key);
            if (replace) clearSuggested();
            List<String> fresh = new ArrayList<>();
            for (String value : values) {
                String phraseKey = key(value);
                if (removed.contains(phraseKey) || indexOf(phraseKey) >= 0) continue;
                if (words.size() >= MOST) break;
                words.add(new Word(value, true));
                if (!previous.contains(phraseKey)) fresh.add(value);
            }
            // Suggested words kept from before also set shown when replace is false.
            if (anySuggested()) shown = true;
            return fresh;
        }

        private int indexOf(String phraseKey) {
            for (int i = 0; i < words.size(); i++) {
                if (words.get(i).key.equals(phraseKey)) return i;
            }
            return -1;
        }

        /**
         * Counts typed words; because these come before every suggested word, the count is the
         * insertion point at the end of the typed block.
         */
        private int ownIndex() {
            int count = 0;
            for (Word word : words) if (!word.suggested) count++;
            return count;
        }
    }

    /** Suggested words and whether they came from AI. */
    public static final class Answer {
        public final List<String> words;
        public final boolean ai;

        public Answer(List<String> words, boolean ai) {
            // A null list becomes an empty list; any other list is stored as given.
            this.words = words == null ? new ArrayList<>() : words;
            this.ai = ai;
        }
    }
}
