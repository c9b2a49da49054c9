/*
 * Reads a user's contact groups, group display order, group members and remark names from
 * relational tables through an injected JDBC template; most other operations throw
 * UnsupportedOperationException. Each read method binds ids into a fixed SQL string and passes an
 * anonymous row mapper or extractor that adds each row to a collection created by the enclosing
 * method, which is then returned; the mappers return null, so the template's own result list is
 * ignored. Batch reads build an in-list query sized from the id array and group rows into maps
 * keyed by user or group id. The shared extractGroup turns the gid, name and display columns into
 * a Group.
 */
package cn.galvevio.api.data.dao.impl;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.data.dao.GroupDao;
import cn.galvevio.api.data.dao.util.DaoUtil;
import cn.galvevio.api.data.dao.util.JdbcTemplate;
import cn.galvevio.api.data.model.GroupInfo;
import cn.galvevio.api.data.model.GroupInfo.Group;
import cn.galvevio.api.data.model.GroupMember;
import cn.galvevio.api.data.model.GroupMember.Member;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

/**
 * Read-only implementation: only the query methods hit the database, and no method here writes.
 */
@Deprecated
public class GroupDaoImpl implements GroupDao {
	
	/**
	 * The name column is converted to latin1, hex-encoded, unhexed and converted to utf8, so its
	 * stored bytes are read back as UTF-8 text; the other name and remark queries use the same
	 * conversion.
	 */
	private static final String SELECT_GROUPS = "select gid, convert(unhex(hex(convert(name using latin1))) using utf8) as name, display, addtime from group_info where uid=? order by addtime ";
	private static final String SELECT_GROUPS_ORDER = "select gids from group_order  where uid=? ";
	/**
	 * The in-list placeholders are appended to this prefix by DaoUtil.createMutiGetSql, so the
	 * string ends right after "in".
	 */
	private static final String SELECT_GROUPS_ORDER_MULTI = "select uid, gids from group_order  where uid in ";
	private static final String SELECT_GROUPS_MULTI = "select uid, gid, convert(unhex(hex(convert(name using latin1))) using utf8) as name, display from group_info where uid in";
	private static final String SELECT_GROUPS_BY_ID_MULTI = "select uid, gid, convert(unhex(hex(convert(name using latin1))) using utf8) as name, display from group_info where gid in";
    /**
     * Takes one owner uid plus an in-list of target uids, so its parameter array carries the owner
     * first and the targets after it.
     */
    private static final String SELECT_LISTED_GROUPS_MULTI = "select uid, gid, touid from group_member where uid=? and touid in";
    
    private static final String SELECT_GROUP_MEMBERS = "select touid from group_member where uid=? and gid=?";
    private static final String SELECT_GROUP_MEMBERS_MULTI = "select uid, gid, touid from group_member where gid in";
    
    private static final String SELECT_REMARK = "select convert(unhex(hex(convert(remarkname using latin1))) using utf8) as remarkname from attentionremark where fromuid=? and touid=?";
    
    /**
     * Set through setJdbcTemplateGroup; until then every query method fails with a
     * NullPointerException on this field.
     */
    private JdbcTemplate jdbcTemplateGroup;

	@Override
	public GroupInfo getGroups(final long uid) {
		final GroupInfo groupInfo = new GroupInfo();
		final List<Group> groups = new ArrayList<Group>();
		// Rows arrive ordered by addtime, so the list keeps the order in which groups were added.
		jdbcTemplateGroup.query(SELECT_GROUPS, new Long[]{uid}, new RowMapper() {
			@Override
			public Object mapRow(ResultSet rs, int i) throws SQLException {
				Group group = extractGroup(rs);
				group.uid = uid;
				// Converts the timestamp from milliseconds to whole seconds, for example 12345 ms
				// becomes 12.
				group.addTime = rs.getTimestamp("addtime").getTime() / 1000;
				groups.add(group);
				return null;
			}
        });
		// With no rows, setGroups is never called and the returned GroupInfo keeps whatever
		// default it was constructed with.
		if (groups.size() > 0) {
			groupInfo.setGroups(groups);
		}
		return groupInfo;
	}

