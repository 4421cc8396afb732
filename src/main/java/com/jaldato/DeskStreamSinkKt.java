package com.jaldato;

import android.media.MediaFormat;

public final class DeskStreamSinkKt {

    static final Integer getIntegerOrNull(MediaFormat $this$getIntegerOrNull, String key) {
        // Checked first because getInteger fails on a missing key. Null lets callers tell "absent"
        // from a real 0.
        if ($this$getIntegerOrNull.containsKey(key)) {
            return Integer.valueOf($this$getIntegerOrNull.getInteger(key));
        }
        return null;
    }
}
