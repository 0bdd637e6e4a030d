/*
 * Checks through the running app that an uploaded account photo syncs onto home and can be
 * removed, that a removal whose screen has closed still reports back, and that a new icon and
 * theme are saved and repaint the screen. Rendering is checked by drawing a view into a bitmap and
 * sampling pixels, because colour is the only visible sign of which image or theme is in place.
 */
package com.minotor.embertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;

/** The profile's icon and theme, and the uploaded account photo. */
public class ProfileTest extends AppTest {
    /**
     * Draws the view into a bitmap of its own size and returns the middle pixel, so the view must
     * already be laid out: a zero width or height makes createBitmap throw.
     */
    private static int centre(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    private ImageView homePhoto() {
        // String.valueOf turns a missing description into "null", so views without one never match
        // instead of failing.
        for (View view : views(root())) if (view instanceof ImageView && "owner".equals(String.valueOf(view.getContentDescription()))) return (ImageView) view;
        throw new AssertionError("no photo on home");
    }

    @Test
    public void syncsShowsAndRemovesTheUploadedPhoto() {
        signedIn("owner", "owner-pass-2026");
        String id = TvProfiles.get(activity).active().optString("id");
        // The photo counts as shown only once the store has it and home's centre pixel is strongly
        // red with little blue (red above 200, blue below 120).
        waitFor(() -> TvProfilePhotos.get(activity).hasOwn(id) && Color.red(centre(homePhoto())) > 200 && Color.blue(centre(homePhoto())) < 120);
        click("Editar perfil");
        press(tagged("remove-uploaded-photo"));
        waitFor(() -> shows("Foto quitada. Se mostrará el icono guardado."));
        assertFalse(TvProfilePhotos.get(activity).hasOwn(id));
        click("Cancelar");
        // With the photo gone and the editor closed, home falls back to the saved icon, whose
        // centre is expected to be strongly blue.
        int icon = centre(homePhoto());
        assertTrue(Color.blue(icon) > 200);
    }

    @Test
    public void aRemovalThatNoLongerAppliesStillAnswers() {
        signedIn("owner", "owner-pass-2026");
        String id = TvProfiles.get(activity).active().optString("id");
        // One-element arrays let the lambdas read and write values that change after the call:
        // open is the still-applies check, and a null answer means no reply yet.
        boolean[] open = {true};
        Boolean[] answer = {null};
        TvProfilePhotos.get(activity).removeActive(id, () -> open[0], success -> answer[0] = success);
        // Closing right after the call makes the removal stale before its work ends; the callback
        // must still run, and with false.
        open[0] = false;
        waitFor(() -> answer[0] != null);
        assertFalse(answer[0]);
    }

    @Test
    public void editedIconAndThemeRecolourTheApp() throws Exception {
        signedIn("marta", "viewer-pass-2026");
        // Kept only to show that saving the theme changed the background colour.
        int purple = TvAppearance.current(activity).bg;
        click("Editar perfil");
        press(tagged("avatar-sol"));
        press(tagged("ember"));
        click("Guardar");
        JSONObject active = TvProfiles.get(activity).active();
        assertEquals("sol", active.getString("avatarId"));
        assertEquals("ember", active.getString("themeId"));
        TvAppearance ember = TvAppearance.current(activity);
        assertTrue(ember.bg != purple);
        View screen = activity.findViewById(android.R.id.content);
        Bitmap drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(drawn));
        // Pixel (2, 2) lies near the corner of the content view, where no child is expected, so it
        // shows the painted theme background.
        assertEquals(ember.bg, drawn.getPixel(2, 2));
    }
}
