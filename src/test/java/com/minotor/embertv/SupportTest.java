/*
 * Drives the help panel from home against the test server. A viewer sends, replies to and closes a
 * request, and the result is then read back through the server as an administrator. The owner
 * clears unread notices and deletes a bot report; each action is refused once because another call
 * changed the data after the screen loaded it, and succeeds on the retry. A rating is edited and
 * then seen in the owner's list, and the stream status view is summarised, paged, filtered,
 * searched and opened on one channel.
 */
package com.minotor.embertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;

/** The support inbox, the app rating and the stream status, from home. */
public class SupportTest extends AppTest {
    /**
     * Opens the help panel and waits until its rating entry shows, which marks the panel as
     * loaded.
     */
    private void support() {
        click("Ayuda");
        waitFor(() -> shows("Valorar Tu Visión"));
    }

    @Test
    public void viewerSendsARequestRepliesAndClosesIt() throws Exception {
        signedIn("luis", "viewer-pass-2026");
        support();
        press(tagged("new"));
        press(tagged("recipient-admin"));
        ((EditText) tagged("subject")).setText("Sin audio");
        ((EditText) tagged("message")).setText("El canal 3 no tiene audio.");
        press(tagged("send"));
        waitFor(() -> shows("El canal 3 no tiene audio."));
        ((EditText) tagged("reply")).setText("Ya probé reiniciar.");
        press(tagged("send-reply"));
        waitFor(() -> shows("Ya probé reiniciar."));
        press(tagged("status"));
        waitFor(() -> shows("Reabrir solicitud"));
        // The server copy is read through as, not the screen, so this checks what was really
        // stored.
        JSONObject inbox = as("ana admin", "admin-pass-2026", "GET", "/api/support/tickets", null);
        // The new request is expected as the second entry in the server's order.
        JSONObject sent = inbox.getJSONArray("tickets").getJSONObject(1);
        assertEquals("Sin audio", sent.getString("subject"));
        assertEquals("closed", sent.getString("status"));
        // Two unread entries, matching the message and the reply the viewer posted.
        assertEquals(2, sent.getInt("unreadCount"));
    }

    @Test
    public void ownerClearsNoticesAndDeletesTheBotReportAfterReloadingStaleViews() throws Exception {
        signedIn("owner", "owner-pass-2026");
        support();
        // A message posted behind the screen's back makes its view stale, so the first clear must
        // be refused with a prompt to review, and the second clear succeeds.
        as("luis", "viewer-pass-2026", "POST", "/api/support/tickets/t-1/messages", new JSONObject().put("text", "¿Alguna novedad?").put("requestId", "r1"));
        click("Borrar avisos sin leer");
        waitFor(() -> shows("Los avisos cambiaron. Revisa la bandeja y vuelve a borrarlos si quieres."));
        click("Borrar avisos sin leer");
        waitFor(() -> shows("Avisos borrados. Las conversaciones se conservan."));
        // No row may still carry the unread dot once notices are cleared.
        assertFalse(shows("● "));
        press(tagged("ticket-bot-report-1"));
        waitFor(() -> shows("Eliminar informe del bot"));
        // A new message posted after the report is opened makes the delete confirmation stale; the
        // screen must refuse, show the new message, and accept the next confirmation.
        as("owner", "owner-pass-2026", "POST", "/api/support/tickets/bot-report-1/messages", new JSONObject().put("text", "Nueva caída.").put("requestId", "r2"));
        press(tagged("delete-report"));
        click("Eliminar permanentemente");
        waitFor(() -> shows("El informe cambió. Revisa los mensajes nuevos antes de volver a confirmar su eliminación."));
        assertTrue(shows("Nueva caída."));
        press(tagged("delete-report"));
        click("Eliminar permanentemente");
        waitFor(() -> shows("Informe del bot eliminado permanentemente."));
        // Only one ticket remains on the server after the report is deleted.
        assertEquals(1, as("owner", "owner-pass-2026", "GET", "/api/support/tickets", null).getJSONArray("tickets").length());
    }

    @Test
    public void ratingIsEditedAndTheOwnerSeesEveryRating() throws Exception {
        signedIn("luis", "viewer-pass-2026");
        support();
        click("Valorar Tu Visión");
        waitFor(() -> shows("Muy buena app, funciona perfecto."));
        click("Editar valoración");
        press(tagged("star-2"));
        ((EditText) tagged("comment")).setText("Se corta a veces.");
        click("Volver a publicar");
        waitFor(() -> shows("Valoración publicada. Gracias."));
        assertTrue(shows("2 / 5"));
        // The activity is torn down and the session ended before signing in again as owner, so the
        // second half starts from a fresh home screen.
        controller.pause().stop().destroy();
        controller = null;
        TvProfiles.get(activity).signOut();
        signedIn("owner", "owner-pass-2026");
        support();
        click("Valorar Tu Visión");
        // The owner's header gives the count and the average of every rating, the edited one
        // included.
        waitFor(() -> shows("Valoraciones de la app · 3 · Promedio: 3.0 / 5"));
        assertTrue(shows("luis · 2 / 5\nSe corta a veces."));
    }

    @Test
    public void streamStatusSummarisesSearchesFiltersPagesAndShowsAChannel() {
        signedIn("owner", "owner-pass-2026");
        support();
        press(tagged("stream-status"));
        // The four counts add up to 45 (24 + 7 + 7 + 7), matching the total below, which fills two
        // pages.
        waitFor(() -> shows("Con señal: 24  ·  Sin señal: 7  ·  Sin confirmar: 7  ·  Sin revisar: 7"));
        assertTrue(shows("45 canales"));
        assertTrue(shows("1 / 2"));
        press(tagged("signals-next-top"));
        assertTrue(shows("2 / 2"));
        press(tagged("signals-filter"));
        press(find("Sin señal"));
        waitFor(() -> shows("7 canales"));
        press(tagged("signals-search"));
        // Every edit field on screen is filled, since the search box carries no tag to find it by.
        for (android.view.View view : views(root())) if (view instanceof EditText) ((EditText) view).setText("MX");
        click("Buscar");
        waitFor(() -> shows("2 canales  ·  MX"));
        press(tagged("signal-mx-009"));
        assertTrue(shows("Infantil MX"));
        assertTrue(shows("Control automático: "));
    }
}
