/*
 * Stands in for the entry of the maker's whitelist service (com.weibo.api.auth.whitelist): one
 * entry of a named list. Callers read its value through getIp(); some lists hold uids there.
 */
package com.weibo.api.auth.whitelist;

public class WhiteIP {
    private final String ip;

    public WhiteIP(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }
}
