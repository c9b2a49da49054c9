package com.weibo.graph.container.spring;

import cn.galvevio.api.data.dao.helper.DaoStrategyConfig;

/**
 * Base of the DAO configurators: the sharding properties, turned into the DAO's
 * DaoStrategyConfig by configure(). Without them the DAO uses one table in one database.
 */
public abstract class AbstractDaoConfigurator {
	private final DaoStrategyConfig.Builder configBuilder = new DaoStrategyConfig.Builder();

	protected DaoStrategyConfig configure() {
		return configBuilder.build();
	}

	public void setNeedSplitTable(boolean needSplitTable) {
		this.configBuilder.split(needSplitTable);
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

	public void setTableSplitCount(int tableSplitCount) {
		this.configBuilder.tableCount(tableSplitCount);
	}
}
