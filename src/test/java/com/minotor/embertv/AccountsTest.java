/*
 * Drives the accounts screen through the UI, then checks each change against the server's own
 * account list. That list is fetched by a separate owner login through as. The tests cover
 * creating an account, editing a viewer's countries, blocked channels, favorites, enabled state
 * and password, deleting it, and what an admin may see and change.
 */
package com.minotor.embertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Account management from home, as the owner and as an admin. */
public class AccountsTest extends AppTest {
    private JSONObject account(String username) throws Exception {
        // Each lookup logs in as the owner, so it sees every account whatever session the app
        // holds.
        JSONArray accounts = as("owner", "owner-pass-2026", "GET", "/api/manage/accounts", null).getJSONArray("accounts");
        // Returns the first exact username match, or null when there is none.
        for (int i = 0; i < accounts.length(); i++) if (accounts.getJSONObject(i).getString("username").equals(username)) return accounts.getJSONObject(i);
        return null;
    }

    private void accounts() {
        click("Cuentas");
        // The create button showing marks that the account list has loaded.
        waitFor(() -> shows("Crear cuenta"));
    }

    @Test
    public void ownerCreatesAnAccountRefusingABadName() throws Exception {
        signedIn("owner", "owner-pass-2026");
        accounts();
        click("Crear cuenta");
        // Two characters is under the three-character minimum, so Crear must show the username
        // rule message.
        type("Usuario (3–64 caracteres)", "ab");
        type("Contraseña (mínimo 6 caracteres)", "secreto1");
        type("Repetir contraseña", "secreto1");
        click("Crear");
        assertTrue(shows("Usuario: usa 3–64 letras, números, espacios o . _ @ -."));
        // Leading, trailing and repeated spaces are expected to fold away, giving the stored name
        // "nueva cuenta".
        type("Usuario (3–64 caracteres)", "  nueva   cuenta ");
        click("Crear");
        waitFor(() -> shows("nueva cuenta · Espectador"));
        JSONObject created = account("nueva cuenta");
        assertEquals("owner", created.getString("createdBy"));
        // A new account is expected to allow every country through "*".
        assertEquals("*", created.getJSONArray("allowedCountries").getString(0));
    }

    @Test
    public void ownerEditsAViewerThenDeletesIt() throws Exception {
        signedIn("owner", "owner-pass-2026");
        accounts();
        click("marta · Espectador");
        waitFor(() -> shows("Cambiar países"));
        click("Cambiar países");
        // Clicking a country toggles it, which leaves only the US code stored for this viewer.
        click("México");
        click("Guardar");
        waitFor(() -> shows("Países: Estados Unidos"));
        assertEquals("[\"US\"]", account("marta").getJSONArray("allowedCountries").toString());
        click("Excluir o habilitar canales");
        click("✓ City News · Estados Unidos");
        click("Guardar");
        waitFor(() -> shows("Canales excluidos: 1"));
        assertEquals("us-001", account("marta").getJSONArray("blockedChannelIds").getString(0));
        click("Favoritos de esta cuenta");
        waitFor(() -> shows("☆ Weather Now"));
        click("☆ Weather Now");
        waitFor(() -> shows("★ Weather Now"));
        // Favorites are read back through the management path, with the viewer's username as one
        // path segment.
        assertEquals("[\"us-002\"]", as("owner", "owner-pass-2026", "GET", "/api/manage/accounts/marta/favorites", null).getJSONArray("ids").toString());
        click("Listo");
        click("Desactivar cuenta");
        click("Confirmar");
        waitFor(() -> shows("Activar cuenta"));
        assertFalse(account("marta").getBoolean("enabled"));
        click("Restablecer contraseña");
        click("Confirmar");
        waitFor(() -> shows("Contraseña restablecida"));
        // The generated password is read from the dialog before it closes. The as call below uses
        // it to show that the reset and re-enabled account can log in.
        String password = field("Contraseña nueva").getText().toString();
        click("Cerrar");
        click("Activar cuenta");
        click("Confirmar");
        waitFor(() -> shows("Desactivar cuenta"));
        as("marta", password, "GET", "/api/support/rating", null);
        click("Eliminar cuenta");
        click("Confirmar");
        // Waits both for the list to come back and for the deleted name to be gone.
        waitFor(() -> shows("Crear cuenta") && !shows("marta"));
        assertEquals(null, account("marta"));
    }

    @Test
    public void adminSeesOnlyItsOwnViewersWithinItsCountries() throws Exception {
        signedIn("ana admin", "admin-pass-2026");
        accounts();
        // The admin sees its own viewer but not another viewer. The all-channels control is
        // missing for it.
        assertTrue(shows("luis · Espectador"));
        assertFalse(shows("marta"));
        assertFalse(shows("Canales para todos"));
        click("luis · Espectador");
        waitFor(() -> shows("Cambiar países"));
        // Password reset is not offered to an admin.
        assertFalse(shows("Restablecer contraseña"));
        click("Cambiar países");
        // The country picker offers only the admin's own countries.
        assertFalse(shows("Estados Unidos"));
        assertTrue(shows("México"));
    }
}
