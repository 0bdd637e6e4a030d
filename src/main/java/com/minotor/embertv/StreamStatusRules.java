/*
 * Normalizes the rows of a channel status list. Statuses fold to four values and titles are
 * cleaned and capped. A row matches on an exact status filter and a case-insensitive query over
 * title, country and id, and page numbers are clamped to what 36-row pages allow.
 */
package com.minotor.embertv;

import java.util.Locale;

final class StreamStatusRules {
    private static final int PAGE_SIZE = 36;

    private StreamStatusRules() {}

    static boolean channelId(String value) { return value != null && value.matches("[A-Za-z0-9_.-]{1,128}"); }

    /** "up", "down" and "unscanned" in any case are kept; everything else is "unknown". */
    static String status(String value) {
        String status = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return status.equals("up") || status.equals("down") || status.equals("unscanned") ? status : "unknown";
    }

    static String visibleText(String value) {
        // Cleaning runs first, so the 200-character cap counts only the cleaned text.
        String text = AccountManagementRules.text(value);
        return text.length() > 200 ? text.substring(0, 200) : text;
    }

    static boolean matches(String title, String country, String id, String status, String query, String filter) {
        // The raw status is normalized before comparing, so " UP " passes the "up" filter.
        if (!filter.isEmpty() && !filter.equals(status(status))) return false;
        if (query.isEmpty()) return true;
        String needle = query.toLowerCase(Locale.ROOT);
        return visibleText(title).toLowerCase(Locale.ROOT).contains(needle)
            || country.toLowerCase(Locale.ROOT).contains(needle) || id.toLowerCase(Locale.ROOT).contains(needle);
    }

    /** Clamps the page to 0..pages-1 at 36 rows a page, with at least one page. */
    static int page(int page, int count) {
        // Ceiling division: 37 rows give (37 + 35) / 36 = 2 pages, so page 5 clamps to 1. Zero
        // rows still count as one page, so any page becomes 0.
        int pages = Math.max(1, (count + PAGE_SIZE - 1) / PAGE_SIZE);
        return Math.max(0, Math.min(page, pages - 1));
    }
}
