/*
 * Maps a service name to the Android package ids to try, then builds a store deep link and a web
 * link for the first of them, in the Amazon app store form or the Google Play form depending on
 * appStore. Both link builders go through packages, so they always name the same first id.
 */
package com.minotor.embertv;

final class ServiceAppPolicy {
    private ServiceAppPolicy() {}

    /** The app packages to try for a service; the living-room Hulu app exists only on Play. */
    static String[] packages(String service, boolean appStore) {
        if ("DisneyPlus".equals(service)) return new String[] {"com.disney.disneyplus"};
        if ("Hulu".equals(service)) return appStore ? new String[] {"com.hulu.plus"}
            : new String[] {"com.hulu.plus", "com.hulu.livingroomplus"};
        // Any other name, null included, gives an empty array, and first then gives "".
        return new String[0];
    }

    static String storeUri(String service, boolean appStore) {
        return (appStore ? "amzn://apps/android?p=" : "market://details?id=") + first(service, appStore);
    }

    static String storeWebsite(String service, boolean appStore) {
        return (appStore ? "https://www.amazon.com/gp/mas/dl/android?p=" : "https://play.google.com/store/apps/details?id=")
            + first(service, appStore);
    }

    private static String first(String service, boolean appStore) {
        String[] packages = packages(service, appStore);
        return packages.length == 0 ? "" : packages[0];
    }
}
