/*
 * Wraps a GsonBuilder so callers can chain null serialization and JsonDuplexinglizer
 * registrations, then build a Gson. Each registration binds one adapter to one Type for both
 * reading and writing. Settings added after create affect only Gsons built later.
 */
package com.weibo.graph.stream.messages.local;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.weibo.graph.util.GenericUtil;

import java.lang.reflect.Type;

public final class GsonConfigurer {
    
    private final GsonBuilder builder;
    
    public GsonConfigurer() {
        this.builder = new GsonBuilder();
    }
    
    public GsonConfigurer serializeNulls() {
        builder.serializeNulls();
        return this;
    }
    
    public GsonConfigurer registerGsonDuplexinglizer(Type type, JsonDuplexinglizer<? extends Object> duplexinglizer) {
        GenericUtil.checkNotNull(type, "type must not be null");
        GenericUtil.checkNotNull(duplexinglizer, "duplexinglizer must not be null");
        builder.registerTypeAdapter(type, duplexinglizer);
        
        return this;
    }
    
    public Gson create() {
        return builder.create();
    }
}
