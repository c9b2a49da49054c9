package com.weibo.graph.service;

/**
 * Aliases are served by RemarkService; this service is kept only as deprecated.
 */
@Deprecated
public interface AliasService {

    void addAlias();

    void removeAlias();

    void replaceAlias();
}
