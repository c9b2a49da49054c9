/*
 * Builds a BlockDao from the database name, table name and JDBC templates set here. The strategy
 * config comes from the inherited configure() and is passed in when afterPropertiesSet runs.
 * getInstance returns null before that call.
 */
package com.weibo.graph.container.spring;

import cn.galvevio.api.data.dao.BlockDao;
import cn.galvevio.api.data.dao.impl.BlockDaoImpl;
import cn.galvevio.api.data.dao.util.JdbcTemplate;

import java.util.List;

public class BlockDaoConfigurator extends AbstractDaoConfigurator implements SingletonConfigurable<BlockDao> {

	private final BlockDaoImpl.Builder builder;
	private BlockDao blockDao;

	private BlockDaoConfigurator() {
    	this.builder = BlockDaoImpl.newBuilder();
	}

	@Override
	public BlockDao getInstance() {
		return this.blockDao;
	}

	public void destroy() throws Exception {
	}

	public void afterPropertiesSet() throws Exception {
		// configure() is read only here, so any strategy settings applied through the parent class
		// must be in place before this call.
		this.blockDao = this.builder.setDaoStrategyConfig(configure()).build();
	}

	/**
	 * set database name.
	 *
	 * @param databaseName
	 * 		database name
	 */
	public void setDatabaseName(String databaseName) {
		this.builder.setDBName(databaseName);
	}

	/**
	 * set table name.
	 *
	 * @param tableName
	 * 		table name
	 */
	public void setTableName(String tableName) {
		this.builder.setTableName(tableName);
	}

	/**
	 * set jdbcTemplates.
	 *
	 * @param jdbcTemplates
	 * 		jdbcTemplates
	 */
	public void setJdbcTemplates(List<JdbcTemplate> jdbcTemplates) {
		this.builder.setJdbcTemplates(jdbcTemplates);
	}

}
