/*
 * Builds a MutesDao from the database name, table name and JDBC templates passed to the setters,
 * together with the strategy config from the inherited configure(). The DAO exists only after
 * afterPropertiesSet has run, and getInstance returns null before then.
 */
package com.weibo.graph.container.spring;

import cn.galvevio.api.data.dao.MutesDao;
import cn.galvevio.api.data.dao.impl.MutesDaoImpl;
import cn.galvevio.api.data.dao.util.JdbcTemplate;

import java.util.List;

/**
 * 
 * spring configurator for {@link MutesDao} bean.
 * <p>
 * o(^▽^)o singleton instance..
 *
 * @see FollowerDaoConfigurator
 */
public final class MutesDaoConfigurator extends AbstractDaoConfigurator implements SingletonConfigurable<MutesDao> {

	private final MutesDaoImpl.MutesDaoBuilder builder;
	private MutesDao mutesDao;

	private MutesDaoConfigurator() {
    	this.builder = MutesDaoImpl.create();
	}

	@Override
	public MutesDao getInstance() {
		return this.mutesDao;
	}

	public void destroy() throws Exception {
	}

	/**
	 * Builds once. Setter calls made after this point reach the builder but not the stored DAO.
	 */
	public void afterPropertiesSet() throws Exception {
		this.mutesDao = this.builder.setDaoStrategyConfig(configure()).build();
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
