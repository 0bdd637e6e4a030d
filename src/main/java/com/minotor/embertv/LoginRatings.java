/*
 * Builds a vertical panel that shows an app's overall star rating, its rating count and a paged
 * list of public reviews. loadPage sends the request through Host.request on the worker executor
 * and posts the result back to the main thread. The busy flag keeps requests from overlapping, and
 * nextCursor carries the paging position between clicks. Host.current() is checked before each
 * request and again before each UI update, so a result is dropped once the host no longer reports
 * itself current.
 */
package com.minotor.embertv;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

final class LoginRatings {
  /**
   * current() decides whether a request may start and whether its result may still touch the
   * views; request must return the parsed JSON body or throw, and a throw shows the failure state.
   */
  interface Host { boolean current(); JSONObject request(String endpoint) throws Exception; }

  private final Activity activity; private final Host host; private final Executor worker;
  private final TvAppearance palette; private final Handler main = new Handler(Looper.getMainLooper());
  private final LinearLayout view, reviews; private final TextView stars, summary; private final Button more;
  /**
   * An empty nextCursor means either the first page or no further page. busy stays true from the
   * start of a request until its posted result runs.
   */
  private String nextCursor = ""; private boolean busy;

  LoginRatings(Activity activity, Host host, Executor worker) {
    this.activity = activity; this.host = host; this.worker = worker; this.palette = TvAppearance.current(activity);
    view = new LinearLayout(activity); view.setOrientation(LinearLayout.VERTICAL); int padding = dp(8); view.setPadding(0, padding, 0, padding);
    view.addView(text(localized("Valoraciones de la app", "App ratings"), 14, palette.ink));
    stars = text("☆☆☆☆☆", 18, palette.accent); stars.setContentDescription(localized("Valoraciones de cinco estrellas", "Five-star ratings")); view.addView(stars);
    summary = text(localized("Cargando valoraciones…", "Loading ratings…"), 12, palette.muted); view.addView(summary);
    reviews = new LinearLayout(activity); reviews.setOrientation(LinearLayout.VERTICAL); view.addView(reviews);
    more = new Button(activity); more.setTag("public-reviews-more"); TvControls.button(activity, more, palette); more.setVisibility(View.GONE);
    // The cursor is read when the button is clicked, not when the listener is set. After a failure
    // it is "", so the same button reloads the first page.
    more.setOnClickListener(value -> loadPage(nextCursor)); view.addView(more);
  }

  LinearLayout view() { return view; }
  void load() { loadPage(""); }

