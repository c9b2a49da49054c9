package cn.galvevio.api.data.dao.util;

import javax.sql.DataSource;

/**
 * The template every DAO runs its SQL through: Spring's JdbcTemplate over one data source (one
 * database server), so a {@link cn.galvevio.api.data.model.Channel} can carry it.
 */
public class JdbcTemplate extends org.springframework.jdbc.core.JdbcTemplate {

    public JdbcTemplate(DataSource dataSource) {
        super(dataSource);
    }
}
