package org.zallerex.port.launcher;

import android.content.Context;
import android.text.format.Formatter;

final class Texts {
    private Texts() {}

    /** The platform's short file-size text, such as "1.5 MB". */
    static String size(Context context, long bytes) {
        return Formatter.formatShortFileSize(context, bytes);
    }
}
