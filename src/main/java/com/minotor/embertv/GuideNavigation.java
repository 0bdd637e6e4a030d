package com.minotor.embertv;

import java.util.Locale;
import java.util.regex.Pattern;

final class GuideNavigation {
    private static final Pattern NUMBER =
            Pattern.compile("[0-9]{1,9}(\\.[0-9]{1,9})?");

    private GuideNavigation() {}

    /** DO sorts first and empty codes last; the rest are ordered by name, then code. */
    static int compareCountries(
            String leftCode, String leftName, String rightCode, String rightName) {
        // Codes compare case-insensitively, so "do" also sorts first.
        String left = leftCode.toUpperCase(Locale.ROOT);
        String right = rightCode.toUpperCase(Locale.ROOT);
        // Priority 0 for DO, 1 for any other code, 2 for an empty code.
        int leftPriority = left.equals("DO") ? 0 : left.isEmpty() ? 2 : 1;
        int rightPriority = right.equals("DO") ? 0 : right.isEmpty() ? 2 : 1;
        if (leftPriority != rightPriority) {
            return Integer.compare(leftPriority, rightPriority);
        }
        int byName = leftName.compareToIgnoreCase(rightName);
        return byName != 0 ? byName : left.compareTo(right);
    }

    /**
     * Guide numbers are often numeric (54), optionally with a virtual/minor part
     * (54.1). Compare those numerically before falling back to text for names and
     * non-standard labels.
     */
    static int compareNumbers(String left, String right) {
        boolean leftNumeric = NUMBER.matcher(left).matches();
        boolean rightNumeric = NUMBER.matcher(right).matches();
        // Numeric labels always sort before text labels.
        if (leftNumeric != rightNumeric) return leftNumeric ? -1 : 1;
        if (!leftNumeric) return left.compareToIgnoreCase(right);
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        // At most nine digits per part, so parsing cannot overflow; "54" and "54.0" compare equal,
        // and "54.10" sorts after "54.9" because parts compare as whole numbers.
        int major = Long.compare(Long.parseLong(leftParts[0]), Long.parseLong(rightParts[0]));
        if (major != 0) return major;
        long leftMinor = leftParts.length > 1 ? Long.parseLong(leftParts[1]) : 0;
        long rightMinor = rightParts.length > 1 ? Long.parseLong(rightParts[1]) : 0;
        return Long.compare(leftMinor, rightMinor);
    }

    /**
     * Returns -1 when the move leaves the range 0..count-1.
     */
    static int adjacent(int current, int delta, int count) {
        int targetIndex = current + delta;
        return targetIndex < 0 || targetIndex >= count ? -1 : targetIndex;
    }

    /** Shifts the scroll position by the movement plus however much the maximum grew. */
    static int anchoredScroll(int previousMax, int movement, int currentMax) {
        // Example: previousMax 100, currentMax 130, movement 10 gives 40; never below 0.
        return Math.max(0, currentMax + movement - previousMax);
    }

    /** Keep the selected item at least safetyRows inside the visible window. */
    static int windowStart(
            int count, int previousStart, int selected, int visibleRows, int safetyRows) {
        if (count <= visibleRows) return 0;
        int last = count - visibleRows;
        // Clamps a stale start into 0..last before testing whether the selection still fits.
        int current = Math.max(0, Math.min(previousStart, last));
        if (selected >= current + safetyRows
                && selected < current + visibleRows - safetyRows) return current;
        // Otherwise recentres the selection, e.g. selected 20 with 10 visible rows gives start 15,
        // clamped to last.
        return Math.max(0, Math.min(selected - visibleRows / 2, last));
    }

    /** Return the row whose pixel span contains an absolute offset. */
    static int indexAtOffset(int[] boundaries, int pixel) {
        if (boundaries.length < 2) return -1;
        int low = 0, high = boundaries.length - 2;
        while (low < high) {
            // Rounds up so low always advances and the search terminates.
            int middle = (low + high + 1) / 2;
            if (boundaries[middle] <= pixel) low = middle;
            else high = middle - 1;
        }
        return low;
    }
}
