package cn.galvevio.api.data.dao;

import com.weibo.graph.model.Block;
import com.weibo.graph.model.Blocks;
import com.weibo.graph.model.IdUser;

import org.springframework.dao.DataAccessException;

/**
 * The blocks users made, stored by the blocking (source) user.
 */
public interface BlockDao {

    /**
     * The user's blocks, newest first.
     */
    Blocks blocks(IdUser user) throws DataAccessException;

    /**
     * True when written, and when the block already existed.
     */
    boolean addBlock(Block newBlock) throws DataAccessException;

    /**
     * The number of rows written; existing ones are skipped.
     */
    int addBlocks(Blocks newBlocks) throws DataAccessException;

    boolean removeBlock(Block existingBlock) throws DataAccessException;

    /**
     * The number of rows removed.
     */
    int removeBlocks(Blocks existingBlocks) throws DataAccessException;
}
