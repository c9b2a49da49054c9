package cn.galvevio.api.data.dao;

import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.Mute;
import com.weibo.graph.model.Mutes;

import org.springframework.dao.DataAccessException;

/**
 * The users muted by users, each in a scope, stored by the muting (source) user.
 */
public interface MutesDao {

    /**
     * The user's mutes of one scope, newest first.
     */
    Mutes mutes(IdUser user, Mute.Scope scope) throws DataAccessException;

    /**
     * False when the mute already existed.
     */
    boolean addMute(Mute newMute) throws DataAccessException;

    /**
     * The number of rows written (the mutes may be of several scopes); existing ones are skipped.
     */
    int addMutes(Mutes newMutes) throws DataAccessException;

    boolean removeMute(Mute existingMute) throws DataAccessException;

    /**
     * The number of rows removed.
     */
    int removeMutes(Mutes existingMutes) throws DataAccessException;
}
