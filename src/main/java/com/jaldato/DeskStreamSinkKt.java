/*
 * Returns a MediaFormat integer boxed, or null when the key is absent, without calling getInteger.
 */
package com.jaldato;

import android.media.MediaFormat;

public final class DeskStreamSinkKt {

    static final Integer getIntegerOrNull(MediaFormat format, String key) {
        if (format.containsKey(key)) {
            return Integer.valueOf(format.getInteger(key));
        }
        return null;
    }
}
