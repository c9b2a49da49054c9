package cn.galvevio.api.data.dao;

import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.Private;
import com.weibo.graph.model.Privates;

import org.springframework.dao.DataAccessException;

/**
 * The secret follows (privates) of users, stored by the following (source) user.
 */
public interface PrivateDao {

    /**
     * The user's privates, newest first.
     */
    Privates privates(IdUser user) throws DataAccessException;

    /**
     * False when the private already existed.
     */
    boolean addPrivate(Private newPrivate) throws DataAccessException;

    /**
     * The number of rows written; existing ones are skipped.
     */
    int addPrivates(Privates newPrivates) throws DataAccessException;

    boolean removePrivate(Private existingPrivate) throws DataAccessException;

    /**
     * The number of rows removed.
     */
    int removePrivates(Privates existingPrivates) throws DataAccessException;
}
