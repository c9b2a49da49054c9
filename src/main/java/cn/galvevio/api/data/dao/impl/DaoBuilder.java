/*
 * Abstract fluent builder that collects a database name, table name, non-empty list of
 * JdbcTemplates and a DaoStrategyConfig for subclasses, whose build() reads them back through the
 * getters. Each setter rejects bad input as soon as it is called and returns the builder for
 * chaining. build() is not checked here, so any field whose setter was never called is still null
 * when a subclass reads it.
 */
package cn.galvevio.api.data.dao.impl;

import cn.galvevio.api.data.dao.helper.DaoStrategyConfig;
import cn.galvevio.api.data.dao.util.JdbcTemplate;

import com.google.common.base.Preconditions;

import java.util.List;

public abstract class DaoBuilder<DAO> {

    private String dbName;
    private String tableName;
    private List<JdbcTemplate> jdbcTemplates;
    private DaoStrategyConfig daoStrategyConfig;

    public String getDbName() {
        return dbName;
    }

    public String getTableName() {
        return tableName;
    }

    public List<JdbcTemplate> getJdbcTemplates() {
        return jdbcTemplates;
    }

    public DaoStrategyConfig getDaoStrategyConfig() {
        return daoStrategyConfig;
    }

    /**
     * Subclasses create the DAO from the values collected by the setters; nothing here checks that
     * all of them were set.
     */
    public abstract DAO build();

    public DaoBuilder setDBName(String dbName) {
        // Preconditions.checkNotNull throws a NullPointerException with this label, and dbName
        // keeps its previous value.
        this.dbName = Preconditions.checkNotNull(dbName, "DB name");
        return this;
    }

    public DaoBuilder setTableName(String tableName) {
        this.tableName = Preconditions.checkNotNull(tableName, "Table name");
        return this;
    }

    public DaoBuilder setJdbcTemplates(List<JdbcTemplate> jdbcTemplates) {
        this.jdbcTemplates = Preconditions.checkNotNull(jdbcTemplates, "JDBC templates");
        // An empty list fails with IllegalArgumentException, but only after it has been stored, so
        // a caught failure leaves the empty list in place.
        Preconditions.checkArgument(!this.jdbcTemplates.isEmpty(), "JDBC templates must not be empty");
        return this;
    }

    public DaoBuilder setDaoStrategyConfig(DaoStrategyConfig config) {
        this.daoStrategyConfig = Preconditions.checkNotNull(config, "DAO strategy configuration");
        return this;
    }
}
