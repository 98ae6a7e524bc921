/*
 * Stand-in for the parameter builder of an analytics library that cannot be had here.
 */
package com.google.a.a.a;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

class ParameterBuilder {

    private final Map<String, String> parameters = new HashMap<String, String>();

    /** Takes the query parameters of a campaign URL. */
    ParameterBuilder setCampaignParamsFromUrl(String campaignUrl) {
        Uri uri = Uri.parse(campaignUrl);
        for (String name : uri.getQueryParameterNames()) {
            parameters.put(name, uri.getQueryParameter(name));
        }
        return this;
    }

    Map<String, String> build() {
        return parameters;
    }
}
