/*
 * Adds a Steam Workshop card to a launcher page with a heading, localized promo text, a line of
 * mod counts and a button that opens WorkshopActivity. The count line reloads from WorkshopStore
 * on a background thread whenever it becomes visible or its window gains focus. It then posts the
 * result back on the UI thread, where a stale result triggers another read.
 */
package org.zallerex.port.launcher;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import org.zallerex.port.PortText;

public final class WorkshopLauncher {
  private WorkshopLauncher() {}

  public static void add(Activity activity, LinearLayout page) {
    Ui ui = new Ui(activity);
    String language = GameOptions.language(activity);
    LinearLayout card = ui.card(page);
    card.addView(ui.heading("Steam Workshop"));
    TextView cta = ui.label(PortText.get(language, "More cars. More tracks.", "Больше машин. Больше трасс."), 21, ui.text);
    cta.setTypeface(ui.bold);
    card.addView(cta);
    card.addView(ui
        .label(PortText.get(language, "Discover mods, download them and build your own collection for the next race.", "Находите новые моды, скачивайте и собирайте свой набор для следующей гонки."),
            14, ui.muted));
    // generation and reading are touched only on the UI thread; generation numbers each request,
    // and reading allows one background read at a time.
    TextView installed = new TextView(activity) {
      private int generation;
      private boolean reading;

      private void refreshCounts() {
        if (!isShown() || !hasWindowFocus()) return;
        // The ticket is bumped even while a read is running, so that read's result is then seen as
        // stale.
        int ticket = ++generation;
        if (reading) return;
        reading = true;
        new Thread(() -> {
          String value;
          try {
            WorkshopStore store = WorkshopStore.get(activity);
            // When the store is disabled, active stays 0 while total still counts installed mods,
            // giving for example "0/5".
            boolean enabledAllowed = !store.disabled();
            int active = 0;
            int total = 0;
            for (WorkshopStore.Entry entry : store.entries()) {
              if (!entry.installed) continue;
              ++total;
              if (entry.enabled && enabledAllowed) ++active;
            }
            value = active + "/" + total + PortText.get(GameOptions.language(activity), " mods active", " модов включено");
          } catch (IOException error) {
            // On a failed read, the error message is shown in place of the counts.
            value = error.getMessage();
          }
          String text = value;
          activity.runOnUiThread(() -> {
            // Cleared before the attach check, so later refreshes can start even if this result is
            // dropped.
            reading = false;
            if (!isAttachedToWindow() || activity.isDestroyed()) return;
            // A newer refresh was requested while reading: read again instead of showing stale counts.
            if (ticket == generation) setText(text);
            else refreshCounts();
          });
        }, "workshop-count").start();
      }

      @Override protected void onVisibilityChanged(View view, int visibility) {
        super.onVisibilityChanged(view, visibility);
        // This refreshes only while attached, because refreshCounts posts back to this view.
        if (visibility == VISIBLE && isAttachedToWindow()) refreshCounts();
      }

      @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) refreshCounts();
      }
    };
    installed.setTextColor(ui.muted);
    installed.setTextSize(14);
    card.addView(installed);
    card.addView(
        ui.buttons(ui.button(PortText.get(language, "Open Workshop", "Открыть мастерскую"), 1, () -> activity.startActivity(new Intent(activity, WorkshopActivity.class)))));
  }
}
