/*
 * Tests that Tracker.send stores each hit in the HitStore with the tracker's client id, unless the
 * hit brings its own, and with a hit time. They also check that the campaign's URL parameters go
 * only with the first hit sent after the URL is set. Finally, a 0 % sample rate or an app opt-out
 * stops a hit from being stored.
 */
package com.google.a.a.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    /**
     * Takes keys and values in alternating order; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> hit(String... keysAndValues) {
        Map<String, String> hit = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            hit.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return hit;
    }

    @Test
    public void sendStoresEachHitWithItsClientIdAndTheCampaignOnce() {
        Context context = RuntimeEnvironment.getApplication();
        HitStore store = new HitStore();
        Tracker tracker = new Tracker("client-1", context, store);
        tracker.campaignUrl = "http://example.com/?utm_source=news&utm_medium=email";

        tracker.send(hit("&t", "screenview"));
        tracker.send(hit("&t", "event", "&cid", "own-id"));

        assertEquals(2, store.hits.size());
        Map<String, String> first = store.hits.get(0);
        assertEquals("client-1", first.get("&cid"));
        assertEquals("news", first.get("utm_source"));
        assertEquals("email", first.get("utm_medium"));
        assertTrue(Long.parseLong(first.get("&ht")) > 0);
        assertEquals("own-id", store.hits.get(1).get("&cid"));
        // The campaign parameters went with the first hit and are not added again.
        assertFalse(store.hits.get(1).containsKey("utm_source"));

        // No client falls within a sample of 0 %.
        tracker.send(hit("&t", "event", "&sf", "0"));
        Analytics.getInstance(context).appOptOut = true;
        try {
            tracker.send(hit("&t", "event"));
        } finally {
            Analytics.getInstance(context).appOptOut = false;
        }
        // Still two, because neither the sampled-out hit nor the opted-out one was stored.
        assertEquals(2, store.hits.size());
    }
}
