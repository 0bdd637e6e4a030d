package com.minotor.embertv;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;

final class AccountManagementRules {
    private AccountManagementRules() {}

    /**
     * Trims and folds white space runs to one space, keeping case; the result must be 3 to 64
     * letters, digits, spaces or . _ @ -, otherwise IllegalArgumentException.
     */
    static String username(String value) {
        String clean = value == null ? "" : value.trim().replaceAll("\\s+", " ");
        if (!clean.matches("[\\p{L}\\p{N} ._@-]{3,64}")) throw new IllegalArgumentException("Invalid username");
        return clean;
    }

    /**
     * Only the length is checked, 6 to 128 characters; null is invalid.
     */
    static boolean validPassword(String value) {
        return value != null && value.length() >= 6 && value.length() <= 128;
    }

    /** The trimmed text as a whole number of months from 1 to 120. */
    static int months(String value) {
        try {
            int months = Integer.parseInt(value == null ? "" : value.trim());
            if (months >= 1 && months <= 120) return months;
        } catch (NumberFormatException ignored) {}
        throw new IllegalArgumentException("Invalid months");
    }

    /** Removes control and format (bidi) characters, folds white space and trims. */
    static String text(String value) {
        if (value == null) return "";
        // White space is kept out of the removed set, so a tab or newline becomes one space in the
        // next step instead of joining two words.
        return value.replaceAll("[\\p{Cc}\\p{Cf}&&[^\\s]]", "").replaceAll("\\s+", " ").trim();
    }

    /** The username is percent-encoded as one path segment, a space as %20. */
    static String accountPath(String username) {
        // URLEncoder uses form encoding, which writes a space as "+", and "+" in a path is a
        // literal plus. A typed "+" is already %2B, so the replace only touches spaces: "ana
        // maria" gives "/api/manage/accounts/ana%20maria".
        return "/api/manage/accounts/" + URLEncoder.encode(username, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** "*" grants every country; otherwise the non-empty code must be in the set in upper case. */
    static boolean allows(Set<String> countries, String code) {
        // && binds tighter than ||, so "*" grants access even when the code is null or empty.
        return countries.contains("*") || code != null && !code.isEmpty() && countries.contains(code.toUpperCase(Locale.ROOT));
    }

    /**
     * Every condition must hold; a blocked id is refused even in an allowed country.
     */
    static boolean channelEligible(boolean accountEnabled, boolean expired, boolean channelEnabled,
                                   Set<String> allowed, Set<String> blocked, String country, String id) {
        return accountEnabled && !expired && channelEnabled && allows(allowed, country) && !blocked.contains(id);
    }

    /**
     * Nobody edits their own account or an owner account; the owner edits every other one, and an
     * admin only the viewers it created.
     */
    static boolean editable(String role, String actor, String targetRole, String targetUsername, String createdBy) {
        // The self check comes first, so an owner can't edit its own account either.
        if (actor.equals(targetUsername) || "owner".equals(targetRole)) return false;
        if ("owner".equals(role)) return true;
        return "admin".equals(role) && "viewer".equals(targetRole) && actor.equals(createdBy);
    }
}
