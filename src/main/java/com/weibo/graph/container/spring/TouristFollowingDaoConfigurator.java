/*
 * Produces a TouristFollowingDao in two steps. First the setters load the builder with the
 * database name, table name and JDBC templates. Then afterPropertiesSet adds the inherited
 * configure() strategy and builds the DAO. Until that second step, getInstance returns null.
 */
package com.weibo.graph.container.spring;

import cn.galvevio.api.data.dao.TouristFollowingDao;
import cn.galvevio.api.data.dao.impl.TouristFollowingDaoImpl;
import cn.galvevio.api.data.dao.util.JdbcTemplate;

import java.util.List;

public class TouristFollowingDaoConfigurator extends AbstractDaoConfigurator implements SingletonConfigurable<TouristFollowingDao> {
    private final TouristFollowingDaoImpl.Builder builder;
    private TouristFollowingDao touristFollowingDao;

    private TouristFollowingDaoConfigurator() {
        this.builder = TouristFollowingDaoImpl.newBuilder();
    }

    @Override
    public TouristFollowingDao getInstance() {
        return touristFollowingDao;
    }

    public void destroy() throws Exception {
    }

    /**
     * This is the only place the DAO field is assigned. Calling it again builds a fresh instance
     * from the builder's current state.
     */
    public void afterPropertiesSet() throws Exception {
        touristFollowingDao = builder.setDaoStrategyConfig(configure()).build();
    }

    public void setDatabaseName(String databaseName) {
        this.builder.setDBName(databaseName);
    }

    public void setTableName(String tableName) {
        this.builder.setTableName(tableName);
    }

    public void setJdbcTemplates(List<JdbcTemplate> jdbcTemplates) {
        this.builder.setJdbcTemplates(jdbcTemplates);
    }
}
