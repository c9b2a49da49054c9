// Stand-in for the maker's RPC framework class com.weibo.api.motan.config.ProtocolConfig: the
// protocol a referer speaks, by id and name.
package com.weibo.api.motan.config;

public class ProtocolConfig {

    private String id;
    private String name;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
