/*
 * Checks Owner, which words the notifications for owner events (downloads, subscriptions and
 * trials). It also names their tags and settings, limits how often download alerts sound, and
 * merges repeated wake-ups into one queued run.
 */
package app.findfirst;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class OwnerTest {
    @Test
    public void alertWordsEachKind() {
        // Counts get grouping commas and an ordinal. "hunter" is capitalized, "US" becomes a
        // country name and "year" becomes "yearly". An empty plan and the code "usa" fall back,
        // and an unknown kind such as refund gives null.
        assertArrayEquals(new String[] {"Someone downloaded the FindFirst app", "1,002nd today · 12,013 in total"},
            Owner.alert("download", 1002, 12013, null, null, null, null));
        assertArrayEquals(new String[] {"New subscription: Hunter", "United States · yearly · CAD"},
            Owner.alert("subscription", 0, 0, "hunter", "US", "year", "CAD"));
        assertArrayEquals(new String[] {"New free trial: Unknown plan", "Country not given"},
            Owner.alert("trial", 0, 0, "", "usa", "week", null));
        assertNull(Owner.alert("refund", 0, 0, null, null, null, null));
        // words returns the fallback pair when the body is blank, and otherwise the trimmed title
        // and body.
        String[] fallback = {"a", "b"};
        assertArrayEquals(fallback, Owner.words("Title", " ", fallback));
        assertArrayEquals(new String[] {"Title", "Body"}, Owner.words(" Title ", "Body", fallback));
    }

    @Test
    public void ordinalsTagsAndSettings() {
        // 11 and 112 take "th" although they end in 1 and 2, while 21 takes "st".
        assertEquals("11th", Owner.ordinal(11));
        assertEquals("112th", Owner.ordinal(112));
        assertEquals("21st", Owner.ordinal(21));
        // Every download uses the same tag, while subscriptions and trials get one tag per
        // sequence number. Subscriptions fall under the trials setting.
        assertEquals("owner-downloads", Owner.tag("download", 7));
        assertEquals("owner-sub-7", Owner.tag("subscription", 7));
        assertEquals("owner-trial-7", Owner.tag("trial", 7));
        assertEquals("downloads", Owner.setting("download"));
        assertEquals("trials", Owner.setting("subscription"));
    }

    @Test
    public void downloadsSoundAtMostEveryTwoMinutes() {
        // A last time of 0 sounds at once. After 1000 it stays silent until DOWNLOAD_GAP_MS has
        // passed, and a clock behind the last time (10 against 1000) sounds again.
        assertTrue(Owner.downloadSounds(5, 0));
        assertFalse(Owner.downloadSounds(1000 + Owner.DOWNLOAD_GAP_MS - 1, 1000));
        assertTrue(Owner.downloadSounds(1000 + Owner.DOWNLOAD_GAP_MS, 1000));
        assertTrue(Owner.downloadSounds(10, 1000));
    }

    @Test
    public void coalescerKeepsOnePendingRun() {
        // The queue collects posted runnables without running them, so the test decides when a run
        // happens.
        List<Runnable> queue = new ArrayList<>();
        int[] runs = {0};
        Owner.Coalescer coalescer = new Owner.Coalescer(queue::add, () -> runs[0]++);
        // Two wakes queue one run. Once it has run, the next wake queues again.
        coalescer.wake();
        coalescer.wake();
        assertEquals(1, queue.size());
        queue.remove(0).run();
        coalescer.wake();
        assertEquals(1, queue.size());
        assertEquals(1, runs[0]);
        int[] tries = {0};
        // When posting throws, the coalescer is not left waiting on a run that never came, so a
        // second wake tries to post again.
        Owner.Coalescer closing = new Owner.Coalescer(task -> { tries[0]++; throw new IllegalStateException(); }, () -> { });
        closing.wake();
        closing.wake();
        assertEquals(2, tries[0]);
    }
}
