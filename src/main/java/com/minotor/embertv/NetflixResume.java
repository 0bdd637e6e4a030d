/*
 * Keeps at most one process-wide snapshot of a resumable page and its serialized history, keyed by
 * profile and generation. remember validates the data and replaces the snapshot. restore hands out
 * a copy only for a matching key and clears the snapshot otherwise. All access is synchronized on
 * the class because the state is shared and static.
 */
package com.minotor.embertv;

final class NetflixResume {
  /**
   * The history limit is 1 MiB.
   */
  static final int MAX_STATE_BYTES = 1024 * 1024;
  private static Snapshot latest;

  private NetflixResume() {}

  private static boolean validProfile(String value) {
    return value != null && value.matches("[A-Za-z0-9_.-]{1,128}");
  }

  static boolean matches(String leftProfile, int leftGeneration, String rightProfile, int rightGeneration) {
    // Only the left side is validated. A null or different right profile fails equals.
    return validProfile(leftProfile) && leftGeneration >= 0 && leftProfile.equals(rightProfile)
        && leftGeneration == rightGeneration;
  }

  static synchronized boolean remember(String profile, int generation, String page, byte[] history) {
    String safePage = NetflixPolicy.resumePage(page);
    if (!validProfile(profile) || generation < 0 || safePage == null || history == null || history.length == 0
        || history.length > MAX_STATE_BYTES) return false;
    latest = new Snapshot(profile, generation, safePage, history);
    return true;
  }

  static synchronized Snapshot restore(String profile, int generation) {
    if (latest == null) return null;
    // A mismatched key discards the snapshot, so a later restore with the right key also gets
    // null.
    if (!matches(latest.profile, latest.generation, profile, generation)) {
      latest = null; return null;
    }
    return new Snapshot(latest.profile, latest.generation, latest.page, latest.history);
  }

  static synchronized void discard(String profile, int generation) {
    if (latest != null && latest.profile.equals(profile) && latest.generation == generation) latest = null;
  }

  static final class Snapshot {
    final String profile;
    final int generation;
    final String page;
    private final byte[] history;

    private Snapshot(String profile, int generation, String page, byte[] history) {
      // Byte arrays are cloned on the way in and out, so callers cannot change the stored history.
      this.profile = profile; this.generation = generation; this.page = page; this.history = history.clone();
    }

    byte[] history() { return history.clone(); }
  }
}
