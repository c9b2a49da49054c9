/*
 * Assembles an AliasDao from two builders: the name, table and JDBC template setters feed the DAO
 * builder, while the split, prefix and count setters feed a separate strategy-config builder.
 * afterPropertiesSet then builds the strategy config, hands it to the DAO builder and keeps the
 * result. getInstance returns null until that has run, and setter calls made afterwards are not
 * reflected unless afterPropertiesSet runs again.
 */
package com.weibo.graph.container.spring;

import cn.galvevio.api.data.dao.AliasDao;
import cn.galvevio.api.data.dao.helper.DaoStrategyConfig;
import cn.galvevio.api.data.dao.impl.AliasDaoImpl;
import cn.galvevio.api.data.dao.util.JdbcTemplate;

import java.util.List;

public class AliasDaoConfigurator implements Configurable<AliasDao> {
	private final DaoStrategyConfig.Builder configBuilder;
	private final AliasDaoImpl.Builder builder;
	private AliasDao aliasDao;
	
	private AliasDaoConfigurator() {
		this.configBuilder = new DaoStrategyConfig.Builder();
    	this.builder = AliasDaoImpl.newBuilder();
	}
	
	@Override
	public AliasDao getInstance() {
		return this.aliasDao;
	}

	/**
	 * The strategy config is built here, at the same moment as the DAO, so every flag and count
	 * set before this call is included.
	 */
	public void afterPropertiesSet() throws Exception {
		this.aliasDao = this.builder.setDaoStrategyConfig(configBuilder.build()).build();
	}

	public void destroy() throws Exception {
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
	

	/**
	 * The table flag maps to split(), while setNeedSplitDatabase maps to differentiateSplit().
	 */
	public void setNeedSplitTable(boolean needSplitDatabase) {
		this.configBuilder.split(needSplitDatabase);
	}

	public void setNeedPrefixDatabaseName(boolean needPrefixDatabaseName) {
		this.configBuilder.prefixedDBName(needPrefixDatabaseName);
	}

	public void setNeedSplitDatabase(boolean needSplitDatabase) {
		this.configBuilder.differentiateSplit(needSplitDatabase);
	}

	public void setDatabaseSplitCount(int databaseSplitCount) {
		this.configBuilder.dbCount(databaseSplitCount);
	}
	
	public void setTableSplitCount(int tableSplitCount){
		this.configBuilder.tableCount(tableSplitCount);
	}
}
