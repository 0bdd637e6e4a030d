/*
 * Checks the public ratings list on the login screen, which shows 20 reviews per page. Each rating
 * comes from a new viewer that the owner creates and that then rates through its own login.
 */
package com.minotor.embertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The public ratings on the login screen, paged with "more" and retried after a failure. */
public class LoginRatingsTest extends AppTest {
    private int reviews() {
        int count = 0;
        for (View view : views(root())) if ("public-review".equals(view.getTag())) count++;
        return count;
    }

    private void rate(String username, int stars) throws Exception {
        as("owner", "owner-pass-2026", "POST", "/api/manage/accounts", new JSONObject().put("username", username)
            .put("password", "secreto1").put("allowedCountries", new JSONArray().put("DO")).put("durationMonths", 1));
        as(username, "secreto1", "POST", "/api/support/rating", new JSONObject().put("stars", stars).put("comment", "Opinión de " + username));
    }

    @Test
    public void pagesWithMoreAndRetriesAStalePage() throws Exception {
        signedIn("owner", "owner-pass-2026");
        // Stars cycle from 1 to 5 through i % 5.
        for (int i = 0; i < 21; i++) rate("viewer" + i, 1 + i % 5);
        click("Cerrar sesión");
        waitFor(() -> reviews() == 20);
        // Rating after the first page has loaded leaves the next page stale, so "more" fails until
        // the list is refreshed.
        rate("late viewer", 5);
        click("Más comentarios");
        waitFor(() -> shows("Valoraciones no disponibles por ahora. Actualiza los comentarios para reintentar."));
        click("Actualizar comentarios");
        waitFor(() -> shows("25 valoraciones") && reviews() == 20);
        click("Más comentarios");
        // After the refresh, "more" brings the list to 24 rows and its button goes away.
        waitFor(() -> reviews() == 24);
        assertFalse(shows("Más comentarios"));
        // find returns the first star row that contains "☆☆".
        assertEquals("★★★☆☆", ((android.widget.TextView) find("☆☆")).getText().toString());
    }
}
