/*
 * Runnable that completes one analytics hit and stores it. run fills in the client id if it is
 * missing. It drops the hit when the app has opted out or the tracker samples the hit out.
 * Otherwise it merges any pending campaign parameters once and adds the tracker's fields. Finally
 * it hands the converted parameters to the tracker's store, together with the hit's "&ht" value
 * and its path.
 */
package com.google.a.a.a;

import android.text.TextUtils;

import java.util.Map;

class HitSender implements Runnable {

    final Tracker tracker;
    final Map<String, String> hit;

    HitSender(Tracker tracker, Map<String, String> hit) {
        this.tracker = tracker;
        this.hit = hit;
    }

    @Override
    public void run() {

        // A caller-supplied non-empty "&cid" is kept; only a missing or empty one is filled from
        // the tracker's client id.
        if (TextUtils.isEmpty(this.hit.get("&cid"))) {
            this.hit.put("&cid", this.tracker.clientId);
        }

        // If either check is true, the hit is dropped before anything below runs.
        if (Analytics.getInstance(this.tracker.context).getAppOptOut() || this.tracker.isSampledOut(this.hit)) {
            return;
        }

        if (!TextUtils.isEmpty(this.tracker.campaignUrl)) {
            UsageRecorder.getInstance().setDisableUsage(true);
            // putAll overwrites any key of the same name already in the hit with the campaign
            // value.
            this.hit.putAll(new ParameterBuilder().setCampaignParamsFromUrl(this.tracker.campaignUrl).build());
            UsageRecorder.getInstance().setDisableUsage(false);
            // Cleared so these parsed parameters merge into one hit only.
            this.tracker.campaignUrl = null;
        }

        // Runs after the campaign merge, so the tracker's fields are applied on top of the
        // campaign parameters.
        this.tracker.addTrackerFields(this.hit);

        // The store gets the converted map, while "&ht" and the path are still read from the hit
        // itself.
        Map<String, String> hitParameters = HitParameters.from(this.hit);
        // "&ht" is parsed with Long.valueOf, so it must already be in the hit as a decimal string.
        this.tracker.store.putHit(
                hitParameters,
                Long.valueOf(this.hit.get("&ht")),
                this.tracker.hitPath(this.hit),
                this.tracker.d);
    }
}
