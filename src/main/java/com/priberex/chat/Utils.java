package com.priberex.chat;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class Utils {
    /**
     * The Uri by which an ACTION_VIEW intent opens the file.
     */
    static public Uri path(Context context, File file) {
        return Uri.fromFile(file);
    }
}