	/**
	 * Users with no groups get no map entry. Unlike the single-user form, this does not fill in
	 * uid or addTime on each Group.
	 */
	public Map<Long, GroupInfo> getGroups(Long[] uids) {
		final Map<Long, GroupInfo> groupInfos = new HashMap<Long, GroupInfo>(uids.length);
		String sql = DaoUtil.createMutiGetSql(SELECT_GROUPS_MULTI, uids.length);
		jdbcTemplateGroup.query(sql, uids, new RowMapper() {
			@Override
			public Object mapRow(ResultSet rs, int i) throws SQLException {
				long uid = rs.getLong("uid");
                GroupInfo ginfo = groupInfos.get(uid);
                // The first row for a user creates that user's GroupInfo and its list; later rows
                // for the same user append to it.
                if (ginfo == null) {
                	ginfo = new GroupInfo();
                	ginfo.setGroups(new ArrayList<Group>());
                	groupInfos.put(uid, ginfo);
                }
                Group group = extractGroup(rs);
                ginfo.getGroups().add(group);
				return null;
			}
        });
		return groupInfos;
	}

	@Override
	public LinkedList<Long> getGroupsOrder(long uid) {
		final LinkedList<Long> gids = new LinkedList<Long>();
		jdbcTemplateGroup.query(SELECT_GROUPS_ORDER, new Long[]{uid}, new RowMapper() {
			@Override
			public Object mapRow(ResultSet rs, int i) throws SQLException {
				String gidStr = rs.getString("gids");
				if (gidStr != null && gidStr.length() > 0) {
					String[] gidsAttr = gidStr.split(",");
					for (String gid : gidsAttr) {
						if (gid != null && gid.length() > 0) {
						    try {
						        long gidLong = Long.parseLong(gid);
						        // If several rows match the uid, their ids are appended one after
						        // another into the same list.
						        gids.add(gidLong);
						    } catch(NumberFormatException e) {
						        ApiLogger.warn("error gid in groups order: " + uid + " " + gid);
						    } catch(Exception e) {
						        ApiLogger.error("group id error:", e);
						    }
						}
					}
				}
                return null;
			}
        });
		return gids;
	}

	/**
	 * Users whose gids value is null or empty get no entry, while a value with no parseable ids
	 * gives an empty list. A second row for the same uid replaces the first with put.
	 */
	public Map<Long, LinkedList<Long>> getGroupsOrders(Long[] uids) {
		final Map<Long, LinkedList<Long>> groupInfos = new HashMap<Long, LinkedList<Long>>(uids.length);
		String sql = DaoUtil.createMutiGetSql(SELECT_GROUPS_ORDER_MULTI, uids.length);
		jdbcTemplateGroup.query(sql, uids, new RowMapper() {
			@Override
			public Object mapRow(ResultSet rs, int i) throws SQLException {
				long uid = rs.getLong("uid");
				String gidStr = rs.getString("gids");
				if (gidStr != null && gidStr.length() > 0) {
					String[] gidsAttr = gidStr.split(",");
					LinkedList<Long> gids = new LinkedList<Long>();
					for (String gid : gidsAttr) {
						if (gid != null && gid.length() > 0) {
						    try {
						        long gidLong = Long.parseLong(gid);
						        gids.add(gidLong);
						    } catch(NumberFormatException e) {
						        ApiLogger.warn("error gid in groups order: " + uid + " " + gid);
						    } catch(Exception e) {
                                ApiLogger.error("group id error:", e);
						    }
						}
					}
					groupInfos.put(uid, gids);
				}
                return null;
			}
        });
		return groupInfos;
	}

	/**
	 * Looks groups up by group id alone, in the order the database returns them.
	 */
	public List<Group> getGroupsById(final long uid, Long[] ids) {
		final List<Group> groupInfos = new ArrayList<Group>(ids.length);
		String sql = DaoUtil.createMutiGetSql(SELECT_GROUPS_BY_ID_MULTI, ids.length);
		jdbcTemplateGroup.query(sql, ids, new RowMapper() {
			@Override
			public Object mapRow(ResultSet rs, int i) throws SQLException {
                Group group = extractGroup(rs);
                groupInfos.add(group);
				return null;
			}
        });
		return groupInfos;
	}
	
	public List<Group> getGroupsById(Long[] ids) {
		// Delegates with uid 0.
		return getGroupsById(0, ids);
	}

	@Override
	public GroupMember getGroupMembers(long uid, long groupId) {
		final GroupMember groupMember = new GroupMember(uid, groupId);
		final List<Long> uids = new ArrayList<Long>();
		jdbcTemplateGroup.query(SELECT_GROUP_MEMBERS, new Long[]{uid, groupId}, new RowMapper() {
			@Override
			public Object mapRow(ResultSet rs, int i) throws SQLException {
				uids.add(rs.getLong("touid"));
                return null;
			}
        });
		if (uids.size() > 0) {
			groupMember.members = uids;
		}
		return groupMember;
	}

