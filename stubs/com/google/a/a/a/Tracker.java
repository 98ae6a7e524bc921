/*
 * Stand-in for the tracker of an analytics library that cannot be had here; its service is not
 * rebuilt. It holds what HitSender reads and runs a HitSender for each hit it sends.
 */
package com.google.a.a.a;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    /** The client id that a hit without its own "&cid" gets. */
    final String clientId;
    /** The app's context. */
    final Context context;
    /** A campaign URL whose parameters go with the next hit. */
    String campaignUrl;
    /** Handed on with each hit to the store. */
    boolean d;
    /** Where the hits are kept. */
    final HitStore store;

    public Tracker(String clientId, Context context, HitStore store) {
        this.clientId = clientId;
        this.context = context;
        this.store = store;
    }

    public void send(Map<String, String> hit) {
        new HitSender(this, new HashMap<String, String>(hit)).run();
    }

    /**
     * Whether the hit is sampled out: its client id falls outside the sample rate "&sf", in percent.
     */
    boolean isSampledOut(Map<String, String> hit) {
        String sampleRate = hit.get("&sf");
        return !TextUtils.isEmpty(sampleRate)
                && Math.abs(hit.get("&cid").hashCode()) % 10000 >= Double.parseDouble(sampleRate) * 100;
    }

    /**
     * Adds the tracker's own field: the hit time "&ht" when it is missing.
     */
    void addTrackerFields(Map<String, String> hit) {
        if (TextUtils.isEmpty(hit.get("&ht"))) {
            hit.put("&ht", Long.toString(System.currentTimeMillis()));
        }
    }

    /**
     * The path a hit is stored under.
     */
    String hitPath(Map<String, String> hit) {
        return "/collect";
    }
}
