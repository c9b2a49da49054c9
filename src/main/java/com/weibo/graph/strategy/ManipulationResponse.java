/*
 * Holds the reply text a manipulation handler writes; null is refused, and getResponse returns
 * null until a reply is set.
 */
package com.weibo.graph.strategy;

import static com.google.common.base.Preconditions.checkNotNull;

public class ManipulationResponse {
    private String response;

    public void setResponse(String response) {
        this.response = checkNotNull(response, "response must not be null");
    }

    public String getResponse() {
        return response;
    }
}
