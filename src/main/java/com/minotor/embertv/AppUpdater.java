/*
 * Checks an HTTPS release endpoint for a newer build of this package, downloads the APK into the
 * cache, verifies it and hands it to the system installer. The public entry points and lifecycle
 * hooks run on the main thread. Network and file work runs on a single-thread executor and posts
 * results back through the main Handler. A generation counter, bumped only by stop(), is captured
 * by every async step, so results from an older session or a finishing activity are dropped. A
 * busy flag allows one check or download at a time, and offers or verified APKs that arrive while
 * prompting is not allowed wait in pending fields until onScreenChanged can show them.
 */
package com.minotor.embertv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public final class AppUpdater {
    private static final String PACKAGE = "com.minotor.embertv";
    /**
     * Lowercase hex SHA-256 that the installed and downloaded signing certificates must both hash
     * to, and that the release metadata must repeat in signerSha256.
     */
    private static final String SIGNER = "2423da09bfe8327e7dc9d945dd2c8b52c448c0d0f3ef3ade73d5642c6e762cb1";
    /**
     * 15 * 60 * 1000 = 900,000 ms between periodic checks.
     */
    private static final long CHECK_INTERVAL = 15 * 60 * 1000L;
    /**
     * 80 * 1024 * 1024 = 83,886,080 bytes, the cap on both the advertised size and the bytes
     * actually read.
     */
    private static final long MAX_BYTES = 80L * 1024 * 1024;

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Claimed by compareAndSet in check and download, and released on the main thread when a check
     * or download finishes, or by stop().
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private ExecutorService executor;
    private volatile String base = "";
    private volatile String bearer = "";
    /**
     * Captured as "expected" when each async operation starts and compared in current(); any
     * stop() makes all earlier captures stale.
     */
    private volatile int generation = 0;
    public interface PromptPolicy { boolean canPrompt(); }
    /**
     * The default policy always allows prompting, and setPromptPolicy restores it when given null.
     */
    private PromptPolicy promptPolicy = () -> true;
    public interface StatusListener { void onStatusChanged(String status, String version); }
    private StatusListener statusListener;
    /**
     * Holds one of idle, checking, current, available, downloading or error; statusVersion holds
     * the installed or offered versionName to match.
     */
    private volatile String status = "idle";
    private volatile String statusVersion = "";
    private boolean resumed;
    /**
     * Wall-clock time of the next periodic run, kept so onResume can continue the countdown
     * instead of restarting it.
     */
    private long nextCheckAt;
    private AlertDialog offer; private ProgressDialog progress;
    /**
     * An offer that could not be shown yet, kept with the session and generation it came from.
     */
    private JSONObject pendingRelease; private String pendingOrigin, pendingAuth; private int pendingGeneration;
    /**
     * A downloaded and verified APK waiting for a moment when the installer may be launched.
     */
    private File pendingApk; private JSONObject pendingApkRelease; private int pendingApkGeneration;
    private SSLSocketFactory localTrust;
    /**
     * Reschedules itself only while resumed and signed in; once that stops being true the chain
     * ends, and start or onResume posts it again.
     */
    private final Runnable periodic = new Runnable() {
        @Override public void run() {
            if (resumed && bearer.length() > 0) {
                // Set before check runs, so pausing 5 minutes after a run and then resuming gives
                // a delay of about 10 minutes.
                nextCheckAt = System.currentTimeMillis() + CHECK_INTERVAL;
                check(base, bearer, false);
                main.postDelayed(this, CHECK_INTERVAL);
            }
        }
    };

    public AppUpdater(Activity owner) { activity = owner; }

    private String tr(String text) { return TvText.tr(activity, text); }

    public String getStatus() { return status; }

    public String getVersionName() { return statusVersion; }

    /**
     * statusVersion may also hold the installed version, so it is returned only while an update is
     * available.
     */
    public String getAvailableVersion() { return status.equals("available") ? statusVersion : ""; }

    /**
     * Posts one initial callback with the current state, which is skipped if the listener was
     * replaced or the session changed before it ran.
     */
    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
        int expected = generation;
        main.post(() -> { if (current(expected) && statusListener == listener && listener != null) listener.onStatusChanged(status, statusVersion); });
    }

    /**
     * Runs inline on the main thread so the status is committed before the caller continues, and
     * posts otherwise. The listener is told only while resumed, and onResume re-reports to catch
     * up.
     */
    private void reportStatus(int expectedGeneration, String nextStatus, String version) {
        Runnable update = () -> {
            if (!current(expectedGeneration)) return;
            status = nextStatus;
            statusVersion = version == null ? "" : version;
            if (resumed && statusListener != null) statusListener.onStatusChanged(status, statusVersion);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) update.run();
        else main.post(update);
    }

    /**
     * Clears busy and commits the status on the main thread, then runs afterCommit. If the
     * generation changed, the whole post is dropped; stop() has already cleared busy in that case.
     */
    private void finishCheck(int expectedGeneration, String nextStatus, String version,
                             Runnable afterCommit) {
        main.post(() -> {
            if (!current(expectedGeneration)) return;
            busy.set(false);
            reportStatus(expectedGeneration, nextStatus, version);
            // Checked again because the listener callback in reportStatus may have called stop().
            if (current(expectedGeneration) && afterCommit != null) afterCommit.run();
        });
    }

    public void setPromptPolicy(PromptPolicy policy) { promptPolicy = policy == null ? () -> true : policy; }
    /**
     * The offer is dismissed but pendingRelease stays, so it can be shown again. Progress is
     * hidden rather than dismissed, so onResume can show it again while a download is still busy.
     */
    public void onPause() { resumed = false; main.removeCallbacks(periodic); if (offer != null) { offer.dismiss(); offer = null; } if (progress != null) progress.hide(); }
    /**
     * Waits at least 500 ms, so an overdue check runs soon after resuming without running inside
     * the resume itself.
     */
    public void onResume() { resumed = true; reportStatus(generation, status, statusVersion); if (bearer.length() > 0) { main.removeCallbacks(periodic); main.postDelayed(periodic, Math.max(500L, nextCheckAt - System.currentTimeMillis())); } if (progress != null && busy.get()) progress.show(); onScreenChanged(); }

    /**
     * A parked APK takes priority over a parked offer. It is taken out of the pending fields
     * before it is tried, so a failure does not retry it on every screen change.
     */
    public void onScreenChanged() {
        if (!resumed || !promptPolicy.canPrompt()) return;
        if (pendingApk != null && current(pendingApkGeneration)) {
            File apk = pendingApk; JSONObject release = pendingApkRelease; pendingApk = null; pendingApkRelease = null;
            try {
                PackageInfo installed = activity.getPackageManager().getPackageInfo(PACKAGE, 0);
                int targetCode = release.getInt("versionCode");
                // The installed app may already be at or above the target, for example after an
                // install finished, so the status becomes current instead of launching again.
                if (targetCode <= installed.versionCode) { reportStatus(generation, "current", installed.versionName); return; }
                // Verified again because the file sat in the cache between download and install.
                verifyApk(apk, release);
                launchInstaller(apk);
            } catch (Exception ignored) {
                reportStatus(generation, "error", statusVersion);
                toast(tr("La actualización guardada ya no está disponible. Vuelve a buscarla desde Inicio."));
            }
            return;
        }
        if (pendingRelease != null && current(pendingGeneration) && promptPolicy.canPrompt()) showOffer(pendingOrigin, pendingAuth, pendingRelease, pendingGeneration);
    }

    /**
     * An empty token ends the session. A new origin or token stops the old session first, which
     * bumps the generation. The first check is due 5 s later and is posted only while resumed;
     * otherwise onResume schedules it from nextCheckAt.
     */
    public void start(String origin, String authToken) { if (authToken == null || authToken.isEmpty()) { stop(); return; } if (!origin.equals(base) || !authToken.equals(bearer)) { stop(); base = origin; bearer = authToken; } nextCheckAt = System.currentTimeMillis() + 5000; main.removeCallbacks(periodic); if (resumed) main.postDelayed(periodic, 5000); }
    public void stop() {
        // Bumping the generation invalidates every queued post and running worker. shutdownNow
        // interrupts the worker, which the download loop checks on each chunk.
        generation++; base = ""; bearer = ""; busy.set(false); main.removeCallbacks(periodic);
        if (executor != null) { executor.shutdownNow(); executor = null; }
        if (offer != null) { offer.dismiss(); offer = null; }
        if (progress != null) { progress.dismiss(); progress = null; }
        pendingRelease = null; pendingApk = null; pendingApkRelease = null;
        // Uses the new generation so this report is not itself rejected as stale.
        reportStatus(generation, "idle", "");
    }

    private boolean current(int expected) { return expected == generation && !activity.isFinishing() && !activity.isDestroyed(); }
    private void toast(final String message) { if (resumed) Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }

    /**
     * A new executor is created after stop() shut the old one down. Having one thread means a
     * check and a download never run at the same time.
     */
    private ExecutorService worker() {
        if (executor == null || executor.isShutdown()) executor = Executors.newSingleThreadExecutor();
        return executor;
    }

    /**
     * manual turns on the toasts and ignores any deferral of the offered release.
     */
    public void check(final String origin, final String authToken, final boolean manual) {
        if (authToken == null || authToken.isEmpty() || activity.isFinishing()) return;
        if (!origin.equals(base) || !authToken.equals(bearer)) { stop(); base = origin; bearer = authToken; }
        // A second request while a check or download holds busy is refused, with a toast only for
        // manual requests.
        if (!busy.compareAndSet(false, true)) { if (manual) toast(tr("Ya se está comprobando o descargando una actualización.")); return; }
        if (manual) toast(tr("Buscando actualizaciones…"));
        final int expected = generation;
        reportStatus(expected, "checking", statusVersion);
        worker().execute(() -> {
            try {
                // A missing release, or one not newer than the installed versionCode, counts as
                // current. Invalid metadata throws and ends in the error branch.
                JSONObject response = metadata(origin, authToken), release = response.optJSONObject("release");
                PackageInfo installed = activity.getPackageManager().getPackageInfo(PACKAGE, 0);
                if (release != null) validateRelease(release);
                if (release == null || release.getInt("versionCode") <= installed.versionCode) {
                    finishCheck(expected, "current", installed.versionName, () -> {
                        pendingRelease = null; pendingApk = null; pendingApkRelease = null;
                        if (offer != null) { offer.dismiss(); offer = null; }
                        if (manual) toast(tr("Tu Visión está actualizada."));
                    });
                    return;
                }
                final String digest = release.getString("sha256");
                // The deferral is keyed by digest and set by the "later" button to now plus 6 h,
                // so a different release is offered at once.
                long deferredUntil = activity.getSharedPreferences("tuvision-updates", Activity.MODE_PRIVATE)
                        .getLong("defer-" + digest, 0);
                // A release deferred at 10:00 is deferred until 16:00; periodic checks before then
                // still report it as available but do not prompt.
                final boolean shouldOffer = manual || System.currentTimeMillis() >= deferredUntil;
                finishCheck(expected, "available", release.getString("versionName"), () -> {
                    if (!shouldOffer) return;
                    // If prompting is not possible now, the offer is parked for onScreenChanged.
                    if (resumed && promptPolicy.canPrompt()) showOffer(origin, authToken, release, expected);
                    else { pendingRelease = release; pendingOrigin = origin; pendingAuth = authToken; pendingGeneration = expected; }
                });
            } catch (Exception ignored) {
                finishCheck(expected, "error", statusVersion, () -> {
                    if (manual) toast(tr("No se pudo comprobar la actualización. Verifica la conexión e inicia sesión de nuevo si hace falta."));
                });
            }
        });
    }

    /**
     * Requires this package and signer, a 64-character lowercase hex digest, a size from 1024
     * bytes to MAX_BYTES, versionCode of at least 1, and minSdk no higher than the device.
     * downloadPath must be exactly /api/releases/<digest>.apk, which ties the URL to the hash.
     */
    private void validateRelease(JSONObject release) throws Exception {
        String digest = release.getString("sha256"); long size = release.getLong("size");
        if (!PACKAGE.equals(release.getString("packageName")) || !SIGNER.equals(release.getString("signerSha256"))
                || !digest.matches("[a-f0-9]{64}") || size < 1024 || size > MAX_BYTES
                || release.getInt("versionCode") < 1
                || release.getInt("minSdk") > Build.VERSION.SDK_INT
                || !release.getString("downloadPath").equals("/api/releases/" + digest + ".apk"))
            throw new Exception("Invalid release");
    }

    /**
     * Does nothing if a dialog for the same digest is already showing; otherwise the old dialog is
     * replaced. The pending fields are set before the resumed check, so an offer made while paused
     * is kept for later.
     */
    private void showOffer(String origin, String authToken, JSONObject release, int expected) {
        if (offer != null && offer.isShowing()) {
            if (pendingRelease != null && pendingRelease.optString("sha256").equals(release.optString("sha256"))) return;
            offer.dismiss(); offer = null;
        }
        pendingRelease = release; pendingOrigin = origin; pendingAuth = authToken; pendingGeneration = expected;
        if (!resumed || !current(expected)) return;
        // Release notes are cut to 1000 characters before display.
        String notes = release.optString("notes", ""); if (notes.length() > 1000) notes = notes.substring(0, 1000);
        // The positive button clears the parked offer and starts the download. The negative button
        // clears it and defers this digest for 6 * 60 * 60 * 1000 = 21,600,000 ms.
        offer = new AlertDialog.Builder(activity).setTitle(tr("Actualizar Tu Visión · ") + release.optString("versionName"))
                .setMessage((notes.isEmpty() ? tr("Hay una nueva versión disponible.") : notes) + tr("\n\nSe descargará la aplicación y Fire TV te pedirá confirmar la instalación."))
                .setPositiveButton(tr("Descargar e instalar"), (dialog, which) -> { pendingRelease = null; download(origin, authToken, release, expected); })
                .setNegativeButton(tr("Más tarde"), (dialog, which) -> { pendingRelease = null; activity.getSharedPreferences("tuvision-updates", Activity.MODE_PRIVATE).edit().putLong("defer-" + release.optString("sha256"), System.currentTimeMillis() + 6 * 60 * 60 * 1000L).apply(); }).create();
        // Backing out clears the offer without any deferral, so the next periodic check offers it
        // again.
        offer.setOnCancelListener(backDialog -> pendingRelease = null);
        // Clears the field only if it still points at this dialog, since a replacement may already
        // be stored there.
        offer.setOnDismissListener(dialog -> { if (offer == dialog) offer = null; });
        // FLAG_SECURE keeps the dialog out of screenshots and non-secure displays.
        offer.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        offer.show();
        TvControls.dialog(activity, offer);
    }

    /**
     * Runs on the main thread and checks the installed version again before taking busy, since an
     * update may have been installed after the offer appeared.
     */
    private void download(final String origin, final String authToken, final JSONObject release, final int expected) {
        if (!resumed || !current(expected)) return;
        try {
            PackageInfo installed = activity.getPackageManager().getPackageInfo(PACKAGE, 0);
            if (release.getInt("versionCode") <= installed.versionCode) {
                reportStatus(expected, "current", installed.versionName);
                toast(tr("Tu Visión está actualizada.")); return;
            }
        } catch (Exception ignored) { reportStatus(expected, "error", statusVersion); return; }
        if (!busy.compareAndSet(false, true)) return;
        reportStatus(expected, "downloading", release.optString("versionName"));
        // Set when the progress dialog is cancelled; the worker polls it.
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        progress = new ProgressDialog(activity); progress.setTitle(tr("Actualizando Tu Visión")); progress.setMessage(tr("Descargando y verificando la aplicación…"));
        progress.setIndeterminate(true); progress.setCancelable(true); progress.setOnCancelListener(dialog -> cancelled.set(true));
        progress.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        progress.show();
        worker().execute(() -> {
            File part = null, ready = null;
            try {
                validateRelease(release); String digest = release.getString("sha256"); long expectedSize = release.getLong("size");
                File updateDir = new File(activity.getCacheDir(), "updates");
                if (!updateDir.isDirectory() && !updateDir.mkdirs()) throw new Exception("Cache unavailable");
                // The partial file name includes the generation, so an older session never shares
                // a partial file with a newer one. The ready file is named by digest alone, so a
                // repeat download replaces it.
                part = new File(updateDir, digest + "-" + expected + ".part"); ready = new File(updateDir, digest + ".apk");
                HttpsURLConnection http = connection(origin, release.getString("downloadPath"), authToken);
                try {
                    // Requires an exact 200 and a Content-Length equal to the advertised size.
                    // With redirects disabled, a 3xx fails here, and an unknown length (-1) fails
                    // too.
                    if (http.getResponseCode() != 200 || http.getContentLengthLong() != expectedSize)
                        throw new Exception("Download unavailable");
                    MessageDigest hash = MessageDigest.getInstance("SHA-256");
                    try (InputStream in = http.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[32 * 1024]; int read; long total = 0;
                        while ((read = in.read(buffer)) != -1) {
                            // Each chunk stops the download on a session change, a user cancel, or
                            // the interrupt from shutdownNow.
                            if (!current(expected) || cancelled.get() || Thread.currentThread().isInterrupted())
                                throw new Exception("Cancelled");
                            total += read;
                            // With an expected size of 1,000,000, the chunk that would push the
                            // total past it aborts before anything is written.
                            if (total > expectedSize || total > MAX_BYTES) throw new Exception("APK too large");
                            hash.update(buffer, 0, read); out.write(buffer, 0, read);
                        }
                        // Forces the bytes to storage before the digest is compared and the file
                        // is renamed.
                        out.getFD().sync();
                        if (total != expectedSize || !hex(hash.digest()).equals(digest)) throw new Exception("Digest mismatch");
                    }
                } finally { http.disconnect(); }
                // Verified while still a partial file, so the ready name only ever holds an APK
                // that passed every check.
                verifyApk(part, release);
                if (!current(expected) || cancelled.get()) throw new Exception("Cancelled");
                if (ready.exists() && !ready.delete()) throw new Exception("Cache unavailable");
                if (!part.renameTo(ready)) throw new Exception("Cache unavailable");
                final File approved = ready;
                // If cancel arrived after the rename, the status goes back to available and the
                // APK is not parked.
                main.post(() -> { if (current(expected)) {
                    busy.set(false); dismissProgress();
                    if (cancelled.get()) { reportStatus(expected, "available", release.optString("versionName")); return; }
                    pendingApk = approved; pendingApkRelease = release; pendingApkGeneration = expected;
                    reportStatus(expected, "available", release.optString("versionName"));
                    // Launches the installer now, or later when prompting is allowed.
                    onScreenChanged();
                }});
            } catch (Exception ignored) {
                // Only the partial file is removed; an earlier ready file is left in place.
                if (part != null) part.delete();
                main.post(() -> {
                    if (current(expected)) {
                        busy.set(false);
                        dismissProgress();
                        // A cancel leaves the release available, while any other failure reports
                        // an error.
                        reportStatus(expected, cancelled.get() ? "available" : "error", release.optString("versionName"));
                        if (!cancelled.get()) toast(tr("No se pudo descargar una actualización válida. Vuelve a intentarlo desde Inicio."));
                    }
                });
            }
        });
    }

    private void dismissProgress() { if (progress != null) { progress.dismiss(); progress = null; } }

    /**
     * The archive must match the package, versionCode and versionName exactly and be newer than
     * the installed app. Both the archive and the installed app must have exactly one signing
     * certificate whose hash equals SIGNER.
     */
    private void verifyApk(File apk, JSONObject release) throws Exception {
        PackageManager packages = activity.getPackageManager();
        PackageInfo installed = packages.getPackageInfo(PACKAGE, PackageManager.GET_SIGNATURES);
        PackageInfo candidate = packages.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (candidate == null || !PACKAGE.equals(candidate.packageName)
                || candidate.versionCode != release.getInt("versionCode")
                || candidate.versionCode <= installed.versionCode
                || !release.getString("versionName").equals(candidate.versionName)
                || !trusted(candidate.signatures) || !trusted(installed.signatures))
            throw new Exception("APK identity mismatch");
    }

    /**
     * Rejects null, empty and multi-signer arrays, then compares the lowercase hex SHA-256 of the
     * one certificate.
     */
    private boolean trusted(Signature[] signatures) throws Exception {
        return signatures != null && signatures.length == 1
                && SIGNER.equals(hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())));
    }

    private String hex(byte[] bytes) {
        // "& 0xff" stops sign extension, so byte -1 becomes "ff" and not "ffffffff". Locale.ROOT
        // keeps the digits ASCII.
        StringBuilder out = new StringBuilder(); for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    @SuppressWarnings("deprecation")
    private void launchInstaller(File apk) {
        if (!resumed || activity.isFinishing() || activity.isDestroyed()) return;
        try {
            // From API 26 the app needs its own install permission. Without it, a settings dialog
            // is shown instead, and the APK is not parked again, so the user must check again
            // afterwards.
            if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(tr("Permitir actualizaciones"))
                        .setMessage(tr("En los ajustes de Fire TV, permite instalar aplicaciones desde Tu Visión. Luego vuelve a Inicio → Buscar actualización."))
                        .setPositiveButton(tr("Abrir ajustes"), (prompt, which) -> {
                            // Opens the per-app unknown-sources screen for this package; if that
                            // fails, a toast describes the manual settings path.
                            try { activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + PACKAGE))); }
                            catch (Exception ignored) { toast(tr("Abre Ajustes → Mi Fire TV → Opciones de desarrollador → Instalar apps desconocidas.")); }
                        })
                        .setNegativeButton(tr("Más tarde"), null).create();
                dialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
                dialog.show();
                TvControls.dialog(activity, dialog);
                return;
            }
            // The installer gets a content URI under the authority PACKAGE + ".updates" that names
            // the cached file, not a file path. Read access is granted through both the flag and
            // the ClipData.
            Uri source = Uri.parse("content://" + PACKAGE + ".updates/release/" + apk.getName());
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE).setDataAndType(source, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setClipData(ClipData.newRawUri("Tu Visión", source));
            // Asks the installer to return a result to this activity under the given request code.
            install.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            activity.startActivityForResult(install, 0x1006);
        } catch (Exception ignored) {
            reportStatus(generation, "error", statusVersion);
            toast(tr("No se pudo abrir el instalador. Comprueba que Fire TV permite instalar Tu Visión desde fuentes desconocidas."));
        }
    }

    /**
     * Reads the latest-release JSON, capped at 32 * 1024 = 32,768 bytes. With 30,000 bytes read, a
     * further 4,096 gives 34,096 and aborts.
     */
    private JSONObject metadata(String origin, String authToken) throws Exception {
        HttpsURLConnection http = connection(origin, "/api/releases/latest", authToken);
        try {
            if (http.getResponseCode() != 200) throw new Exception("Release unavailable");
            try (InputStream in = http.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int total = 0, read;
                while ((read = in.read(buffer)) != -1) { if (total + read > 32 * 1024) throw new Exception("Metadata too large"); total += read; out.write(buffer, 0, read); }
                return new JSONObject(out.toString("UTF-8"));
            }
        } finally { http.disconnect(); }
    }

    private HttpsURLConnection connection(String origin, String path, String authToken) throws Exception {
        // The origin must be a bare https scheme, host and optional port, with no user info, query
        // or fragment, and an empty or "/" path.
        URL root = new URL(origin);
        if (!"https".equals(root.getProtocol()) || root.getUserInfo() != null
                || root.getQuery() != null || root.getRef() != null
                || (!root.getPath().isEmpty() && !root.getPath().equals("/"))) throw new Exception("Invalid origin");
        // Both request paths start with "/", so they resolve against the host root.
        URL url = new URL(root, path);
        HttpsURLConnection http = (HttpsURLConnection) url.openConnection();
        String host = url.getHost().toLowerCase(Locale.ROOT);
        // Local servers present the bundled certificate instead of a publicly trusted one.
        if (host.equals("192.168.1.20") || host.equals("127.0.0.1") || host.equals("localhost")) http.setSSLSocketFactory(localTrust());
        // With redirects off, a 3xx comes back as the response code and fails the 200 checks, so
        // the bearer header goes only to the validated origin.
        http.setInstanceFollowRedirects(false); http.setConnectTimeout(10000); http.setReadTimeout(20000);
        // Identity encoding keeps the bytes read equal to Content-Length and to the bytes that
        // were hashed.
        http.setRequestProperty("Authorization", "Bearer " + authToken); http.setRequestProperty("Accept-Encoding", "identity"); http.setUseCaches(false);
        return http;
    }

    /**
     * Built once and cached under the lock. Its trust store holds only the bundled certificate, so
     * the listed local hosts must present a chain anchored to it.
     */
    private synchronized SSLSocketFactory localTrust() throws Exception {
        if (localTrust != null) return localTrust;
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType()); store.load(null, null);
        try (InputStream in = activity.getAssets().open("server-cert.pem")) {
            store.setCertificateEntry("tuvision", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory managers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        managers.init(store); SSLContext context = SSLContext.getInstance("TLS"); context.init(null, managers.getTrustManagers(), null);
        localTrust = context.getSocketFactory(); return localTrust;
    }
}
