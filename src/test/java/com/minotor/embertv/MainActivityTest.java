/*
 * Exercises MainActivity's start flow through the UI: password sign-in, local form checks, saving
 * and switching profiles, language switching, and sign-out with server revocation. Saved state is
 * read back through TvProfiles, and the mapping of transport exceptions to messages is checked
 * directly.
 */
package com.minotor.embertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.junit.Test;

/** The start: sign-in, saved accounts, language and sign-out, against the stand-in server. */
public class MainActivityTest extends AppTest {
    @Test
    public void signsInWithTheRightPasswordOnly() {
        launch();
        signIn("owner", "wrong-password");
        waitFor(() -> shows("El usuario o la contraseña no son correctos."));
        type("Contraseña", "owner-pass-2026");
        click("Entrar  >");
        waitFor(() -> shows("Sesión iniciada como owner"));
        assertEquals("owner", TvProfiles.get(activity).active().optString("role"));
        // The saved token must be 43 URL-safe characters.
        assertTrue(TvProfiles.get(activity).active().optString("token").matches("[A-Za-z0-9_-]{43}"));
    }

    @Test
    public void checksTheFormBeforeAnyRequest() {
        launch();
        click("Entrar  >");
        // Each check shows its message straight after the click settles, with no waitFor.
        assertTrue(shows("Introduce tu usuario y contraseña."));
        type("Usuario", "owner");
        type("Contraseña", "x");
        click("Entrar  >");
        assertTrue(shows("Introduce una dirección HTTPS válida para el servidor."));
        type("Conexión", "http://127.0.0.1:8765");
        click("Entrar  >");
        assertTrue(shows("Usa una dirección HTTPS del servidor, por ejemplo https://192.168.1.20:8765"));
        // Nothing is expected to listen on port 1, so a connection failure follows.
        type("Conexión", "https://127.0.0.1:1");
        click("Entrar  >");
        waitFor(() -> shows("No se pudo conectar al servidor."));
    }

    @Test
    public void picksAddsSwitchesAndRemovesSavedAccounts() throws Exception {
        signedIn("owner", "owner-pass-2026");
        click("Cambiar de cuenta");
        // Adding an account opens the sign-in form while the owner profile stays saved.
        press(tagged("profile-add"));
        signIn("marta", "viewer-pass-2026");
        waitFor(() -> shows("Sesión iniciada como marta"));
        // A viewer session has no accounts entry.
        assertFalse(shows("Cuentas"));
        click("Cambiar de cuenta");
        press(find("Usar cuenta owner"));
        waitFor(() -> shows("Sesión iniciada como owner"));
        assertEquals(2, TvProfiles.get(activity).list().length());
        click("Editar perfil");
        // Removing the active owner profile returns to the login screen and leaves one saved
        // profile.
        press(tagged("remove-profile"));
        click("Quitar");
        waitFor(() -> shows("Entrar  >"));
        assertEquals(1, TvProfiles.get(activity).list().length());
        press(savedAccount("marta"));
        // A saved profile that still has a token signs in on a single press, checked with no wait.
        assertTrue(shows("Sesión iniciada como marta"));
    }

    @Test
    public void switchesLanguageEverywhere() {
        signedIn("owner", "owner-pass-2026");
        click("English");
        assertTrue(shows("Signed in as owner"));
        assertTrue(shows("Check for update"));
        // The language is stored in the same preferences as the profiles.
        assertEquals("en", activity.getSharedPreferences("ember_session", Context.MODE_PRIVATE).getString("language", ""));
        click("Español");
        assertTrue(shows("Sesión iniciada como owner"));
    }

    @Test
    public void signOutRevokesTheSessionOnTheServer() throws Exception {
        signedIn("owner", "owner-pass-2026");
        String origin = server.origin(), token = TvProfiles.get(activity).active().optString("token");
        TvPhotoHttp http = new TvPhotoHttp(activity);
        // The photo request succeeds before sign-out, which proves the token was valid.
        http.request(origin, "/api/profile/photo", "GET", token, () -> true);
        click("Cerrar sesión");
        waitFor(() -> shows("Entrar  >"));
        try { http.request(origin, "/api/profile/photo", "GET", token, () -> true); fail("The session still works"); }
        catch (Exception revoked) { assertEquals("Photo unavailable", revoked.getMessage()); }
        assertTrue(TvProfiles.get(activity).active().optString("token").isEmpty());
        assertEquals(origin, field("Conexión").getText().toString());
        // The signed-out profile is still listed and asks for the password again.
        press(savedAccount("owner"));
        signIn("owner", "owner-pass-2026");
        waitFor(() -> shows("Sesión iniciada como owner"));
        // With the server stopped, sign-out still clears the token locally and reports that
        // revocation failed.
        server.stop();
        click("Cerrar sesión");
        waitFor(() -> shows("Sesión cerrada en este dispositivo. No se pudo conectar al servidor para revocarla allí."));
    }

    @Test
    public void mapsTransportFailuresToTheirMessages() {
        launch();
        // SSL, JSON and other exceptions each map to their own message prefix.
        assertTrue(activity.error(new SSLException("x"), false).startsWith("No se pudo verificar la conexión segura."));
        assertTrue(activity.error(new JSONException("x"), false).startsWith("El servidor envió una respuesta inesperada."));
        assertTrue(activity.error(new Exception("Account changed"), false).startsWith("No se pudo completar la solicitud."));
    }
}
