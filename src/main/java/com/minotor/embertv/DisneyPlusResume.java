/*
 * Keeps at most one process-wide Disney+ snapshot: a cleaned page URL and history bytes, tied to a
 * profile name and a generation number. remember replaces the snapshot only when the page passes
 * DisneyPlusPolicy.resumePage and the history is 1 to MAX_STATE_BYTES bytes long. restore returns
 * a copy only when profile and generation both match. Any other read clears the snapshot. The
 * three stateful methods synchronize on the class.
 */
package com.minotor.embertv;

final class DisneyPlusResume {
    static final int MAX_STATE_BYTES = 1_048_576;
    private static Snapshot latest;

    private DisneyPlusResume() {}

    private static boolean validProfile(String profile) {
        return profile != null && profile.matches("[A-Za-z0-9_.-]{1,128}");
    }

    static boolean matches(
            String snapshotProfile, int snapshotGeneration,
            String currentProfile, int currentGeneration) {
        // Validity is checked on the snapshot side only; ("main", 3, "main", 3) is true, while
        // ("main", 3, "main", 4) and a negative generation are false.
        return validProfile(snapshotProfile) && snapshotGeneration >= 0
                && snapshotProfile.equals(currentProfile)
                && snapshotGeneration == currentGeneration;
    }

    static synchronized boolean remember(
            String profile, int generation, String page, byte[] history) {
        String safePage = DisneyPlusPolicy.resumePage(page);
        if (!validProfile(profile) || generation < 0 || safePage == null
                || history == null || history.length == 0
                || history.length > MAX_STATE_BYTES) return false;
        latest = new Snapshot(profile, generation, safePage, history);
        return true;
    }

    static synchronized Snapshot restore(String profile, int generation) {
        if (latest == null) return null;
        // A mismatched read consumes the snapshot, so a later read with the right key also gets
        // null.
        if (!matches(latest.profile, latest.generation, profile, generation)) {
            latest = null;
            return null;
        }
        return new Snapshot(latest.profile, latest.generation, latest.page, latest.history);
    }

    static synchronized void discard(String profile, int generation) {
        // No validity check is made here; a null profile never matches, because equals(null) is
        // false.
        if (latest != null && latest.profile.equals(profile)
                && latest.generation == generation) latest = null;
    }

    static final class Snapshot {
        final String profile;
        final int generation;
        final String page;
        private final byte[] history;

        private Snapshot(String profile, int generation, String page, byte[] history) {
            this.profile = profile;
            this.generation = generation;
            this.page = page;
            // The array is cloned on the way in and again in history(), so callers never share the
            // stored bytes.
            this.history = history.clone();
        }

        byte[] history() {
            return history.clone();
        }
    }
}
