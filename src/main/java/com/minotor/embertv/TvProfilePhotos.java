/*
 * Loads, validates, caches and paints profile photos: the active account's own photo and photos of
 * peers. Own photos come from a disk cache under the app cache directory or from the server
 * through TvPhotoHttp, pass through decode, are kept in a small in-memory map and are painted into
 * every ImageView bound to the same binding. Per-binding version numbers and guard lambdas are
 * re-checked when results arrive, so work that finishes after the active slot, token or binding
 * changed is dropped. Background results come back through the main-thread Handler before they
 * touch the in-memory maps and views. Peer photos use a separate bounded LRU that is cleared
 * whenever the active binding changes.
 */
package com.minotor.embertv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class TvProfilePhotos {
    /**
     * Callback for removeActive, given whether the server confirmed the removal.
     */
    interface Done { void finished(boolean success); }
    private static TvProfilePhotos instance;
    private final Context context;
    private final TvProfiles profiles;
    private final TvPhotoHttp http;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Peer downloads get their own pool so they never queue behind own-photo loads and syncs.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    private final ExecutorService supportIo = Executors.newFixedThreadPool(2);
    /**
     * Weak keys let views that are no longer referenced drop out, and each view remembers the
     * slot, binding and fallback it was last bound with.
     */
    private final Map<ImageView, OwnView> views = new WeakHashMap<>();
    /**
     * Insertion-ordered, so trimOwn evicts the binding put first; putting an existing key again
     * does not move it.
     */
    private final LinkedHashMap<String, Bitmap> own = new LinkedHashMap<>();
    /**
     * Access-ordered LRU of at most 24 peer bitmaps: adding a 25th evicts the one least recently
     * read or written.
     */
    private final LinkedHashMap<String, Bitmap> support = new LinkedHashMap<String, Bitmap>(24, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) { return size() > 24; }
    };
    /**
     * Bindings with a server sync in flight; a second syncActive for the same binding returns at
     * once.
     */
    private final Set<String> syncing = new HashSet<>();
    /**
     * Bindings with a disk load in flight, so repeated binds start only one read.
     */
    private final Set<String> loading = new HashSet<>();
    /**
     * Time of the last sync attempt per binding, capped at ten entries by dropping the first
     * inserted.
     */
    private final Map<String, Long> checked = new LinkedHashMap<>();
    /**
     * Latest version per binding; a missing or evicted binding reads as 0, which no advanced value
     * ever equals because ownSequence starts counting at 1.
     */
    private final Map<String, Integer> ownVersions = new LinkedHashMap<>();
    /**
     * Views waiting for an in-flight peer download, keyed like the support cache.
     */
    private final Map<String, List<SupportView>> pendingSupport = new LinkedHashMap<>();
    private String supportScope = "";
    /**
     * Shared counter, so a version number is never reused even across bindings.
     */
    private int ownSequence;
    /**
     * Volatile because background guard lambdas read it while the main thread increments it.
     */
    private volatile int supportGeneration;

    private static final class OwnView {
        final String slot; final String binding; final String fallback;
        OwnView(String slot, String binding, String fallback) { this.slot = slot; this.binding = binding; this.fallback = fallback; }
    }

    /**
     * Holds the view weakly so a pending download does not keep it alive, plus the guard captured
     * when it was bound.
     */
    private static final class SupportView {
        final java.lang.ref.WeakReference<ImageView> image; final TvPhotoHttp.Guard guard;
        SupportView(ImageView image, TvPhotoHttp.Guard guard) { this.image = new java.lang.ref.WeakReference<>(image); this.guard = guard; }
    }

    TvProfilePhotos(Context context, TvPhotoHttp http) {
        this.context = context;
        profiles = TvProfiles.get(context);
        this.http = http;
    }

    /**
     * Wraps the application context so the singleton never holds a shorter-lived Context.
     */
    static synchronized TvProfilePhotos get(Context context) {
        if (instance == null) instance = new TvProfilePhotos(context.getApplicationContext());
        return instance;
    }

    private TvProfilePhotos(Context context) { this(context, new TvPhotoHttp(context)); }

    /**
     * An empty binding unregisters the view without repainting it. Otherwise the view is
     * registered first, so even when a load is already running it will be painted by paintOwn when
     * that load finishes.
     */
    void bindAccount(ImageView view, String slot, String fallback) {
        String binding = profiles.photoBinding(slot);
        if (binding.isEmpty()) { views.remove(view); return; }
        views.put(view, new OwnView(slot, binding, fallback));
        Bitmap cached = own.get(binding);
        if (cached != null) { TvAppearance.photo(view, cached); return; }
        if (!loading.add(binding)) return;
        // Snapshot; a later sync or removal advances the version and makes this disk result stale.
        int version = ownVersion(binding);
        io.execute(() -> {
            Bitmap result = null;
            // A missing, oversized or undecodable file leaves the result null, and the view keeps
            // what it shows.
            try { File file = cached(binding); if (file != null) result = decode(read(file)); } catch (Exception ignored) {}
            Bitmap finalResult = result;
            main.post(() -> {
                loading.remove(binding);
                // Drop the result if a sync or removal ran meanwhile or the slot now maps to
                // another binding.
                if (version != ownVersion(binding) || !binding.equals(profiles.photoBinding(slot))) return;
                if (finalResult != null) {
                    own.put(binding, finalResult); trimOwn();
                    paintOwn(binding, finalResult);
                }
            });
        });
    }

    boolean hasOwn(String slot) {
        String binding = profiles.photoBinding(slot);
        // A disk hit counts even though the file has not been decoded yet.
        return !binding.isEmpty() && (own.containsKey(binding) || cached(binding) != null);
    }

    /**
     * Checks the server's photo id for the active slot and refreshes the disk file, memory cache
     * and bound views when needed.
     */
    void syncActive(String slot, String baseUrl, String token, boolean force, TvPhotoHttp.Guard guard) {
        String binding = profiles.photoBinding(slot);
        if (binding.isEmpty() || !active(slot, token, binding) || !guard.current()) return;
        long now = System.currentTimeMillis();
        Long last = checked.get(binding);
        // Unless forced, ask the server at most once a minute per binding
        if (syncing.contains(binding) || !force && last != null && now - last < 60_000) return;
        // Recorded before the request, so failed attempts also count toward the one-minute limit.
        checked.put(binding, now);
        while (checked.size() > 10) checked.remove(checked.keySet().iterator().next());
        syncing.add(binding);
        // Every later step re-checks this guard, so a removal or a change of account abandons the
        // sync.
        int version = ownVersion(binding);
        TvPhotoHttp.Guard exactSlot = () -> guard.current() && version == ownVersion(binding)
            && active(slot, token, binding);
        io.execute(() -> {
            Bitmap bitmap = null;
            boolean success = false;
            boolean changed = false;
            try {
                JSONObject meta = new JSONObject(new String(http.request(baseUrl, "/api/profile/photo", "GET", token, exactSlot), "UTF-8"));
                JSONObject photo = meta.optJSONObject("photo");
                String photoId = photoId(photo);
                // A present "photo" key that is not an object means the server has no photo: files
                // are deleted and the null bitmap later paints the fallback.
                if (photo == null && meta.has("photo")) {
                    success = exactSlot.current(); changed = true;
                    if (success) clearFiles(binding);
                } else if (!photoId.isEmpty()) {
                    File cached = cached(binding);
                    if (cached != null && cached.getName().equals(binding + "-" + photoId + ".jpg")) {
                        // A cached file that fails to decode is deleted, and the code falls
                        // through to a fresh download.
                        try { bitmap = decode(read(cached)); success = true; } catch (Exception ignored) { cached.delete(); }
                    }
                    if (!success) {
                        byte[] body = http.request(baseUrl, "/api/profile/photos/" + photoId, "GET", token, exactSlot);
                        // Decoding before storing means an invalid body throws here and is never
                        // written to disk.
                        bitmap = decode(body);
                        if (exactSlot.current()) { store(slot, binding, photoId, body, exactSlot); changed = true; success = true; }
                    }
                }
            } catch (Exception ignored) {}
            boolean finalSuccess = success; boolean finalChanged = changed; Bitmap finalBitmap = bitmap;
            main.post(() -> {
                syncing.remove(binding);
                if (!exactSlot.current() || !finalSuccess) return;
                // Advancing the version invalidates any disk load still running from bindAccount,
                // so it cannot overwrite this newer result.
                advanceOwn(binding);
                if (finalBitmap == null) own.remove(binding);
                else { own.put(binding, finalBitmap); trimOwn(); }
                if (finalChanged || finalBitmap != null) paintOwn(binding, finalBitmap);
            });
        });
    }

    /**
     * Deletes the active slot's photo on the server; done receives true only when the response
     * holds an explicit null photo and the slot is still current.
     */
    void removeActive(String slot, TvPhotoHttp.Guard guard, Done done) {
        JSONObject active = profiles.active();
        String binding = profiles.photoBinding(slot);
        String token = active.optString("token");
        String baseUrl = active.optString("server");
        // Advancing first makes every in-flight sync or load for this binding stale before the
        // request starts.
        int version = advanceOwn(binding);
        TvPhotoHttp.Guard exactSlot = () -> guard.current() && version == ownVersion(binding)
            && active(slot, token, binding);
        // This failure path calls done synchronously on the caller's thread.
        if (binding.isEmpty() || !exactSlot.current()) { done.finished(false); return; }
        io.execute(() -> {
            boolean removed = false;
            try {
                JSONObject response = new JSONObject(new String(http.request(baseUrl, "/api/profile/photo", "DELETE", token, exactSlot), "UTF-8"));
                if (response.has("photo") && response.isNull("photo") && exactSlot.current()) {
                    clearFiles(binding); removed = true;
                }
            } catch (Exception ignored) {}
            boolean result = removed;
            main.post(() -> {
                if (!exactSlot.current()) { done.finished(false); return; }
                if (result) {
                    // Forgetting the check time lets the next syncActive go to the server without
                    // waiting out the minute.
                    own.remove(binding); paintOwn(binding, null); checked.remove(binding);
                }
                done.finished(result);
            });
        });
    }

    /**
     * Paints a peer's photo, sharing one download among all views that ask for the same photo
     * while it is in flight.
     */
    void bindSupport(ImageView view, JSONObject peer, TvPhotoHttp.Guard guard) {
        String photoId = photoId(peer == null ? null : peer.optJSONObject("photo"));
        if (photoId.isEmpty() || !guard.current()) return;
        JSONObject active = profiles.active();
        String slot = active.optString("id"); String token = active.optString("token");
        String baseUrl = active.optString("server"); String binding = profiles.photoBinding(slot);
        if (binding.isEmpty()) return;
        // Peer photos are scoped to the active binding; switching drops them and bumps the
        // generation.
        if (!supportScope.equals(binding)) {
            clearSupport(); supportScope = binding;
        }
        int generation = supportGeneration;
        String key = binding + ":" + photoId;
        TvPhotoHttp.Guard exact = () -> guard.current() && generation == supportGeneration && active(slot, token, binding);
        Bitmap cached = support.get(key);
        if (cached != null) { if (exact.current()) TvAppearance.photo(view, cached); return; }
        List<SupportView> pending = pendingSupport.get(key);
        // Joins the in-flight download; beyond 220 waiters the view is simply not painted.
        if (pending != null) { if (pending.size() < 220) pending.add(new SupportView(view, exact)); return; }
        // At most 24 distinct downloads wait at once; further photos are skipped, not queued.
        if (pendingSupport.size() >= 24) return;
        List<SupportView> views = new ArrayList<>();
        views.add(new SupportView(view, exact));
        pendingSupport.put(key, views);
        supportIo.execute(() -> {
            Bitmap bitmap = null;
            try {
                byte[] body = http.request(baseUrl, "/api/profile/photos/" + photoId, "GET", token,
                        () -> generation == supportGeneration && active(slot, token, binding));
                bitmap = decode(body);
            } catch (Exception ignored) {}
            Bitmap finalBitmap = bitmap;
            main.post(() -> {
                // After clearSupport a new request may have registered the same key, so a stale
                // result must not remove its waiters.
                if (generation != supportGeneration) return;
                List<SupportView> waiting = pendingSupport.remove(key);
                // On failure the waiters are still removed, so the next bind retries the download.
                if (waiting == null || finalBitmap == null || !active(slot, token, binding)) return;
                boolean painted = false;
                for (SupportView item : waiting) {
                    ImageView image = item.image.get();
                    if (image != null && item.guard.current()) { TvAppearance.photo(image, finalBitmap); painted = true; }
                }
                // Cached only when some view accepted it, so a bitmap nobody shows is not kept.
                if (painted) support.put(key, finalBitmap);
            });
        });
    }

    /**
     * Incrementing the generation makes every guard built before this call fail.
     */
    void clearSupport() { supportGeneration++; support.clear(); pendingSupport.clear(); supportScope = ""; }
    private boolean active(String slot, String token, String binding) {
        JSONObject active = profiles.active();
        return !binding.isEmpty() && slot.equals(active.optString("id"))
                && token.equals(active.optString("token"))
                && binding.equals(profiles.photoBinding(slot));
    }

    /**
     * Iterates over a copy, since the weak map can change while views are painted; views rebound
     * to another slot or binding are skipped.
     */
    private void paintOwn(String binding, Bitmap bitmap) {
        for (Map.Entry<ImageView, OwnView> entry : new ArrayList<>(views.entrySet())) {
            ImageView view = entry.getKey(); OwnView own = entry.getValue();
            if (view == null || !binding.equals(own.binding) || !binding.equals(profiles.photoBinding(own.slot))) continue;
            if (bitmap == null) TvAppearance.fallback(view, own.fallback);
            else TvAppearance.photo(view, bitmap);
        }
    }

    private void trimOwn() { while (own.size() > 10) own.remove(own.keySet().iterator().next()); }
    /**
     * Synchronized because guard lambdas call it from io threads.
     */
    private synchronized int ownVersion(String binding) {
        Integer value = ownVersions.get(binding);
        return value == null ? 0 : value;
    }
    /**
     * Example: with ownSequence at 5, the binding gets version 6; only the 20 most recently
     * inserted bindings keep an entry.
     */
    private synchronized int advanceOwn(String binding) {
        int value = ++ownSequence;
        ownVersions.put(binding, value);
        while (ownVersions.size() > 20) ownVersions.remove(ownVersions.keySet().iterator().next());
        return value;
    }
    /**
     * Returns the id only for 32 lowercase hex digits and a square size from 64 to 512; e.g.
     * 128×128 passes, while 600×600 or 128×96 give "".
     */
    static String photoId(JSONObject photo) {
        if (photo == null) return "";
        String id = photo.optString("id");
        int width = photo.optInt("width");
        int height = photo.optInt("height");
        return id.matches("[a-f0-9]{32}") && width >= 64 && width <= 512 && width == height ? id : "";
    }

    static Bitmap decode(byte[] body) throws Exception {
        // Accept only a complete JPEG (SOI ... EOI markers) of at most 200 KiB
        if (body == null || body.length < 4 || body.length > TvPhotoHttp.MAX_JPEG
                || (body[0] & 0xff) != 0xff || (body[1] & 0xff) != 0xd8
                || (body[body.length - 2] & 0xff) != 0xff || (body[body.length - 1] & 0xff) != 0xd9) {
            throw new Exception("Invalid JPEG");
        }
        // A bounds-only pass reads the header without allocating pixels, so size is checked before
        // the full decode.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(body, 0, body.length, bounds);
        if (!"image/jpeg".equals(bounds.outMimeType) || bounds.outWidth < 64 || bounds.outWidth > 512 || bounds.outHeight != bounds.outWidth) {
            throw new Exception("Invalid photo size");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Widths 257–512 are quartered, 129–256 halved, smaller kept, so a 512 photo decodes to
        // 128 and a 200 photo to 100.
        options.inSampleSize = bounds.outWidth > 256 ? 4 : bounds.outWidth > 128 ? 2 : 1;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap result = BitmapFactory.decodeByteArray(body, 0, body.length, options);
        if (result == null || result.getWidth() > 256 || result.getHeight() > 256) throw new Exception("Invalid photo");
        return result;
    }

    private File directory() {
        File root = new File(context.getCacheDir(), "account-photos");
        // Called on every access, so the directory is recreated if the cache was cleared.
        root.mkdirs();
        return root;
    }

    /**
     * Returns the most recently modified photo file for the binding within the size limit, or
     * null.
     */
    private File cached(String binding) {
        File[] files = directory().listFiles();
        if (files == null) return null;
        File best = null;
        for (File file : files) {
            String name = file.getName();
            if (name.matches(binding + "-[a-f0-9]{32}\\.jpg") && file.length() <= TvPhotoHttp.MAX_JPEG
                    && (best == null || file.lastModified() > best.lastModified())) best = file;
        }
        return best;
    }

    private byte[] read(File file) throws Exception {
        try (FileInputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int count;
            while ((count = input.read(buffer)) != -1) {
                // Throws as soon as the file would exceed the JPEG limit, without reading the
                // rest.
                if (output.size() + count > TvPhotoHttp.MAX_JPEG) throw new Exception();
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * Synchronized with clearFiles, so file writes and deletions from io threads never interleave.
     */
    private synchronized void store(String slot, String binding, String photoId, byte[] body, TvPhotoHttp.Guard guard) throws Exception {
        if (!guard.current() || !binding.equals(profiles.photoBinding(slot))) return;
        File target = new File(directory(), binding + "-" + photoId + ".jpg");
        File temporary = new File(directory(), binding + ".tmp");
        try {
            // Write to a temporary file first, then swap it in only if the slot is still current
            try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(body); }
            if (!guard.current() || !binding.equals(profiles.photoBinding(slot))) return;
            // Clearing first leaves only the new file for this binding after the rename.
            clearFiles(binding);
            if (!temporary.renameTo(target)) throw new Exception();
            prune();
        } finally { temporary.delete(); }
    }

    private synchronized void clearFiles(String binding) {
        File[] files = directory().listFiles();
        if (files == null) return;
        for (File file : files) if (file.getName().matches(binding + "-[a-f0-9]{32}\\.jpg")) file.delete();
    }

    /**
     * Keeps only files named by a current account's binding, and of those only the ten newest; any
     * other file, including a leftover .tmp, is deleted.
     */
    private void prune() {
        Set<String> allowed = new HashSet<>();
        JSONArray accounts = profiles.list();
        for (int index = 0; index < accounts.length(); index++) {
            JSONObject account = accounts.optJSONObject(index);
            if (account != null) allowed.add(profiles.photoBinding(account.optString("id")));
        }
        File[] files = directory().listFiles();
        if (files == null) return;
        // Newest first, so with twelve valid files the two oldest are the ones deleted.
        Arrays.sort(files, (left, right) -> Long.compare(right.lastModified(), left.lastModified()));
        int owns = 0;
        for (File file : files) {
            String name = file.getName();
            if (!name.matches("[a-f0-9]{64}-[a-f0-9]{32}\\.jpg")
                    || !allowed.contains(name.substring(0, 64)) || ++owns > 10) file.delete();
        }
    }
}
