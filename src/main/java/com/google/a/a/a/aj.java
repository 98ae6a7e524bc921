package com.google.a.a.a;

import android.text.TextUtils;

import java.util.Map;

class aj implements Runnable {

    final ai b;
    final Map a;

    aj(ai tracker, Map map) {
        this.b = tracker;
        this.a = map;
    }

    @Override
    public void run() {

        // A caller-supplied non-empty "&cid" is kept; only a missing or empty one is filled from
        // b.f.
        if (TextUtils.isEmpty((CharSequence)this.a.get("&cid"))) {
            this.a.put("&cid", this.b.f);
        }

        // If either check is true, the hit is dropped before anything below runs.
        if (ao.a(this.b.i_2).c() || this.b.c(this.a)) {
            return;
        }

        if (!TextUtils.isEmpty(this.b.e)) {
            am.a().a(true);
            this.a.putAll(new au().a(this.b.e).a());
            am.a().a(false);
            // Cleared so these parsed parameters merge into one hit only.
            this.b.e = null;
        }

        this.b.d(this.a);

        Map<String, String> hitParameters = aq.a(this.a);
        this.b.h.a(
                hitParameters,
                Long.valueOf((String)this.a.get("&ht")),
                ai.access$1100(this.b, this.a),
                this.b.d);
    }
}
