// Stand-in for the maker's RPC framework class com.weibo.api.motan.config.RefererConfig: the
// reference to a remote service at a direct address. The only service it can reach is the key-list
// storage, through its stand-in server (com.weibo.api.keylist.KeyListStorageServer) at that address.
package com.weibo.api.motan.config;

import cn.galvevio.api.data.keylist.KeyListStorageRPCService;

import com.weibo.api.keylist.KeyListStorageServer;

public class RefererConfig<T> {

    private Class<T> interfaceClass;
    private String group;
    private String version;
    private int requestTimeout = 1000;
    private String directUrl;
    private ProtocolConfig protocol;

    private T ref;

    public void setInterface(Class<T> interfaceClass) {
        this.interfaceClass = interfaceClass;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    /**
     * @param directUrl "host:port"
     */
    public void setDirectUrl(String directUrl) {
        this.directUrl = directUrl;
    }

    public void setProtocol(ProtocolConfig protocol) {
        this.protocol = protocol;
    }

    /**
     * The service proxy, made on the first call.
     */
    public synchronized T getRef() {
        if (ref == null) {
            if (interfaceClass != KeyListStorageRPCService.class) {
                throw new IllegalStateException("no service " + interfaceClass + " (group " + group + ", version " + version
                        + ") at " + directUrl);
            }
            int colon = directUrl.lastIndexOf(':');
            ref = interfaceClass.cast(new KeyListStorageServer(directUrl.substring(0, colon),
                    Integer.parseInt(directUrl.substring(colon + 1)), requestTimeout));
        }
        return ref;
    }

    public synchronized void destroy() {
        if (ref instanceof KeyListStorageServer) {
            ((KeyListStorageServer) ref).close();
        }
        ref = null;
    }
}
