package cn.galvevio.api.data.dao.helper;

/**
 * How a DAO's rows are sharded: whether the table is split into tableCount tables (named
 * table_xx, xx the table index in hex), whether those tables are spread over dbCount databases
 * (named db_xx), and whether the SQL names the table with its database ("`db`.`table`").
 * Without split every row lives in one table of one database.
 */
public final class DaoStrategyConfig {

    private final boolean split;
    private final boolean prefixedDBName;
    private final boolean differentiateSplit;
    private final int dbCount;
    private final int tableCount;

    public static final class Builder implements cn.galvevio.api.data.dao.helper.Builder<DaoStrategyConfig> {
        private boolean split = false;
        private boolean prefixedDBName = false;
        private boolean differentiateSplit = false;
        private int dbCount = 1;
        private int tableCount = 1;

        public Builder split(boolean split) {
            this.split = split;
            return this;
        }

        public Builder prefixedDBName(boolean prefixedDBName) {
            this.prefixedDBName = prefixedDBName;
            return this;
        }

        public Builder differentiateSplit(boolean differentiateSplit) {
            this.differentiateSplit = differentiateSplit;
            return this;
        }

        public Builder dbCount(int dbCount) {
            this.dbCount = dbCount;
            return this;
        }

        public Builder tableCount(int tableCount) {
            this.tableCount = tableCount;
            return this;
        }

        /**
         * Split tables are spread evenly over the databases, so tableCount must be a multiple
         * of dbCount.
         */
        @Override
        public DaoStrategyConfig build() {
            return new DaoStrategyConfig(this);
        }
    }

    private DaoStrategyConfig(Builder builder) {
        this.split = builder.split;
        this.prefixedDBName = builder.prefixedDBName;
        this.differentiateSplit = builder.differentiateSplit;
        this.dbCount = builder.dbCount;
        this.tableCount = builder.tableCount;
    }

    public boolean isSplit() {
        return split;
    }

    public boolean isPrefixedDBName() {
        return prefixedDBName;
    }

    public boolean isDifferentiateSplit() {
        return differentiateSplit;
    }

    public int getDbCount() {
        return dbCount;
    }

    public int getTableCount() {
        return tableCount;
    }
}
