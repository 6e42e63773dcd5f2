/*
 * Tracks the progress of a byte transfer and turns it into a two-line localized status text.
 * update keeps a smoothed throughput estimate from samples at least 500 ms apart, and starts over
 * when the clock goes back, progress shrinks or the total changes. describe feeds update a
 * monotonic millisecond clock, then builds the text from percent, sizes, item counts, elapsed
 * time, speed and remaining time. All estimates live in fields between calls, so each call
 * continues the previous one.
 */
package org.zallerex.port.launcher;

import java.util.Locale;

final class WorkProgress {
  /**
   * -1 marks an unknown total, and remainingSeconds -1 means no estimate is shown.
   */
  int percent = -1;
  long elapsedSeconds;
  long bytesPerSecond;
  long remainingSeconds = -1;
  private long started = -1;
  private long changed;
  private long sampled;
  private long previous;
  private long previousTotal;
  private double speed;
  private int samples;

  void update(long nowMs, long done, long total) {
    done = Math.max(0, done);
    if (started < 0) started = nowMs;
    elapsedSeconds = Math.max(0, nowMs - started) / 1000;
    // With done 250 and total 1000 this gives 25; if done exceeds total the result is capped at
    // 100.
    percent = total > 0 ? (int) Math.min(100.0, done * 100.0 / total) : -1;
    // The first call, or a sample that is inconsistent with the last one, restarts the average
    // from zero.
    if (samples == 0 || nowMs < sampled || done < previous || total != previousTotal) {
      speed = 0;
      samples = 1;
      changed = nowMs;
      sampled = nowMs;
      previous = done;
      previousTotal = total;
    } else if (nowMs - sampled >= 500) {
      if (done > previous) {
        // For example, 2,000,000 more bytes over 800 ms gives 2,500,000 B/s; after the first
        // sample, each new sample weighs a quarter against the running value.
        double sample = (double) (done - previous) * 1000 / (nowMs - sampled);
        speed = speed == 0 ? sample : speed * .75 + sample * .25;
        ++samples;
        changed = nowMs;
      }
      sampled = nowMs;
      previous = done;
    }
    // With no growth for 3 s, speed drops to zero and samples to 1, so an estimate needs three
    // fresh samples again.
    if (nowMs - changed >= 3000) {
      speed = 0;
      samples = 1;
    }
    bytesPerSecond = (long) speed;
    // An estimate appears only after 5 s and three blended samples, since samples starts at 1.
    // With 6,000,000 bytes left at 2,500,000 B/s it is ceil(2.4) = 3 s.
    remainingSeconds = total > done && elapsedSeconds >= 5 && samples >= 4 && speed > 0
        ? (long) Math.ceil((total - done) / speed)
        : -1;
  }

  String describe(String language, boolean archives, long done, long total, long count, long totalCount) {
    update(System.nanoTime() / 1_000_000, done, total);
    // Only the first entry of a comma list is used, so "pt_BR, en" gives the tag "pt-BR" and the
    // base "pt".
    String tag = language.split(",")[0].trim().replace('_', '-');
    String base = tag.split("-")[0];
    String[] labels = switch (base) {
      case "ru", "be" -> new String[]{"файлы", "текстуры", "прошло", "осталось"};
      case "uk" -> new String[]{"файли", "текстури", "минуло", "залишилося"};
      case "de" -> new String[]{"Dateien", "Texturen", "vergangen", "verbleibend"};
      case "pl" -> new String[]{"pliki", "tekstury", "upłynęło", "pozostało"};
      case "cs" -> new String[]{"soubory", "textury", "uplynulo", "zbývá"};
      case "fr" -> new String[]{"fichiers", "textures", "écoulé", "restant"};
      case "es" -> new String[]{"archivos", "texturas", "transcurrido", "restante"};
      case "it" -> new String[]{"file", "texture", "trascorso", "rimanente"};
      case "pt" -> new String[]{"arquivos", "texturas", "decorrido", "restante"};
      case "ja" -> new String[]{"ファイル", "テクスチャ", "経過", "残り"};
      case "zh" -> new String[]{"文件", "纹理", "已用时间", "剩余时间"};
      default -> new String[]{"files", "textures", "elapsed", "remaining"};
    };
    Locale locale = Locale.forLanguageTag(tag);
    String text = (percent >= 0 ? percent + "% · " : "") + size(locale, done)
        + (total > 0 ? " / " + size(locale, total) : "");
    // The count part appears when either the count or the total count is positive.
    if (totalCount > 0 || count > 0)
      text += " · " + labels[archives ? 1 : 0] + ": " + Math.max(0, count)
          + (totalCount > 0 ? " / " + totalCount : "");
    text += "\n" + labels[2] + ": " + duration(elapsedSeconds);
    if (bytesPerSecond > 0) text += " · " + size(locale, bytesPerSecond) + "/s";
    if (remainingSeconds >= 0) text += " · " + labels[3] + ": ~" + duration(remainingSeconds);
    return text;
  }

  private static String size(Locale locale, long bytes) {
    double value = Math.max(0, bytes);
    String unit = "B";
    for (String next : new String[]{"kB", "MB", "GB", "TB"}) {
      // Units step by 1000, so 1,500,000 becomes 1.5 MB and 15,000 becomes 15 kB; anything past TB
      // stays in TB.
      if (value < 1000) break;
      value /= 1000;
      unit = next;
    }
    // One decimal is kept below 10, except for exactly zero.
    String pattern = value >= 10 || value == 0 ? "%.0f %s" : "%.1f %s";
    return String.format(locale, pattern, value, unit);
  }

  static String duration(long seconds) {
    seconds = Math.max(0, seconds);
    // For example, 3725 gives "1:02:05" and 125 gives "2:05".
    return seconds >= 3600
        ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
        : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
  }
}
