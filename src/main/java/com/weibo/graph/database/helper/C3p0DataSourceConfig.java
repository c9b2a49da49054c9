/*
 * Holds connection-pool settings for a JDBC data source and builds JDBC URLs for two databases.
 * Callers get a Builder from create(), set a DriverClass and any pool values they want to change,
 * then call build(). build() copies every builder field into a config object that exposes only
 * getters. The chosen DriverClass constant supplies both the driver class name and the URL layout
 * through getJdbcUrl. Two ready-made configs, MySQL and H2, use the builder defaults.
 */
package com.weibo.graph.database.helper;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class C3p0DataSourceConfig {

    /**
     * Each constant carries its JDBC driver class name and overrides the three abstract methods.
     * The URL layout differs per database, while getDriverClassName is shared.
     */
    public static enum DriverClass {
        MYSQL("com.mysql.jdbc.Driver") {
            @Nonnull
            @Override
            String getJdbcUrlPrefix() {
                return "jdbc:mysql://";
            }

            @Nonnull
            @Override
            String getJdbcUrlAdditionalParams() {
                return "?useUnicode=true&characterEncoding=UTF-8&autoReconnect=true";
            }

            @Nonnull
            @Override
            public String getJdbcUrl(@Nonnull String host, int port, @Nonnull String database) {
                return getJdbcUrlPrefix() + Preconditions.checkNotNull(host, "host")
                        + ":" + port + "/" + database + getJdbcUrlAdditionalParams();
            }
        },
        H2("org.h2.Driver") {
            @Nonnull
            @Override
            String getJdbcUrlPrefix() {
                return "jdbc:h2:tcp://";
            }

            @Nonnull
            @Override
            String getJdbcUrlAdditionalParams() {
                return "";
            }

            @Nonnull
            @Override
            public String getJdbcUrl(@Nonnull String host, int port, @Nonnull String database) {
                return getJdbcUrlPrefix() + Preconditions.checkNotNull(host, "host")
                        + ":" + port + "/~/h2/data/" + database + getJdbcUrlAdditionalParams();
            }
        };

        private final String driverClass;

        DriverClass(@Nonnull String driverClass) {
            // Runs once per constant during enum initialisation and throws NullPointerException if
            // the name passed is null.
            this.driverClass = Preconditions.checkNotNull(driverClass, "driver class");
        }
        @Nonnull
        public String getDriverClassName() {
            return driverClass;
        }

        @Nonnull
        public abstract String getJdbcUrl(@Nonnull String host, int port, @Nonnull String database);

        @Nonnull
        abstract String getJdbcUrlPrefix();

        @Nonnull
        abstract String getJdbcUrlAdditionalParams();
    }

    /**
     * Every pool field starts at the default shown below, so callers set only what they change.
     * Setters store values exactly as given, with no range or ordering checks between fields.
     */
    public static final class Builder implements cn.galvevio.api.data.dao.helper.Builder<C3p0DataSourceConfig> {
        /**
         * Has no default, so build fails until a setter supplies it.
         */
        private DriverClass driverClass;

        private int minPoolSize                 = 2;
        private int maxPoolSize                 = 10;
        private int idleConnectionTestPeriod    = 25;
        private int maxIdleTime                 = 180;
        private boolean breakAfterAcquireFailure= false;

        private int checkoutTimeout             = 3000;
        private int acquireRetryAttempts        = 30;
        private int acquireRetryDelay           = 1000;

        @Override
        public C3p0DataSourceConfig build() {
            // The driver class is the only required setting. A null one throws
            // NullPointerException with the message driver class before any config is created.
            Preconditions.checkNotNull(driverClass, "driver class");
            // The constructor copies primitive values and the enum reference. Changing this
            // builder afterwards therefore leaves the returned config as it was, and the builder
            // can be reused for another build.
            return new C3p0DataSourceConfig(this);
        }

        public Builder setDriverClass(DriverClass driverClass) {
            this.driverClass = driverClass;
            return this;
        }

        public Builder setMinPoolSize(int minPoolSize) {
            this.minPoolSize = minPoolSize;
            return this;
        }

        public Builder setMaxPoolSize(int maxPoolSize) {
            this.maxPoolSize = maxPoolSize;
            return this;
        }

        public Builder setMaxIdleTime(int maxIdleTime) {
            this.maxIdleTime = maxIdleTime;
            return this;
        }

        public Builder setIdleConnectionTestPeriod(int idleConnectionTestPeriod) {
            this.idleConnectionTestPeriod = idleConnectionTestPeriod;
            return this;
        }

        public Builder setBreakAfterAcquireFailure(boolean breakAfterAcquireFailure) {
            this.breakAfterAcquireFailure = breakAfterAcquireFailure;
            return this;
        }

        public Builder setCheckoutTimeout(int checkoutTimeout) {
            this.checkoutTimeout = checkoutTimeout;
            return this;
        }

        public Builder setAcquireRetryAttempts(int acquireRetryAttempts) {
            this.acquireRetryAttempts = acquireRetryAttempts;
            return this;
        }

        public Builder setAcquireRetryDelay(int acquireRetryDelay) {
            this.acquireRetryDelay = acquireRetryDelay;
            return this;
        }
    }

    /**
     * Built during class initialisation with the builder defaults: pool size 2 to 10, test period
     * 25, idle time 180, checkout timeout 3000, 30 retry attempts with delay 1000, and
     * breakAfterAcquireFailure false.
     */
    public static C3p0DataSourceConfig MySQL = create().setDriverClass(DriverClass.MYSQL).build();
    public static C3p0DataSourceConfig H2 = create().setDriverClass(DriverClass.H2).build();

    /**
     * Each call returns a fresh Builder, so separately built configs never share builder state.
     */
    public static Builder create() {
        return new Builder();
    }

    private DriverClass driverClass;

    private int minPoolSize;
    private int maxPoolSize;
    private int idleConnectionTestPeriod;
    private int maxIdleTime;
    private boolean breakAfterAcquireFailure;

    private int checkoutTimeout;
    private int acquireRetryAttempts;
    private int acquireRetryDelay;

    /**
     * Private, so instances come only from Builder.build, which has already checked that
     * driverClass is non-null.
     */
    private C3p0DataSourceConfig(Builder builder) {
        this.driverClass = builder.driverClass;

        this.minPoolSize = builder.minPoolSize;
        this.maxPoolSize = builder.maxPoolSize;
        this.maxIdleTime = builder.maxIdleTime;
        this.idleConnectionTestPeriod = builder.idleConnectionTestPeriod;
        this.breakAfterAcquireFailure = builder.breakAfterAcquireFailure;

        this.checkoutTimeout = builder.checkoutTimeout;
        this.acquireRetryAttempts = builder.acquireRetryAttempts;
        this.acquireRetryDelay = builder.acquireRetryDelay;
    }

    public DriverClass getDriverClass() {
        return driverClass;
    }

    public int getMinPoolSize() {
        return minPoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public int getIdleConnectionTestPeriod() {
        return idleConnectionTestPeriod;
    }

    public int getMaxIdleTime() {
        return maxIdleTime;
    }

    public boolean isBreakAfterAcquireFailure() {
        return breakAfterAcquireFailure;
    }

    public int getCheckoutTimeout() {
        return checkoutTimeout;
    }

    public int getAcquireRetryAttempts() {
        return acquireRetryAttempts;
    }

    public int getAcquireRetryDelay() {
        return acquireRetryDelay;
    }
}