	/**
	 * Only the map's keys are bound, as group ids in the in-list; the values are not read.
	 */
	public Map<Long, GroupMember> getGroupMmebers(Map<Long, Long> groupidUids) {
		final Map<Long, GroupMember> groupMembers = new HashMap<Long, GroupMember>();;
		String sql = DaoUtil.createMutiGetSql(SELECT_GROUP_MEMBERS_MULTI, groupidUids.size());
		jdbcTemplateGroup.query(sql, groupidUids.keySet().toArray(), new RowMapper() {
			@Override
			public Object mapRow(ResultSet rs, int i) throws SQLException {
				long uid = rs.getLong("uid");
				long gid = rs.getLong("gid");
				// Results are keyed by group id, and the GroupMember's uid comes from the first
				// row seen for that group. Groups with no member rows are absent from the result.
				GroupMember gmember = groupMembers.get(gid);
				if (gmember == null) {
					gmember = new GroupMember(uid, gid);
					gmember.members = new ArrayList<Long>();
					groupMembers.put(gid, gmember);
				}
				gmember.members.add(rs.getLong("touid"));
                return null;
			}
        });
		return groupMembers;
	}
	
	@Override
	public Map<Long, List<Long>> getListedGroups(Long[] uids) {
		final Map<Long, List<Long>> userGroups = new HashMap<Long, List<Long>>();;
		// One fewer placeholder than the array length, because the first element binds the uid=?
		// parameter.
		String sql = DaoUtil.createMutiGetSql(SELECT_LISTED_GROUPS_MULTI, uids.length - 1);
		jdbcTemplateGroup.query(sql, uids, new RowMapper() {
			@Override
			public Object mapRow(ResultSet rs, int i) throws SQLException {
				long gid = rs.getLong("gid");
				long touid = rs.getLong("touid");
				List<Long> groups = userGroups.get(touid);
				// A target listed in several groups collects one gid per matching row; targets in
				// no group are absent from the map.
				if (groups == null) {
					groups = new ArrayList<Long>();
					userGroups.put(touid, groups);
				}
				groups.add(gid);
                return null;
			}
        });
		
		return userGroups;
	}

	public String getRemark(long fromuid, long touid) {
		// A ResultSetExtractor is used rather than a row mapper so that only the first row is read
		// and no row yields null.
		String remark = (String) jdbcTemplateGroup.query(SELECT_REMARK,new Long[] { fromuid, touid },
				new ResultSetExtractor() {
					@Override
					public Object extractData(ResultSet rs) throws SQLException, DataAccessException {
						if (rs.next()) {
							return rs.getString("remarkname");
						}
						return null;
					}
				});
		// Falls back to SinaUser.DEFAULT_REMARK both when no row exists and when the stored remark
		// is null.
		return remark != null ? remark : SinaUser.DEFAULT_REMARK;
	}

	public void setJdbcTemplateGroup(JdbcTemplate jdbcTemplateGroup) {
		this.jdbcTemplateGroup = jdbcTemplateGroup;
	}
	
	public JdbcTemplate getJdbcTemplateGroup() {
		return this.jdbcTemplateGroup;
	}
	
	/**
	 * Reads only gid, name and display, so any query passed through here must select those three
	 * columns; callers set uid or addTime themselves when needed.
	 */
	private Group extractGroup(ResultSet rs) throws SQLException {
		long gid = rs.getLong("gid");
		String name = rs.getString("name");
		int display = rs.getInt("display");
		Group group = new Group(gid, name, display);
		return group;
	}

	/**
	 * Like most write and lookup operations below, this throws UnsupportedOperationException at
	 * once, so callers must route those calls elsewhere.
	 */
	public boolean addGroup(long uid, long gid, String name, int display, long addTime) {
		throw new UnsupportedOperationException("Unsupported method addGroup");
	}

	public boolean updateGroup(long uid, long gid, String name, int display) {
		throw new UnsupportedOperationException("Unsupported method updateGroup");
	}
	
	@Override
	public boolean updateGroupName(long uid, long gid, String name) {
		throw new UnsupportedOperationException("Unsupported method updateGroupName");
	}

	public boolean updateGroupDisplay(long uid, long gid, int display) {
		throw new UnsupportedOperationException("Unsupported method updateGroupDisplay");
	}

	@Override
	public boolean delGroup(long uid, long gid) {
		throw new UnsupportedOperationException("Unsupported method delGroup");
	}
	
	@Override
	public boolean delMember(long gid, long uid, long[] touids) {
		throw new UnsupportedOperationException("Unsupported method delMember");
	}

	@Override
	public boolean delMember(long gid, long uid, long touid) {
		throw new UnsupportedOperationException("Unsupported method delMember");
	}

	@Override
	public boolean addGroupOrder(long uid, String gids) {
		throw new UnsupportedOperationException("Unsupported method addGroupOrder");
	}

