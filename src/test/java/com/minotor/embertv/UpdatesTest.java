/*
 * Checks the update offer from home against the test server, and the content provider that serves
 * cached update packages. release publishes a package file with its metadata through the server,
 * so a later check from home finds version 1.1. The first test walks from "up to date" to the
 * offer, deferring it, and a download whose check fails; the cache folder must be empty
 * afterwards. The second test calls the provider directly and checks that it serves only files in
 * the updates cache under the release path, and only for reading.
 */
package com.minotor.embertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Checking for an update from home, its offer and download, and the cached APK provider. */
public class UpdatesTest extends AppTest {
    private File release() throws Exception {
        File apk = File.createTempFile("release", ".apk");
        // The package body is 4096 copies of one byte; only the metadata passed with it drives the
        // offer.
        byte[] bytes = new byte[4096];
        Arrays.fill(bytes, (byte) 7);
        Files.write(apk.toPath(), bytes);
        server.release(apk, new JSONObject().put("packageName", "com.minotor.embertv").put("versionCode", 2).put("versionName", "1.1")
            .put("minSdk", 22).put("signerSha256", "2423da09bfe8327e7dc9d945dd2c8b52c448c0d0f3ef3ade73d5642c6e762cb1"));
        return apk;
    }

    @Test
    public void checksOffersDefersAndRejectsAnUnverifiedDownload() throws Exception {
        signedIn("owner", "owner-pass-2026");
        click("Buscar actualización");
        waitFor(() -> shows("Tu Visión está actualizada. Todo listo para ver TV."));
        release();
        click("Buscar actualización");
        waitFor(() -> shows("Actualizar Tu Visión · 1.1"));
        click("Más tarde");
        // Deferring stores a preference key starting with "defer-"; iterator().next() throws if
        // nothing was stored.
        assertTrue(activity.getSharedPreferences("tuvision-updates", 0).getAll().keySet().iterator().next().startsWith("defer-"));
        assertTrue(shows("Hay una nueva versión disponible · 1.1"));
        click("Buscar actualización");
        waitFor(() -> shows("Descargar e instalar"));
        click("Descargar e instalar");
        // The download fails its check, so the offer reports an error and a toast tells the user
        // to retry from home.
        waitFor(() -> shows("No se pudo comprobar la versión. Verifica tu conexión."));
        assertEquals("No se pudo descargar una actualización válida. Vuelve a intentarlo desde Inicio.", ShadowToast.getTextOfLatestToast());
        String[] left = new File(activity.getCacheDir(), "updates").list();
        // File.list returns null when the folder does not exist, which counts as empty here too.
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void providerServesOnlyCachedReleasesReadOnly() throws Exception {
        UpdateProvider provider = Robolectric.setupContentProvider(UpdateProvider.class, "com.minotor.embertv.updates");
        File folder = new File(provider.getContext().getCacheDir(), "updates");
        folder.mkdirs();
        // A name of 64 letters plus ".apk" is expected to be accepted, while "x.apk" below is not.
        String name = "a".repeat(64) + ".apk";
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) { out.write(new byte[1234]); }
        Uri uri = Uri.parse("content://com.minotor.embertv.updates/release/" + name);
        // Left open: closing a descriptor under Robolectric needs java.io opened to reflection.
        ParcelFileDescriptor file = provider.openFile(uri, "r");
        assertEquals(1234, file.getStatSize());
        // Any mode other than reading, and any path outside release, must throw
        // FileNotFoundException.
        try { provider.openFile(uri, "w"); fail(); } catch (FileNotFoundException expected) {}
        try { provider.openFile(Uri.parse("content://com.minotor.embertv.updates/other/" + name), "r"); fail(); } catch (FileNotFoundException expected) {}
        try (Cursor row = provider.query(uri, null, null, null, null)) {
            assertNotNull(row);
            row.moveToFirst();
            // The row gives a fixed display name rather than the cached file's own name, then the
            // file size.
            assertEquals("TuVision.apk", row.getString(0));
            assertEquals(1234, row.getLong(1));
        }
        assertNull(provider.query(Uri.parse("content://com.minotor.embertv.updates/release/x.apk"), null, null, null, null));
    }
}
