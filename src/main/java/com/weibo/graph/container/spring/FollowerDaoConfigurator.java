package com.weibo.graph.container.spring;

import cn.galvevio.api.data.dao.FollowerDao;
import cn.galvevio.api.data.dao.impl.FollowerDaoImpl;
import cn.galvevio.api.data.dao.util.JdbcTemplate;

import java.util.List;

/**
 * 
 * spring configurator for {@link FollowerDao} bean.
 * <p>
 * o(^▽^)o singleton instance..
 *
 * @see FollowerDaoImpl 
 */
public class FollowerDaoConfigurator extends AbstractDaoConfigurator implements
		SingletonConfigurable<FollowerDao> {

	/**
	 * Filled by the setters below, then read once when the dao is built.
	 */
	private final FollowerDaoImpl.FollowerDaoBuilder builder;
	private FollowerDao followerDao;

	/**
	 * Private, so only the container can create this, by reflection.
	 */
	private FollowerDaoConfigurator() {
    	this.builder = FollowerDaoImpl.create();
	}

	@Override
	public FollowerDao getInstance() {
		// Null until afterPropertiesSet has built the dao.
		return this.followerDao;
	}

	public void destroy() throws Exception {
	}

	public void afterPropertiesSet() throws Exception {
		// The strategy config comes from AbstractDaoConfigurator.configure(). All setters must
		// have run before this point.
		this.followerDao = this.builder.setDaoStrategyConfig(configure()).build();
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
	 *      table name
	 */
	public void setTableName(String tableName) {
		this.builder.setTableName(tableName);
	}

	/**
	 * set jdbcTemplates.
	 *
	 * @param jdbcTemplates
	 *      jdbcTemplates
	 */
	public void setJdbcTemplates(List<JdbcTemplate> jdbcTemplates) {
		this.builder.setJdbcTemplates(jdbcTemplates);
	}

}
