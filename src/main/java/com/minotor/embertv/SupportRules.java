package com.minotor.embertv;

final class SupportRules {
    private SupportRules() {}

    static boolean canViewStreamStatus(String role) { return "owner".equals(role); }

    /** Ticket ids go into request paths, so only these characters are allowed. */
    static boolean ticketId(String value) { return value != null && value.matches("[A-Za-z0-9_.-]{1,128}"); }

    /** Not null, empty only when allowed, and at most max code points. */
    static boolean text(String value, int max, boolean allowEmpty) {
        // Counts code points, so an emoji stored as a surrogate pair counts once toward max: "😀"
        // has length 2 but counts 1.
        return value != null && (allowEmpty || !value.isEmpty())
            && value.codePointCount(0, value.length()) <= max;
    }

    static boolean rating(int stars) { return stars >= 1 && stars <= 5; }

    /** Only the owner deletes a bot's report that the server marks owner-only and deletable. */
    static boolean canDeleteReport(String role, String system, boolean ownerOnly, boolean canDelete) {
        return "owner".equals(role) && system != null && !system.isEmpty() && ownerOnly && canDelete;
    }
}
