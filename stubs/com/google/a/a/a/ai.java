/*
 * Stand-in for the tracker of an analytics library that cannot be had here; its service is not
 * rebuilt. It holds what aj reads and runs aj for each hit it sends.
 */
package com.google.a.a.a;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ai {

    /** The client id that a hit without its own "&cid" gets. */
    final String f;
    /** The app's context. */
    final Context i_2;
    /** A campaign URL whose parameters go with the next hit. */
    String e;
    /** Handed on with each hit to the store. */
    boolean d;
    /** Where the hits are kept. */
    final ag h;

    public ai(String clientId, Context context, ag store) {
        this.f = clientId;
        this.i_2 = context;
        this.h = store;
    }

    public void send(Map<String, String> hit) {
        new aj(this, new HashMap<String, String>(hit)).run();
    }

    /**
     * Whether the hit is sampled out: its client id falls outside the sample rate "&sf", in percent.
     */
    boolean c(Map hit) {
        String sampleRate = (String) hit.get("&sf");
        return !TextUtils.isEmpty(sampleRate)
                && Math.abs(((String) hit.get("&cid")).hashCode()) % 10000 >= Double.parseDouble(sampleRate) * 100;
    }

    /**
     * Adds the tracker's own field: the hit time "&ht" when it is missing.
     */
    @SuppressWarnings("unchecked")
    void d(Map hit) {
        if (TextUtils.isEmpty((CharSequence) hit.get("&ht"))) {
            hit.put("&ht", Long.toString(System.currentTimeMillis()));
        }
    }

    /**
     * The path a hit is stored under.
     */
    static String access$1100(ai tracker, Map hit) {
        return "/collect";
    }
}
