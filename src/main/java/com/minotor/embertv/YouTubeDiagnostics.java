/*
 * Turns cumulative counter snapshots reported by page scripts into capped running totals and packs
 * them into a JSON report. page() starts a new revision and clears the per-page baseline. sample()
 * accepts only data tagged with the current revision and adds the growth since the previous
 * snapshot. report() copies the totals alongside environment fields.
 */
package com.minotor.embertv;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** Saturating diagnostics counters for YouTube pages. */
final class YouTubeDiagnostics {
  /**
   * Only these keys are read from each sample; any other fields in the data are ignored.
   */
  private static final String[] SCRIPT = {
      "adEpisodes",
      "skipClicks",
      "adSeekAttempts",
      "adSeekErrors",
      "adFieldsRemoved",
      "videoErrors",
      "waitingEvents",
      "playingEvents",
      "adPanelSamples",
      "scanPasses",
      "adCheckPasses",
      "skipRetries",
      "adWaitingEvents",
      "adUnbufferedDeferrals",
      "textResponsesFiltered"
  };
  private final Map<String, Long> totals = new LinkedHashMap<>();
  /**
   * Holds the last clamped value seen for each script counter on the current page, and serves as
   * the baseline for the next delta.
   */
  private final Map<String, Long> previous = new LinkedHashMap<>();
  private int page;

  synchronized void page() {
    page++;
    previous.clear();
    increment("pages", 1);
  }

  synchronized int revision() {
    return page;
  }

  synchronized void increment(String name, long delta) {
    // Zero or negative deltas are dropped, so a total never decreases.
    if (delta <= 0) {
      return;
    }
    // Totals saturate at one billion: for example, 999,999,990 plus 20 stores 1,000,000,000.
    totals.put(
        name,
        Math.min(
            1_000_000_000L,
            (totals.containsKey(name) ? totals.get(name) : 0) + delta));
  }

  /** Counters are monotonic within a page; a page reload starts a new baseline. */
  synchronized void sample(int revision, JSONObject data) {
    // A sample taken before a reload carries an older revision and is discarded, so it cannot be
    // diffed against the new page's baseline.
    if (revision != page || data == null) {
      return;
    }
    increment("scriptSamples", 1);
    for (String name : SCRIPT) {
      // Script values are clamped to 0..1,000,000, and a missing key counts as 0.
      long current = Math.max(0, Math.min(1_000_000, data.optLong(name, 0)));
      long before = previous.containsKey(name) ? previous.get(name) : 0;
      // A drop, such as 8 followed by 5, adds nothing but resets the baseline to 5, so a following
      // 7 adds 2.
      if (current >= before) {
        increment(name, current - before);
      }
      previous.put(name, current);
    }
  }

  synchronized JSONObject report(
      boolean blocking, String version, String platform, int api, String webView) throws Exception {
    JSONObject out = new JSONObject();
    // Counters appear in the order their names were first incremented.
    for (Map.Entry<String, Long> entry : totals.entrySet()) {
      out.put(entry.getKey(), entry.getValue());
    }
    return new JSONObject()
        .put("schema", 1)
        .put("filterVersion", "youtube-exp-4")
        .put("appVersion", version)
        .put("platform", platform)
        .put("androidApi", api)
        .put("webViewVersion", webView)
        .put("blockingEnabled", blocking)
        .put("counters", out)
        .put(
            "limitations",
            "Counts are observations, not proof of ad-free playback. No URLs, video titles, account data, cookies or tokens are collected.");
  }
}
