package com.weibo.graph.container.spring;

import cn.galvevio.api.data.dao.helper.DaoStrategy;
import cn.galvevio.api.data.dao.helper.FriendshipDaoStrategyImpl;
import cn.galvevio.api.data.dao.util.JdbcTemplate;
import cn.galvevio.api.data.model.Channel;

import java.util.List;

/**
 * spring configurator for the {@link DaoStrategy} of a relation table family, which the DAOs built
 * from a strategy (FollowingDaoImpl, FansDaoImpl, TopFriendsDaoImpl) take. SQL names the table
 * "{TABLENAME}".
 */
public class FriendshipDaoStrategyConfigurator extends AbstractDaoConfigurator implements
		SingletonConfigurable<DaoStrategy<Long, Channel>> {

	private String databaseName;
	private String tableName;
	private List<JdbcTemplate> jdbcTemplates;
	private DaoStrategy<Long, Channel> daoStrategy;

	@Override
	public DaoStrategy<Long, Channel> getInstance() {
		// Null until afterPropertiesSet has built the strategy.
		return this.daoStrategy;
	}

	public void destroy() throws Exception {
	}

	public void afterPropertiesSet() throws Exception {
		this.daoStrategy = new FriendshipDaoStrategyImpl(databaseName, tableName, "{TABLENAME}", configure(), jdbcTemplates);
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setJdbcTemplates(List<JdbcTemplate> jdbcTemplates) {
		this.jdbcTemplates = jdbcTemplates;
	}
}
