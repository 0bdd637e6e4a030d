/*
 * Answers a WebView geolocation request for one pending origin. request shows an in-app dialog.
 * Allow answers at once if Android location permission is already held, and otherwise asks the OS.
 * Deny, dialog cancel, a stale origin and any runtime failure answer false. Each path ends in
 * answer, which returns unless its request is still the pending one, so each Pending is answered
 * at most once. The Activity must forward onPause, resume and onRequestPermissionsResult. A
 * permission result that arrives while paused is held in resultReady and delivered on resume.
 */
package com.minotor.embertv;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;

/** Asks the user before answering Hulu's web location request. */
final class HuluLocationAccess {
    /**
     * Lets onRequestPermissionsResult tell its own results apart; other codes return false so the
     * caller can route them elsewhere.
     */
    static final int REQUEST_CODE = 4_821;

    interface Host {
        String text(String spanish, String english);

        boolean current(String originUrl);
    }

    private static final class Pending {
        final String origin;
        final GeolocationPermissions.Callback callback;
        /**
         * requestingOs is true between requestPermissions and its result. resultReady marks a
         * result that arrived but is not yet answered.
         */
        boolean requestingOs;
        boolean resultReady;

        Pending(String origin, GeolocationPermissions.Callback callback) {
            this.origin = origin;
            this.callback = callback;
        }
    }

    private final Activity activity;
    private final Host host;
    private AlertDialog dialog;
    private Pending pending;
    private boolean paused;

    HuluLocationAccess(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    private boolean current(Pending pending) {
        // A request is stale once superseded, while paused, or once the Activity is finishing or
        // destroyed; an exception from the host counts as rejection.
        if (pending == null || this.pending != pending || paused
                || activity.isFinishing() || activity.isDestroyed()) return false;
        try {
            return host.current(pending.origin);
        } catch (RuntimeException ex) {
            return false;
        }
    }

    private boolean granted() {
        return activity.checkSelfPermission(
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || activity.checkSelfPermission(
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    private void answer(Pending requested, boolean allow) {
        if (requested == null || pending != requested) return;
        // Allow becomes false unless the request is still current and coarse or fine permission is
        // held, so refusing the OS prompt yields false.
        boolean finalDecision = allow && current(requested) && granted();
        // State is cleared before dismissing and invoking the callback, so the dismiss listener or
        // a callback that starts a new request sees no stale request.
        pending = null;
        AlertDialog finishing = dialog;
        dialog = null;
        if (finishing != null) finishing.dismiss();
        try {
            // The last argument false asks WebView not to retain the decision, so each page load
            // asks again.
            requested.callback.invoke(requested.origin, finalDecision, false);
        } catch (RuntimeException ignored) {}
    }

    void request(String origin, GeolocationPermissions.Callback callback) {
        // A new request first answers any earlier one with false.
        cancel();
        if (callback == null) return;
        if (origin == null || origin.length() > 8_192) {
            // A null origin is reported as the empty string.
            try { callback.invoke(origin == null ? "" : origin, false, false); }
            catch (RuntimeException ignored) {}
            return;
        }
        Pending requested = new Pending(origin, callback);
        pending = requested;
        if (!current(requested)) {
            answer(requested, false);
            return;
        }
        try {
            AlertDialog requestDialog = new AlertDialog.Builder(activity)
                    .setTitle(host.text(
                            "Ubicación para Hulu", "Location for Hulu"))
                    .setMessage(host.text(
                            "Hulu puede necesitar tu ubicación real para verificar el acceso. Tu Visión solicitará el permiso de Android; puedes elegir ubicación aproximada o denegarlo.",
                            "Hulu may need your real location to verify access. Tu Visión will request Android permission; you can choose approximate location or deny access."))
                    .setPositiveButton(host.text("Permitir", "Allow"),
                            (unused, which) -> {
                                // State can change while the dialog is open, so the click
                                // re-checks before acting.
                                if (!current(requested)) {
                                    answer(requested, false);
                                    return;
                                }
                                if (granted()) {
                                    answer(requested, true);
                                    return;
                                }
                                // The flags are set before the OS prompt, so the pause it causes
                                // keeps this request instead of cancelling it.
                                requested.requestingOs = true;
                                requested.resultReady = false;
                                try {
                                    // Both permissions are requested so the user can choose
                                    // approximate location.
                                    activity.requestPermissions(
                                            new String[] {
                                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                                    Manifest.permission.ACCESS_FINE_LOCATION
                                            }, REQUEST_CODE);
                                } catch (RuntimeException ex) {
                                    requested.requestingOs = false;
                                    answer(requested, false);
                                }
                            })
                    .setNegativeButton(host.text("Denegar", "Deny"),
                            (unused, which) -> answer(requested, false))
                    .setOnCancelListener(unused -> answer(requested, false))
                    .create();
            dialog = requestDialog;
            requestDialog.setOnDismissListener(unused -> {
                // Clears the field only if this dialog is still the tracked one, so a newer dialog
                // is not forgotten.
                if (dialog == requestDialog) dialog = null;
            });
            requestDialog.show();
            if (requestDialog.getWindow() != null) {
                // FLAG_SECURE keeps the prompt out of screenshots and non-secure displays.
                requestDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        } catch (RuntimeException ex) {
            answer(requested, false);
        }
    }

    void cancel() {
        // With nothing pending, cancel only closes a leftover dialog.
        if (pending != null) answer(pending, false);
        else {
            AlertDialog closing = dialog;
            dialog = null;
            if (closing != null) closing.dismiss();
        }
    }

    void onPause() {
        paused = true;
        // The Android location dialog is expected to pause this Activity. Its result
        // is the decision that must remain available after resume.
        if (pending == null || !pending.requestingOs) cancel();
    }

    void resume() {
        paused = false;
        // Passes allow as true; answer then re-checks currency and permission.
        if (pending != null && pending.resultReady) answer(pending, true);
    }

    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode != REQUEST_CODE) return false;
        // Returns true even when stale, since the code is ours.
        if (pending == null || !pending.requestingOs) return true;
        pending.requestingOs = false;
        pending.resultReady = true;
        // While paused, delivery waits for resume.
        if (!paused) answer(pending, true);
        return true;
    }
}
