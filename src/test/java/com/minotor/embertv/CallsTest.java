/*
 * Plain JUnit tests of static helpers, run without an activity: resume URL filtering and one-shot
 * snapshots, YouTube page and ad-blocking rules, diagnostics counters, and guide ordering and
 * windowing.
 */
package com.minotor.embertv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The calls no screen makes yet: Netflix, YouTube and the guide helpers. */
public class CallsTest {
    @Test
    public void netflixResumeKeepsOnlyTheMatchingProfilesPage() {
        String page = "https://www.netflix.com/es/watch/123?trackId=9";
        // The query string is dropped, and a page on any other host gives null.
        assertEquals("https://www.netflix.com/es/watch/123", NetflixPolicy.resumePage(page));
        assertNull(NetflixPolicy.resumePage("https://evil.com/watch/123"));
        assertTrue(NetflixResume.remember("p1", 3, page, new byte[] {1, 2}));
        // A non-watch page is refused, and the snapshot stored before it survives, as the restore
        // below shows.
        assertFalse(NetflixResume.remember("p1", 3, "https://www.netflix.com/account", new byte[] {1}));
        NetflixResume.Snapshot snapshot = NetflixResume.restore("p1", 3);
        assertEquals("https://www.netflix.com/es/watch/123", snapshot.page);
        assertArrayEquals(new byte[] {1, 2}, snapshot.history());
        // A different profile key gets nothing. After a successful restore, a second one for the
        // same key is null.
        assertNull(NetflixResume.restore("p2", 3));
        assertNull(NetflixResume.restore("p1", 3));
    }

    @Test
    public void youTubeBlocksAdHostsAndAdPathsOnly() {
        assertTrue(YouTubePolicy.page("https://m.youtube.com/watch?v=x"));
        assertFalse(YouTubePolicy.page("https://notyoutube.com/"));
        // Plain http is refused even on a YouTube host.
        assertFalse(YouTubePolicy.page("http://www.youtube.com/"));
        assertTrue(YouTubePolicy.blocked("https://ad.doubleclick.net/x", true));
        assertTrue(YouTubePolicy.blocked("https://www.youtube.com/pagead/1", true));
        assertFalse(YouTubePolicy.blocked("https://www.youtube.com/watch", true));
        // With blocking off, nothing is blocked, and ad paths count only on YouTube hosts.
        assertFalse(YouTubePolicy.blocked("https://ad.doubleclick.net/x", false));
        assertFalse(YouTubePolicy.blocked("https://example.com/pagead/1", true));
    }

    @Test
    public void youTubeDiagnosticsDiffSamplesAndSaturate() throws Exception {
        YouTubeDiagnostics diagnostics = new YouTubeDiagnostics();
        diagnostics.page();
        int revision = diagnostics.revision();
        diagnostics.sample(revision, new JSONObject().put("skipClicks", 5));
        diagnostics.sample(revision, new JSONObject().put("skipClicks", 2));
        diagnostics.sample(revision, new JSONObject().put("skipClicks", 4));
        // A sample tagged with an older revision is ignored.
        diagnostics.sample(revision - 1, new JSONObject().put("skipClicks", 100));
        diagnostics.increment("big", 999_999_999L);
        diagnostics.increment("big", 5);
        diagnostics.increment("big", -3);
        JSONObject counters = diagnostics.report(true, "1.0", "tv", 35, "w").getJSONObject("counters");
        // The samples 5, 2 and 4 give 5, then nothing for the drop to 2, then 2 for the rise to 4:
        // 7 in all.
        assertEquals(7, counters.getLong("skipClicks"));
        // 999,999,999 plus 5 saturates at 1,000,000,000, and the negative step does not lower it.
        assertEquals(1_000_000_000L, counters.getLong("big"));
        assertEquals(1, counters.getLong("pages"));
        // Only the three samples at the current revision count.
        assertEquals(3, counters.getLong("scriptSamples"));
    }

    @Test
    public void guideOrdersNumbersNumericallyAndCountriesWithDoFirst() {
        List<String> numbers = new ArrayList<>(Arrays.asList("HD", "54.10", "10", "54.9", "9", "54"));
        numbers.sort(GuideNavigation::compareNumbers);
        // Parts compare as numbers, so 9 comes before 10 and 54.9 before 54.10. The non-numeric
        // "HD" sorts last.
        assertEquals(Arrays.asList("9", "10", "54", "54.9", "54.10", "HD"), numbers);
        // The lowercase "do" code still sorts first, and an empty code sorts after US.
        assertTrue(GuideNavigation.compareCountries("do", "Rep. Dominicana", "AR", "Argentina") < 0);
        assertTrue(GuideNavigation.compareCountries("", "", "US", "Estados Unidos") > 0);
        assertEquals(-1, GuideNavigation.adjacent(0, -1, 5));
        assertEquals(15, GuideNavigation.windowStart(100, 0, 20, 10, 2));
        // Offset 25 falls in the segment that starts at 20, which has index 2.
        assertEquals(2, GuideNavigation.indexAtOffset(new int[] {0, 10, 20, 30}, 25));
    }
}
