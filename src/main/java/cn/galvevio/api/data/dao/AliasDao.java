package cn.galvevio.api.data.dao;

import com.weibo.graph.model.Alias;
import com.weibo.graph.model.Aliases;
import com.weibo.graph.model.IdUser;

import org.springframework.dao.DataAccessException;

/**
 * The remarks (aliases) users give other users, stored by the remarking (source) user.
 */
public interface AliasDao {

    /**
     * The user's remarks, newest first.
     */
    Aliases aliases(IdUser user) throws DataAccessException;

    /**
     * Sets the remark of the target: adds it, or replaces the one there.
     */
    boolean addAlias(Alias alias) throws DataAccessException;

    /**
     * False when the target had no remark.
     */
    boolean removeAlias(Alias alias) throws DataAccessException;
}