	@Override
	public boolean addGroupToOrder(long uid, long gid) {
		throw new UnsupportedOperationException("Unsupported method addGroupToOrder");
	}

	@Override
	public boolean removeGroupFromOrder(long uid, long gid) {
		throw new UnsupportedOperationException("Unsupported method removeGroupFromOrder");
	}

	@Override
	public boolean updateGroupOrder(long uid, String gids) {
		throw new UnsupportedOperationException("Unsupported method updateGroupOrder");
	}

	@Override
	public boolean delGroupOrder(long uid) {
		throw new UnsupportedOperationException("Unsupported method delGroupOrder");
	}

	@Override
	public boolean addGroup(long fromUid, Group groupInfo) {
		throw new UnsupportedOperationException("Unsupported method addGroup");
	}

	@Override
	public boolean updateGroup(long fromUid, Group groupInfo) {
		throw new UnsupportedOperationException("Unsupported method updateGroup");
	}

	@Override
	public boolean addMember(long groupId, long fromUid, long toUid, String reason, long addTime) {
		throw new UnsupportedOperationException("Unsupported method addMember");
	}

	@Override
	public boolean updateGroupStatus(long fromUid, long groupId, int status) {
		throw new UnsupportedOperationException("Unsupported method updateGroupStatus");
	}

	@Override
	public int addMember(long[] groupIds, long fromUid, long toUid,
			String reason, long addTime) {
		throw new UnsupportedOperationException("Unsupported method addMember");
	}

	@Override
	public int addMember(long groupId, long fromUid, Member[] toUids,
			long addTime) {
		throw new UnsupportedOperationException("Unsupported method addMember");
	}
	
	public boolean addMember(long groupId, long fromUid, Member member, long addTime) {
		throw new UnsupportedOperationException("Unsupported method addMember");
	}

	public int addMember(long fromUid, Map<Long, Member[]> groupIdsMember,
			long addTime) {
		throw new UnsupportedOperationException("Unsupported method addMember");
	}
	
	/**
	 * Single-group lookup is not served here; getGroupsById is the query that reads groups by id.
	 */
	@Override
	public Group getGroupById(long fromUid, long groupId) {
		throw new UnsupportedOperationException("Unsupported method getGroupById");
	}
	
	@Override
	public long getGroupFirstMember(long fromUid, long groupId) {
		throw new UnsupportedOperationException("Unsupported method getGroupFirstMember");
	}

	@Override
	public boolean updateMember(long fromUid, long groupId, Member member) {
		throw new UnsupportedOperationException("Unsupported method updateMember");
	}

	/**
	 * Throws, unlike getGroupsById above, which does query by id.
	 */
	@Override
	public List<Group> getGroupsByIds(long fromUid, Long[] groupIds) {
		throw new UnsupportedOperationException("Unsupported method getGroupsByIds");
	}

	@Override
	public int addGroups(long userId, GroupInfo groups) {
		throw new UnsupportedOperationException("Unsupported method addGroups");
	}

	@Override
	public boolean addGroupsToOrder(long userId, GroupInfo groups) {
		throw new UnsupportedOperationException("Unsupported method addGroupsToOrder");
	}
	
	/**
	 * The one write method that does not throw: it returns false without touching the database.
	 */
	@Override
	public boolean updateMemberBatch(long fromUid, long groupId, Member[] members) {
		return false;
	}
	
	/**
	 * Throws; getGroupMembers is the member query that reads from the database.
	 */
	@Override
	public Set<Long> getGroupMember(long uid) {
	    throw new UnsupportedOperationException("Unsupported method getGroupMember");
	}

    /**
     * The reverse-membership methods from here to the end all throw UnsupportedOperationException.
     */
    @Override
    public boolean addMemberReverse(long groupId, long toUid, long fromUid, long addTime, int flag) {
        throw new UnsupportedOperationException("Unsupported method addMemberReverse");
    }

    @Override
    public boolean delMemberReverse(long groupId, long toUid, long fromUid) {
        throw new UnsupportedOperationException("Unsupported method delMemberReverse");
    }

    @Override
    public Map<Long, Long> listMemberReverse(long toUid, int cursor, int count, int flag) {
        throw new UnsupportedOperationException("Unsupported method listMemberReverse");
    }

    /**
     * Throws before any argument is used, so lastUid and count have no effect here.
     */
    @Override
    public SortedMap<Long, Long> listMemberReverseOrderbyUid(long toUid, long lastUid, int count, int flag) {
        throw new UnsupportedOperationException("Unsupported method listMemberReverseOrderbyUid");
    }
}
