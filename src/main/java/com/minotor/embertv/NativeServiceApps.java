/*
 * Opens a streaming service's installed app, or its store page when no app can start. The return
 * value tells the caller what happened: 1 when an app launched, 2 when a store or web listing
 * opened, 0 when nothing opened. Candidate packages come from ServiceAppPolicy and are tried in
 * order until one starts.
 */
package com.minotor.embertv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

final class NativeServiceApps {
  private NativeServiceApps() {}
  static int open(Activity activity, String service, boolean appStore) {
    String[] packages = ServiceAppPolicy.packages(service, appStore);
    // Returns 0 without trying anything when there are no candidates or the activity is going
    // away.
    if (packages.length == 0 || activity.isFinishing() || activity.isDestroyed()) return 0;
    for (String packageName : packages) try {
      Intent launch = appStore
          ? activity.getPackageManager().getLeanbackLaunchIntentForPackage(packageName) : null;
      if (launch == null) launch = activity.getPackageManager().getLaunchIntentForPackage(packageName);
      if (launch == null) continue;
      // Drop the new-task flag the launcher intent carries.
      launch.setFlags(launch.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
      activity.startActivity(launch); return 1;
    } catch (ActivityNotFoundException unavailable) {
    } catch (SecurityException blocked) {}
    Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse(ServiceAppPolicy.storeUri(service, appStore)));
    // The store intent is pinned to the store app that appStore selects. If that app is missing or
    // blocked, the web listing opens in whatever handles it.
    try { activity.startActivity(store.setPackage(appStore ? "com.amazon.venezia" : "com.android.vending")); return 2; }
    catch (ActivityNotFoundException | SecurityException unavailable) {
      try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ServiceAppPolicy.storeWebsite(service, appStore)))); return 2; }
      catch (ActivityNotFoundException | SecurityException browserUnavailable) { return 0; }
    }
  }
}
