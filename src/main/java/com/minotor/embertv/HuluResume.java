/*
 * Keeps at most one process-wide Hulu snapshot: a cleaned page URL and history bytes, tied to a
 * profile name and a generation number. remember stores it only if HuluPolicy.resumePage accepts
 * the page and the history is 1 to MAX_STATE_BYTES bytes. restore hands back a copy when both keys
 * match, and drops the snapshot otherwise. The stateful methods synchronize on the class.
 */
package com.minotor.embertv;

final class HuluResume {
    static final int MAX_STATE_BYTES = 1_048_576;
    private static Snapshot latest;

    private HuluResume() {}

    private static boolean validProfile(String profile) {
        return profile != null && profile.matches("[A-Za-z0-9_.-]{1,128}");
    }

    static boolean matches(
            String snapshotProfile, int snapshotGeneration,
            String currentProfile, int currentGeneration) {
        // Only the snapshot side is validated; ("main", 2, "main", 2) matches, and generation -1
        // never does.
        return validProfile(snapshotProfile) && snapshotGeneration >= 0
                && snapshotProfile.equals(currentProfile)
                && snapshotGeneration == currentGeneration;
    }

    static synchronized boolean remember(
            String profile, int generation, String page, byte[] history) {
        String safePage = HuluPolicy.resumePage(page);
        if (!validProfile(profile) || generation < 0 || safePage == null
                || history == null || history.length == 0
                || history.length > MAX_STATE_BYTES) return false;
        latest = new Snapshot(profile, generation, safePage, history);
        return true;
    }

    static synchronized Snapshot restore(String profile, int generation) {
        if (latest == null) return null;
        // Reading with the wrong key discards the snapshot for good.
        if (!matches(latest.profile, latest.generation, profile, generation)) {
            latest = null;
            return null;
        }
        return new Snapshot(latest.profile, latest.generation, latest.page, latest.history);
    }

    static synchronized void discard(String profile, int generation) {
        // A null profile never matches, since equals(null) is false.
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
            // Cloning here and in history() keeps the stored bytes private to the snapshot.
            this.history = history.clone();
        }

        byte[] history() {
            return history.clone();
        }
    }
}