  private void loadPage(final String cursor) {
    // Setting busy and disabling the button before the async call means repeated clicks cannot
    // send overlapping requests.
    if (busy || !host.current()) return; busy = true; more.setEnabled(false);
    // The cursor is appended without encoding. Cursors taken from responses must match the pattern
    // checked below, which contains only letters, digits and dots.
    final String endpoint = "/api/ratings-summary?limit=20" + (cursor.isEmpty() ? "" : "&cursor=" + cursor);
    worker.execute(() -> {
      try {
        // A missing count becomes -1 and a missing average becomes NaN, so both fail the check
        // below.
        JSONObject data = host.request(endpoint); int count = data.optInt("count", -1);
        double average = data.optDouble("average", Double.NaN);
        // Any failed check throws into the failure branch. The average must be finite, and it must
        // lie in 1..5 only when there are ratings. For example, count 0 with average 0 passes.
        if (count < 0 || Double.isNaN(average) || Double.isInfinite(average)
            || (count > 0 && (average < 1 || average > 5))) throw new Exception();
        // A page with more than the 20 requested reviews is rejected as a whole.
        JSONArray array = data.optJSONArray("reviews"); if (array != null && array.length() > 20) throw new Exception();
        // isNull is true for an absent key as well as for JSON null, so both give an empty cursor
        // and hide the button.
        String next = data.isNull("nextCursor") ? "" : data.optString("nextCursor");
        if (!next.isEmpty() && !next.matches("r1\\.[a-f0-9]{64}\\.[1-9][0-9]{0,2}")) throw new Exception();
        main.post(() -> {
          // A first-page load (empty cursor) replaces the old rows, while later pages append below
          // them.
          if (!host.current()) return; busy = false; if (cursor.isEmpty()) reviews.removeAllViews();
          if (count == 0) { stars.setText("☆☆☆☆☆"); summary.setText(localized("Aún no hay valoraciones.", "No ratings yet.")); }
          else {
            // Filled stars use the rounded average, so 4.5 gives five and 4.4 gives four. The text
            // keeps one decimal in the UI language, so 4.4 reads "4,4" in Spanish.
            stars.setText(stars((int) Math.round(average))); String numericAverage = String.format(TvText.english(activity) ? Locale.US : new Locale("es"), "%.1f", average);
            summary.setText(numericAverage + " / 5 · " + count + " " + localized(count == 1 ? "valoración" : "valoraciones", count == 1 ? "rating" : "ratings"));
            stars.setContentDescription(numericAverage + localized(" de 5 estrellas", " out of 5 stars"));
          }
          View firstReview = null;
          if (array != null) for (int index = 0; index < array.length(); index++) {
            JSONObject review = array.optJSONObject(index); if (review == null) continue;
            int reviewStars = review.optInt("stars"); String comment = review.optString("comment");
            // A bad review is skipped, not treated as a failed page. Length is counted in code
            // points, so a surrogate pair counts once toward the 2000 limit.
            if (reviewStars < 1 || reviewStars > 5 || comment.isEmpty() || comment.codePointCount(0, comment.length()) > 2000) continue;
            TextView row = text(stars(reviewStars) + " · " + date(review.optString("updatedAt")) + "\n" + comment, 13, palette.ink);
            // setMaxLines(100) lifts the two-line limit that text() applies to every label.
            row.setTag("public-review"); row.setMaxLines(100); row.setFocusable(true); row.setBackground(TvControls.states(activity, palette));
            row.setPadding(dp(14), dp(10), dp(14), dp(10));
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            LinearLayout.LayoutParams spacing = new LinearLayout.LayoutParams(-1, -2); spacing.topMargin = dp(8); reviews.addView(row, spacing);
            if (firstReview == null) firstReview = row;
          }
          nextCursor = next; more.setText(localized("Más comentarios", "More comments")); more.setEnabled(true); more.setVisibility(next.isEmpty() ? View.GONE : View.VISIBLE);
          // After a further page loads, focus jumps to its first new row. A first-page load leaves
          // focus where it was.
          if (!cursor.isEmpty() && firstReview != null) firstReview.requestFocus();
        });
      } catch (Exception failure) {
        main.post(() -> {
          if (!host.current()) return; busy = false;
          summary.setText(localized("Valoraciones no disponibles por ahora. Actualiza los comentarios para reintentar.", "Ratings are unavailable right now. Refresh comments to retry."));
          // The cursor is cleared so the retry button reloads from the first page. The stars and
          // any rows already shown stay in place.
          nextCursor = ""; more.setText(localized("Actualizar comentarios", "Refresh comments")); more.setEnabled(true); more.setVisibility(View.VISIBLE);
        });
      }
    });
  }

  /**
   * Always five symbols, for example stars(3) gives ★★★☆☆. Counts of 0 or less give all empty
   * stars.
   */
  private String stars(int count) { StringBuilder value = new StringBuilder(); for (int index = 0; index < 5; index++) value.append(index < count ? '\u2605' : '\u2606'); return value.toString(); }
  private String date(String value) {
    try {
      // Only the first ten characters are read and anything after them is ignored. Non-lenient
      // parsing rejects impossible days such as month 13. Both formats use UTC, so the shown day
      // cannot shift with the device zone. Any failure returns "".
      if (value.length() < 10 || !value.substring(0, 10).matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return "";
      SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd", Locale.US); input.setLenient(false); input.setTimeZone(TimeZone.getTimeZone("UTC"));
      Date day = input.parse(value.substring(0, 10)); java.text.DateFormat output = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, TvText.english(activity) ? Locale.US : new Locale("es")); output.setTimeZone(TimeZone.getTimeZone("UTC"));
      return output.format(day);
    } catch (Exception failure) { return ""; }
  }
  /**
   * Converts dp to pixels, for example dp(8) is 16 px at density 2.0.
   */
  private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
  private String localized(String spanish, String english) { return TvText.english(activity) ? english : spanish; }
  private TextView text(String value, int size, int color) { TextView label = new TextView(activity); label.setText(value); label.setTextSize(size); label.setTextColor(color); label.setMaxLines(2); return label; }
}
