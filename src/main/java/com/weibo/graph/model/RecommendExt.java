package com.weibo.graph.model;

import cn.galvevio.api.data.model.Recommended;

/**
 * A recommendation with the source it was read from, which decides whether and how long it is
 * cached.
 */
public class RecommendExt {

    public enum DataSource {
        /** Read from memcached. */
        MC,
        /** Read from HBase (or a placeholder when HBase had none). */
        HBASE,
        /** HBase failed; a placeholder. */
        HBASE_FAILED,
        /** HBase reads are switched off; a placeholder. */
        SWITCHER_OFF
    }

    private DataSource dataSource;
    private Recommended recommended;

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public Recommended getRecommended() {
        return recommended;
    }

    public void setRecommended(Recommended recommended) {
        this.recommended = recommended;
    }
}
