package cn.galvevio.api.data.dao;

/**
 * The follower reads of {@link FansDao} for commerce callers (CommerceDaoImpl, over a FansDao).
 */
public interface CommerceDao extends FansDao {
}
