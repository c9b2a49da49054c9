/*
 * Holds a PrivateDao builder that receives the database name, table name and JDBC templates.
 * afterPropertiesSet attaches the strategy config from the inherited configure() and stores the
 * built DAO. getInstance returns that DAO, or null if afterPropertiesSet has not yet run.
 */
package com.weibo.graph.container.spring;

import cn.galvevio.api.data.dao.PrivateDao;
import cn.galvevio.api.data.dao.impl.PrivateDaoImpl;
import cn.galvevio.api.data.dao.util.JdbcTemplate;

import java.util.List;

/**
 * 
 * spring configurator for {@link PrivateDao} bean.
 * <p>
 * o(^▽^)o singleton instance..
 *
 * @see FollowerDaoConfigurator
 */
public final class PrivateDaoConfigurator extends AbstractDaoConfigurator implements SingletonConfigurable<PrivateDao> {

	private final PrivateDaoImpl.Builder builder;
    private PrivateDao privateDao;
   
    private PrivateDaoConfigurator() {
    	this.builder = PrivateDaoImpl.newBuilder();
    }
    
    @Override
	public PrivateDao getInstance() {
		return this.privateDao;
	}

	/**
	 * The configure() result is taken at this moment, so all settings must be applied before this
	 * method is called.
	 */
	public void afterPropertiesSet() throws Exception {		
		this.privateDao = this.builder.setDaoStrategyConfig(configure()).build();
	}

	/**
	 * There is no cleanup here, and the built DAO is left as it is.
	 */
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
}
