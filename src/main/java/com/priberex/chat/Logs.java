/*
 * Builds localized log lines: each method places a name between a prefix and a suffix string
 * resource and appends the current time from getDate.
 */
package com.priberex.chat;

import android.content.res.Resources;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Logs {
    static public String connected(String name, Resources r) {
        return r.getString(R.string.logs_connected1) + name + r.getString(R.string.logs_connected2) + getDate();
    }

    static public String disconnected(String name, Resources r) {
        return r.getString(R.string.logs_disconnected1) + name + r.getString(R.string.logs_disconnected2) + getDate();
    }

    static public String created(String name, Resources r) {
        return r.getString(R.string.logs_roomcreated1) + name + r.getString(R.string.logs_roomcreated2) + getDate();
    }

    static public String removed(String name, Resources r) {
        return r.getString(R.string.logs_roomremoved1) + name + r.getString(R.string.logs_roomremoved2) + getDate();
    }

    static public String getDate() {
        // The pattern gives a two-digit day, a dot, a two-digit month, then a 24-hour hour and
        // minute, in the default locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM HH:mm");
        Date date = new Date();
        return dateFormat.format(date);
    }
}
