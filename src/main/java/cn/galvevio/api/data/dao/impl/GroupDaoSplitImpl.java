/*
 * Persists users' groups in MySQL tables that can be spread over several databases and many
 * tables. There are four kinds of row: group info, group members, a per-owner comma-separated
 * group order, and a reverse index keyed by the member. Every statement names its table with the
 * $tsf$ placeholder, which generateTableName or generateTableNameByHash turns into a hash-suffixed
 * or plain name, while locateJdbcTemplate picks the database from the same routing uid. Multi-user
 * reads bucket ids by table hash and run one IN query per table. Values are bound through
 * PreparedStatementSetter callbacks, with text written as UTF-8 bytes and times kept as epoch
 * seconds. setJdbcTemplates must run before any query, because it fills the template list and
 * decides whether splitting is on.
 */
package cn.galvevio.api.data.dao.impl;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.ApiUtil;
import cn.galvevio.api.data.dao.GroupDao;
import cn.galvevio.api.data.dao.util.DaoUtil;
import cn.galvevio.api.data.dao.util.JdbcTemplate;
import cn.galvevio.api.data.model.GroupInfo;
import cn.galvevio.api.data.model.GroupInfo.Group;
import cn.galvevio.api.data.model.GroupMember;
import cn.galvevio.api.data.model.GroupMember.Member;
import cn.galvevio.api.data.switching.InternalSwitch;
import cn.galvevio.api.data.switching.InternalSwitchFactory;

import com.google.common.collect.Maps;
import com.weibo.graph.util.GenericUtil;

import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

/**
 * Implements GroupDao with no per-call state: the only mutable fields are the routing settings and
 * the template list set through the setters, which every method reads to route its statement.
 */
public class GroupDaoSplitImpl implements GroupDao {
    
    /**
     * Starting database count; setJdbcTemplates replaces it with the number of templates supplied.
     */
    private static final int DEFAULT_DATABASE_COUNT = 8;
    /**
     * Starting number of hashed tables per kind, replaceable through setTableCount; divided by the
     * database count it gives how many consecutive tables each database holds, 128 / 8 = 16 by
     * default.
     */
    private static final int DEFAULT_SPLIT_COUNT = 128;
	/**
	 * Placeholders per row in the multi-row group insert, matching the eight columns listed in
	 * INSERT_GROUPS_MULTI.
	 */
	private static final int DEFAULT_GROUP_FIELD_COUNT = 8;

	/**
	 * Placeholder inside every routed table name; String.replace treats it literally, so the
	 * dollar signs carry no regex meaning.
	 */
	private static final String TAB_SUFFIX = "$tsf$";

	
    /**
     * Rows come back oldest first by addtime, and getGroups keeps that order in its list.
     */
    private static final String SELECT_GROUPS = "SELECT `gid`, `name`, `display`, `addtime`, `status`, `description`, `tags` FROM `info_" + TAB_SUFFIX + "` WHERE `uid` = ? ORDER BY `addtime`";
    private static final String SELECT_GROUP = "SELECT `gid`, `name`, `display`, `addtime`, `status`, `description`, `tags` FROM `info_" + TAB_SUFFIX + "` WHERE `uid` = ? AND `gid` = ?"; 
    /**
     * One row per owner holds the whole group order as a comma-separated gids string.
     */
    private static final String SELECT_GROUPS_ORDER = "SELECT `gids` FROM `order_" + TAB_SUFFIX + "` WHERE `uid` = ?";
    /**
     * Left open after IN so DaoUtil.createMutiGetSql can append the placeholder list for one
     * table's uids.
     */
    private static final String SELECT_GROUPS_ORDER_MULTI = "SELECT `uid`, `gids` FROM `order_" + TAB_SUFFIX + "` WHERE `uid` IN ";
    
    //multi route SQL select
    private static final String SELECT_GROUPS_MULTI = "SELECT `uid`, `gid`, `name`, `display`, `addtime`, `status`, `description`, `tags` FROM `info_" + TAB_SUFFIX + "` WHERE `uid` IN";
    /**
     * Matches on gid alone; the table itself is picked from the owner's uid by the caller.
     */
    private static final String SELECT_GROUPS_BY_ID_MULTI = "SELECT `uid`, `gid`, `name`, `display`, `addtime`, `status`, `description`, `tags` FROM `info_" + TAB_SUFFIX + "` WHERE `gid` IN";
    /**
     * The first placeholder binds the owner and the IN list binds the members; getListedGroups
     * passes all of them in one array in that order.
     */
    private static final String SELECT_LISTED_GROUPS_MULTI = "SELECT `uid`, `gid`, `touid` FROM `member_" + TAB_SUFFIX + "` WHERE `uid` = ? AND `touid` IN";
    private static final String SELECT_GROUP_MEMBERS = "SELECT `touid`, `reason`, `addtime` FROM `member_" + TAB_SUFFIX + "` WHERE `uid` = ? AND `gid` = ?";
    private static final String SELECT_GROUP_MEMBERS_MULTI = "SELECT `uid`, `gid`, `touid`, `reason`, `addtime` FROM `member_" + TAB_SUFFIX + "` WHERE `gid` IN";
    /**
     * Returns every member of every group of the owner, which getGroupMember folds into a distinct
     * set.
     */
    private static final String SELECT_GROUP_MEMBERS_TOUID = "SELECT `touid` from `member_" + TAB_SUFFIX + "` WHERE `uid` = ?";
    /**
     * Has no table placeholder, so it always reads the single remark table on the owner's
     * database.
     */
    @Deprecated
    private static final String SELECT_REMARK = "SELECT `remarkname` FROM `attentionremark` WHERE `fromuid` = ? AND `touid` = ?";
    
	/**
	 * Under MySQL INSERT IGNORE a duplicate key is skipped without an error; the insert methods
	 * strip IGNORE in local mode, so duplicates do raise there.
	 */
	private static final String INSERT_GROUP_INFO = "INSERT IGNORE INTO `info_" + TAB_SUFFIX + "` (`gid`, `uid`, `name`, `display`, `addtime`) VALUES (?, ?, ?, ?, ?)";
	private static final String INSERT_GROUP_INFO_UP = "INSERT IGNORE INTO `info_" + TAB_SUFFIX + "` (`gid`, `uid`, `name`, `display`, `addtime`, `status`, `description`, `tags`) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
	
	
	/**
	 * Ends right after VALUES so createMultiInsertSql can append one placeholder tuple per group.
	 */
	private static final String INSERT_GROUPS_MULTI = "INSERT IGNORE INTO `info_" + TAB_SUFFIX + "` (`gid`, `uid`, `name`, `display`, `addtime`, `status`, `description`, `tags`) VALUES ";
	
	private static final String DELETE_GROUP_INFO = "DELETE FROM `info_" + TAB_SUFFIX + "` WHERE `gid` = ? AND `uid` = ?";
	private static final String UPDATE_GROUP_INFO = "UPDATE `info_" + TAB_SUFFIX + "` SET `name` = ?, `display` = ? WHERE `uid` = ? AND `gid` = ?";
	private static final String UPDATE_GROUP_INFO_NAME = "UPDATE `info_" + TAB_SUFFIX + "` SET `name` = ? WHERE `uid` = ? AND `gid` = ?";
	private static final String UPDATE_GROUP_INFO_DISPLAY = "UPDATE `info_" + TAB_SUFFIX + "` SET `display` = ? WHERE `uid` = ? AND `gid` = ?";
	private static final String UPDATE_GROUP_INFO_STATUS = "UPDATE `info_" + TAB_SUFFIX + "` SET `status` = ? WHERE `uid` = ? AND `gid` = ?";
	private static final String UPDATE_GROUP_INFO_UP = "UPDATE `info_" + TAB_SUFFIX + "` SET `name` = ?, `display` = ?, `status` = ?, `description` = ?, `tags` = ? WHERE `uid` = ? AND `gid` = ?";

	private static final String INSERT_GROUP_MEMBER_UP = "INSERT IGNORE INTO `member_" + TAB_SUFFIX + "` (`gid`, `uid`, `touid`, `addtime`, `reason`) VALUES (?, ?, ?, ?, ?)";
	
    private static final String DELETE_GROUP_MEMBER_SINGLE = "DELETE FROM `member_" + TAB_SUFFIX + "` WHERE `uid` = ? AND `gid` = ? AND `touid` = ?";
	/**
	 * The empty IN list is a marker: delMember either removes the whole AND clause or replaces the
	 * parentheses with literal ids.
	 */
	private static final String DELETE_GROUP_MEMBER = "DELETE FROM `member_" + TAB_SUFFIX + "` WHERE `uid` = ? AND `gid` = ? AND `touid` IN ()";
	private static final String UPDATE_GROUP_MEMBER_REASON = "UPDATE `member_"+ TAB_SUFFIX + "` SET `reason` = ? WHERE `gid` = ? AND `uid` = ? AND `touid` = ?";
	
	/**
	 * Chosen once, when the class loads, from the MODE system property, unlike the insert methods
	 * that read MODE on every call; outside local mode an existing order row has its gids
	 * overwritten instead of raising a duplicate error.
	 */
	private static final String INSERT_GROUP_ORDER = "local".equals(System.getProperty("MODE"))?
			"INSERT INTO `order_" + TAB_SUFFIX + "` (`uid`, `gids`) VALUES (?, ?)"
			:"INSERT INTO `order_" + TAB_SUFFIX + "` (`uid`, `gids`) VALUES (?, ?) ON DUPLICATE KEY UPDATE `gids` = VALUES(`gids`)";
			
	private static final String UPDATE_GROUP_ORDER = "UPDATE `order_" + TAB_SUFFIX + "` SET `gids` = ? WHERE `uid` = ?";
	private static final String DELETE_GROUP_ORDER = "DELETE FROM `order_" + TAB_SUFFIX + "` WHERE `uid` = ?";
	
	/**
	 * Reverse index keyed by the member and routed by toUid rather than the owner, so its rows
	 * live on the member's shard.
	 */
	private static final String INSERT_GROUP_MEMBER_REVERSE = "INSERT IGNORE INTO `member_reverse_" + TAB_SUFFIX + "` (`touid`, `uid`, `gid`, `addtime`,`flag`) VALUES(?, ?, ?, ?, ?)";
	private static final String DELETE_GROUP_MEMBER_REVERSE = "DELETE FROM `member_reverse_" + TAB_SUFFIX + "` WHERE `touid` = ? AND `uid` = ? AND `gid` = ?";
	/**
	 * Offset paging, newest rows first by id; the database must step over every row before the
	 * offset.
	 */
	private static final String SELECT_GROUP_MEMBER_REVERSE = "SELECT `uid`, `gid` FROM `member_reverse_" + TAB_SUFFIX + "` where `touid` = ? and `flag` = ?  ORDER BY `id` DESC LIMIT ?,?";
	/**
	 * Keyset paging: the caller passes the largest uid already seen, and the forced index serves
	 * the touid, flag and uid conditions together.
	 */
	private static final String SELECT_GROUP_MEMBER_REVERSE_NEW = "SELECT `uid`, `gid` FROM `member_reverse_" + TAB_SUFFIX + "` force index(idx_touid_flag_uid_gid) where `touid` = ? and `flag` = ?  and `uid` > ? ORDER BY `uid` ASC LIMIT ?";
	
	/**
	 * Only the two reverse-index reads consult this switch; when it is disabled they return an
	 * empty map, while the reverse writes still run.
	 */
	private static final InternalSwitch memberReverseDBSwitcher = InternalSwitchFactory.getInstance("memberReverseDBSwitcher", true);
	
	/**
	 * True only when more than one template was supplied; when false every table loses its suffix
	 * and every call uses the first template.
	 */
	private boolean split;
    private int databaseCount = DEFAULT_DATABASE_COUNT;
    private int tableCount = DEFAULT_SPLIT_COUNT;
	private int groupFieldCount = DEFAULT_GROUP_FIELD_COUNT;
	/**
	 * The position in this list is the database number computed by locateJdbcTemplate.
	 */
	private List<JdbcTemplate> jdbcTemplates;
	
    /**
     * Inserts one group info row on the owner's shard and returns false only when
     * DaoUtil.isDuplicateInsert recognises the error; other data errors are logged and rethrown.
     * Under INSERT IGNORE a duplicate is skipped silently, so true does not prove a row was
     * written.
     */
    public boolean addGroup(final long uid, final long gid, final String name, final int display, final long addTime) throws DataAccessException {
        try {
			// In local mode IGNORE is removed from the SQL, so a duplicate key raises an error and
			// reaches the duplicate branch below.
			locateJdbcTemplate(uid).update(generateTableName(
					(null != System.getProperty("MODE") && System.getProperty("MODE").equals("local"))?
					INSERT_GROUP_INFO.replace("IGNORE","") : INSERT_GROUP_INFO,
					uid), new PreparedStatementSetter() {
				@Override 
				public void setValues(PreparedStatement ps) throws SQLException {
					try {
						ps.setLong(1, gid);
						ps.setLong(2, uid);
						// The name is stored as UTF-8 bytes; every Java platform must support
						// UTF-8, so the encoding catch blocks in this class are not expected to
						// run.
						ps.setBytes(3, name.getBytes("UTF-8"));
						ps.setInt(4, display);
						// addTime is in epoch seconds and is multiplied into milliseconds, so 1500
						// becomes Timestamp(1500000); zero means the current time.
						if (0L != addTime) {
                            ps.setTimestamp(5, new Timestamp(addTime * 1000));
                        } else {
                            ps.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
                        }
					} catch (UnsupportedEncodingException e) {
						ApiLogger.warn("Failed insert group: " , e);
					}
				}
			});
		} catch (DataAccessException de) {
            if (DaoUtil.isDuplicateInsert(de)) {
                ApiLogger.error("Duplicate group info insert uid " + uid + " gid " + gid, de);
                return false;
            } else {
			    ApiLogger.error("Failed insert group info uid " + uid + " gid " + gid, de);
                throw de;
            }
		}
        return true;
    }
			

	/**
	 * Same insert as the five-argument addGroup, but it also writes status, description and tags,
	 * all taken from the Group object.
	 */
	@Override
	public boolean addGroup(long fromUid, GroupInfo.Group groupInfo) {
		 try {
			locateJdbcTemplate(fromUid).update(generateTableName(
					(null != System.getProperty("MODE") && System.getProperty("MODE").equals("local"))?
							INSERT_GROUP_INFO_UP.replace("IGNORE","") : INSERT_GROUP_INFO_UP,
							fromUid),new PreparedStatementSetter(){
						
						@Override
						public void setValues(PreparedStatement ps) throws SQLException {
							try {
								ps.setLong(1, groupInfo.id);
								ps.setLong(2, fromUid);
								ps.setBytes(3, groupInfo.name.getBytes("UTF-8"));
								ps.setInt(4, groupInfo.display);
								if(0L != groupInfo.addTime) {
									ps.setTimestamp(5, new Timestamp(groupInfo.addTime * 1000));
								}else {
									ps.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
								}
								ps.setInt(6,groupInfo.status);
								ps.setBytes(7, groupInfo.description.getBytes("UTF-8"));
								// Tags are joined with commas, so {"a","b"} is stored as "a,b"; a
								// null or empty array is stored as the empty string, which reads
								// back as null.
								ps.setBytes(8, convertTagsToStringObject(groupInfo.tags).getBytes("UTF-8"));
								
							} catch (UnsupportedEncodingException e) {
								ApiLogger.warn("Failed insert group: ", e);
							}
						}
				
			});
		} catch (DataAccessException de) {
			if (DaoUtil.isDuplicateInsert(de)) {
               
                ApiLogger.error(new StringBuilder(64).append("Duplicate group info insert fromUid ").append(fromUid).append(" groupId ").append(groupInfo.id), de);
                return false;
           } else {
			    ApiLogger.error(new StringBuilder(64).append("Failed insert group info uid ").append(fromUid).append(" groupId ").append(groupInfo.id), de);
 
               throw de;
           }
		}
		 return true;
	}

	/**
	 * Writes all of the user's groups in one multi-row INSERT and returns the count reported by
	 * update; a null or empty list, or a non-positive userId, returns 0 without touching the
	 * store.
	 */
	@Override
	public int addGroups(final long userId, final GroupInfo groups) throws DataAccessException {
		if (null == groups || null == groups.getGroups() || userId <= 0) {
        	return 0;
        }
		
        int result = 0;
        int groupCount = groups.getGroups().size();
        if (groupCount == 0) {
        	return 0;
        }
        try {
            // The SQL has one eight-placeholder tuple per group, so for three groups twenty-four
            // parameters are bound in the setter below.
            result = this.locateJdbcTemplate(userId).update(this.createMultiInsertSql(
            		this.generateTableName(
            		null != System.getProperty("MODE") && System.getProperty("MODE").equals("local")?
            		INSERT_GROUPS_MULTI.replace("IGNORE", ""):INSERT_GROUPS_MULTI,userId),
            		this.groupFieldCount, groupCount), new PreparedStatementSetter() {
                @Override
                public void setValues(final PreparedStatement ps) throws SQLException {
                    // One running parameter index spans all groups: the group at position k uses
                    // parameters 8k+1 to 8k+8.
                    int i = 1;
                    for (final Iterator<GroupInfo.Group> iterator = groups.getGroups().iterator(); iterator.hasNext();) {
                        final GroupInfo.Group group = (GroupInfo.Group)iterator.next();
                        if (null == group) {
                            // A null entry would leave its eight placeholders unbound, so the
                            // whole call is refused instead of skipping it.
                            throw new IllegalArgumentException("addGroups has an illegal argument groups in which it has null group that is not supported");
                        }
                        try {
                            ps.setLong(i++, group.id);
                            ps.setLong(i++, userId);
                            ps.setBytes(i++, group.name.getBytes("UTF-8"));
                            ps.setInt(i++, group.display);
                            if(0L != group.addTime) {
    							ps.setTimestamp(i++, new Timestamp(group.addTime * 1000));
    						}else {
    							ps.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
    						}
                            ps.setInt(i++, group.status);
    						ps.setBytes(i++, group.description.getBytes("UTF-8"));
    						ps.setBytes(i++, convertTagsToStringObject(group.tags).getBytes("UTF-8"));
                        }
                        catch (UnsupportedEncodingException e) {
                            ApiLogger.warn("Failed insert group: ", e);
                        }
                    }
                }  
            });
        }catch (DataAccessException de) {
            // A duplicate key is logged and swallowed, leaving result at 0; any other error
            // propagates.
            if (DaoUtil.isDuplicateInsert(de)) {
                ApiLogger.error(new StringBuilder(64).append("Duplicate groups insert for user=").append(userId), de);
            }
            else {
                ApiLogger.error(new StringBuilder(64).append("Failed insert groups for user=").append(userId), de);
                throw de;
            }
        }
        return result;
	}
		

	/**
	 * Rewrites name, display, status, description and tags of one group, matched by owner and gid;
	 * it returns true whenever no exception occurs, even if no row matched.
	 */
	@Override
	public boolean updateGroup(final long fromUid, final GroupInfo.Group groupInfo) {
        try {
			locateJdbcTemplate(fromUid).update(generateTableName(
					UPDATE_GROUP_INFO_UP,fromUid), new PreparedStatementSetter() {
				@Override
				public void setValues(PreparedStatement ps) throws SQLException {
					try {
						ps.setBytes(1, groupInfo.name.getBytes("UTF-8"));
						ps.setInt(2, groupInfo.display);
						ps.setInt(3, groupInfo.status);
						ps.setBytes(4, groupInfo.description.getBytes("UTF-8"));
						ps.setBytes(5, convertTagsToStringObject(groupInfo.tags).getBytes("UTF-8"));
						ps.setLong(6, fromUid);
						ps.setLong(7, groupInfo.id);
					} catch (UnsupportedEncodingException e) {
						ApiLogger.warn("Failed update group: " , e);
					}
				}
			});
		} catch (DataAccessException de) {
			ApiLogger.error(new StringBuilder(64).append("Failed update group info fromUid ").append(fromUid).append(" groupId ").append(groupInfo.id)
                                                               .append(" name ").append(groupInfo.name).append(" display ").append(groupInfo.display)
                                                               .append(" status ").append(groupInfo.status).append(" description ").append(groupInfo.description)
                                                               .append(" tags ").append(convertTagsToStringObject(groupInfo.tags)), de);
            throw de;
	    }
		return true;
	}


	/**
	 * Two-field form that changes only name and display, with the same routing and the same
	 * true-on-no-error result.
	 */
	public boolean updateGroup(final long uid, final long gid, final String name, final int display) throws DataAccessException {
        try {
			locateJdbcTemplate(uid).update(generateTableName(
					UPDATE_GROUP_INFO, uid), new PreparedStatementSetter() {
				@Override
				public void setValues(PreparedStatement ps) throws SQLException {
					try {
						ps.setBytes(1, name.getBytes("UTF-8"));
						ps.setInt(2, display);
						ps.setLong(3, uid);
						ps.setLong(4, gid);
					} catch (UnsupportedEncodingException e) {
						ApiLogger.warn("Failed update group: " , e);
					}
				}
			});
		} catch (DataAccessException de) {
            ApiLogger.error("Failed update group info uid " + uid + " gid " + gid + " name " + name + " display " + display, de);
            throw de;
		}
        return true;
	}
	

	/**
	 * Changes only the name; the WHERE clause binds uid before gid, following the statement's
	 * order.
	 */
	@Override
	public boolean updateGroupName(final long uid, final long gid, final String name) throws DataAccessException {
        try {
			locateJdbcTemplate(uid).update(generateTableName(
					UPDATE_GROUP_INFO_NAME, uid), new PreparedStatementSetter() {
				@Override
				public void setValues(PreparedStatement ps) throws SQLException {
					try {
						ps.setBytes(1, name.getBytes("UTF-8"));
						ps.setLong(2, uid);
						ps.setLong(3, gid);
					} catch (UnsupportedEncodingException e) {
						ApiLogger.warn("Failed update group: " , e);
					}
				}
			});
		} catch (DataAccessException de) {
            ApiLogger.error("Failed update group info uid " + uid + " gid " + gid + " name " + name, de);
            throw de;
		}
        return true;
	}
	
	/**
	 * Sets only the status column; nothing is encoded, so no encoding catch is needed.
	 */
	@Override
	public boolean updateGroupStatus(final long fromUid, final long groupId, final int status) throws DataAccessException {
        try {
			locateJdbcTemplate(fromUid).update(generateTableName(
					UPDATE_GROUP_INFO_STATUS, fromUid), new PreparedStatementSetter() {
				@Override
				public void setValues(final PreparedStatement ps) throws SQLException {
					ps.setInt(1, status);
    	            ps.setLong(2, fromUid);
    	            ps.setLong(3, groupId);
				}
			});
		} catch (DataAccessException de) {
            ApiLogger.error(new StringBuilder(64).append("Failed update group info fromUid ").append(fromUid).append(" groupId ").append(groupId)
                                                               .append(" status ").append(status), de);
            throw de;
		}
		return true;
	}

	/**
	 * Sets only the display flag; errors are logged and rethrown.
	 */
	public boolean updateGroupDisplay(final long uid, final long gid, final int display) throws DataAccessException {
        
	    try {
			locateJdbcTemplate(uid).update(generateTableName(
					UPDATE_GROUP_INFO_DISPLAY, uid), new PreparedStatementSetter() {
				@Override
				public void setValues(PreparedStatement ps) throws SQLException {
					ps.setInt(1, display);
    	            ps.setLong(2, uid);
    	            ps.setLong(3, gid);
				}
    	    });
		} catch (DataAccessException de) {
            ApiLogger.error("Failed update group info uid " + uid + " gid " + gid + " display " + display, de);
             throw de;
		}
		return true;
	}
	
	/**
	 * Deletes the info row only; the member rows and the order string are not touched here.
	 */
	@Override
	public boolean delGroup(final long uid, final long gid) throws DataAccessException {
		try {
			locateJdbcTemplate(uid).update(generateTableName(
					DELETE_GROUP_INFO, uid), new PreparedStatementSetter() {
						@Override
                        public void setValues(final PreparedStatement ps) throws SQLException {  
                            ps.setLong(1, gid);
    	                    ps.setLong(2, uid);
                        }
			});
		} catch (DataAccessException de) {
			ApiLogger.error("Failed delete group info gid " + gid + " uid " + uid, de);
            throw de;
		}
		return true;
	}

	/**
	 * Updates one member's reason and, unlike the group updates, reports whether a row actually
	 * changed; a non-positive owner or group id, or a null reason, returns false without a query.
	 */
	@Override
	public boolean updateMember(final long fromUid, final long groupId, final Member member) throws DataAccessException {
	    if (fromUid <= 0 || groupId <= 0 || null == member.getReason()) {
	        return false;
	    }
	    int result = 0;
        try {
        	result = locateJdbcTemplate(fromUid).update(generateTableName(UPDATE_GROUP_MEMBER_REASON, fromUid), new PreparedStatementSetter() {
    			public void setValues(PreparedStatement ps) throws SQLException {
                    try {
						ps.setBytes(1, member.getReason().getBytes("UTF-8"));
	    	            ps.setLong(2, groupId);
	    	            ps.setLong(3, fromUid);
	    	            ps.setLong(4, member.getToUid());
					} catch (UnsupportedEncodingException ue) {
						ApiLogger.warn("Failed update group member: " , ue);
					} 
                }
			});
        } catch (DataAccessException de) {
            ApiLogger.error(new StringBuilder(64).append("Failed update member for fromUid ").append(fromUid).append(" groupId ").append(groupId)
            		.append(" member info ").append(member));
            throw de;
        }
        // Zero affected rows, for instance a member that is not in the group, yields false.
        return result > 0;
	}
	
	/**
	 * Updates the reasons of many members of one group in a JDBC batch and returns true when the
	 * summed affected counts are positive.
	 */
	@Override
	public boolean updateMemberBatch(final long fromUid, final long groupId, final Member[] members) throws DataAccessException {
	    if (fromUid <= 0 || groupId <= 0 || null == members || !(members.length > 0)) {
	        return false;
	    }
	    
	    final List<Member> memberList = new ArrayList<Member>();
	    if (null != members) {
	    	for (Member member : members) {
	    		// Members that are null, lack a positive toUid or lack a reason are dropped here,
	    		// so the batch indexes below refer to memberList, not to the original array.
	    		if (null == member || member.getToUid() <= 0 || null == member.getReason()) {
	    			continue;
	    		}
		        memberList.add(member);
	    	}
	    }
	    
	    if (!(memberList.size() > 0)) {
	    	return false;
	    }
	    
	    int result = 0;
        int[] affected = null;
        try {
          // getBatchSize returns memberList.size(), so setValues is called once per kept member
          // with index 0 to size-1.
          affected= locateJdbcTemplate(fromUid).batchUpdate(generateTableName(UPDATE_GROUP_MEMBER_REASON,fromUid),
            		new BatchPreparedStatementSetter() {
						@Override
						public void setValues(PreparedStatement ps, int index) throws SQLException {
												
							try {
								ps.setBytes(1, memberList.get(index).getReason().getBytes("UTF-8"));
	                            ps.setLong(2, groupId);
	                            ps.setLong(3, fromUid);
	                            ps.setLong(4, memberList.get(index).getToUid());
	                           
	                        } catch (UnsupportedEncodingException ue) {
	                            ApiLogger.warn("Failed update group member: " , ue);
	                        }
	                        
						}
	
						@Override
						public int getBatchSize() {
							return memberList.size();
						}
				});
        } catch (DataAccessException de) {
            ApiLogger.error(new StringBuilder(64).append("Failed Batch update members for fromUid ").append(fromUid).append(" groupId ").append(groupId)
                    .append(" members info ").append(memberList));
            throw de;
        }  
        // The affected counts are summed: counts {1, 0, 1} give a result of 2 and the method
        // returns true.
        if (null != affected) {
        	for (int affect : affected) {
        		result = result + affect;
        	}
        }
         
        return result > 0;
	}

	/**
	 * Unpacks a Member into toUid and reason and delegates to the five-argument insert.
	 */
	public boolean addMember(long groupId, long fromUid, Member member, long addTime) throws DataAccessException {
		return this.addMember(groupId, fromUid, member.getToUid(), member.getReason(), addTime);
    }

	/**
	 * Inserts one member row on the owner's shard; unlike addGroup, a recognised duplicate counts
	 * as success and returns true.
	 */
	@Override
    public boolean addMember(final long groupId, final long fromUid, final long toUid, final String reason, final long addTime) throws DataAccessException {
        try {
			locateJdbcTemplate(fromUid).update(generateTableName(
					(null != System.getProperty("MODE") && System.getProperty("MODE").equals("local"))?
							INSERT_GROUP_MEMBER_UP.replace("IGNORE","") : INSERT_GROUP_MEMBER_UP,
							fromUid),new PreparedStatementSetter(){
						@Override
						public void setValues(PreparedStatement ps) throws SQLException {
							try {
								ps.setLong(1, groupId);
								ps.setLong(2, fromUid);
								ps.setLong(3, toUid);
								if (0L != addTime) {
									ps.setTimestamp(4, new Timestamp(addTime * 1000));
								} else {
									ps.setTimestamp(4,
											new Timestamp(System
													.currentTimeMillis()));
								}
								ps.setBytes(5, reason.getBytes("UTF-8"));
							} catch (UnsupportedEncodingException e) {
								ApiLogger.warn("Failed insert group member: ",
										e);
							}
						}
			});
		} catch (DataAccessException de) {
            if (DaoUtil.isDuplicateInsert(de)) {
                ApiLogger.error("Duplicate group member insert fromUid " + fromUid + " groupId " + groupId + " toUid " + toUid + " addTime " + addTime, de);
                return true;
            } else {
			    ApiLogger.error("Failed insert group member fromUid " + fromUid + " groupId " + groupId + " toUid " + toUid + " addTime " + addTime, de);
                throw de;
            }
		}
        return true;
        
    }

    /**
     * Adds several members to one group in a single multi-row INSERT. The ids and timestamp are
     * written into the SQL as literals, while each reason stays a bound parameter. Returns the
     * count from update, or 0 for a null or empty array.
     */
    @Override
    public int addMember(final long groupId, final long fromUid, final Member[] toUids, final long addTime){
        if (null == toUids || toUids.length == 0) {
            ApiLogger.info(new StringBuilder(32).append("Unsupported reasons for addMember ")
                                                .append("fromUid ").append(fromUid).append(" groupId ").append(groupId));
            return 0;
        }
        // Each member appends the tuple "(groupId, fromUid, toUid, 'timestamp', ?)" plus a comma,
        // following the column order gid, uid, touid, addtime, reason.
        StringBuilder values = new StringBuilder(64);
        for (Member toUid : toUids) {
            values.append("(");
            values.append(groupId).append(", ")
                  .append(fromUid).append(", ")
                  .append(toUid.getToUid());
            // Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.fffffffff form, quoted here so the
            // database parses it as a datetime literal.
            if(0L != addTime) {
				values.append(", ").append("'")
				.append(new Timestamp(addTime * 1000))
				.append("'");
			}else {
				values.append(", ").append("'")
				.append(new Timestamp(System.currentTimeMillis()))
				.append("'");
			}
			values.append(", ?");
            values.append("),");
        }
        // Drops the last comma: with members 5 and 7 in group 3 of owner 1 the text becomes "(3,
        // 1, 5, '...', ?),(3, 1, 7, '...', ?)".
        values.setLength(values.length()-1);
        
		// The single placeholder tuple of the template is replaced by the built list, so the SQL
		// carries exactly one ? per member.
		String sql = this.generateTableName(
				(null != System.getProperty("MODE") && System.getProperty("MODE").equals("local")) ?
						INSERT_GROUP_MEMBER_UP.replace("IGNORE", "") : INSERT_GROUP_MEMBER_UP,
						fromUid).replace("(?, ?, ?, ?, ?)", values.toString());
        int result = 0;
        try {
            result = this.locateJdbcTemplate(fromUid).update(sql,new PreparedStatementSetter() {
								public void setValues(final PreparedStatement ps) throws SQLException {
									// Parameter i+1 receives the reason of toUids[i], in the same
									// order in which the tuples were written.
									for (int i = 0; i != toUids.length; ++i) {
										try {
	                                           ps.setBytes(i+1, toUids[i].getReason().getBytes("UTF-8"));
	                                       }catch (UnsupportedEncodingException e) {
	                                           ApiLogger.warn("Failed insert group member: ", e);
	                                       }
									}
								}
			});
        }catch (DataAccessException de) {
            ApiLogger.error("Failed add group member " + sql, de);
            throw de;
        }
        return result;
    }

	/**
	 * Adds members to several groups of one owner in a single INSERT: the map goes from group id
	 * to the members to add, and entries with a null key or a null or empty array are skipped.
	 */
	public int addMember(final long fromUid, final Map<Long, Member[]> groupIdsMember, final long addTime) throws DataAccessException {
		if (null == groupIdsMember || fromUid <= 0 || groupIdsMember.size() == 0) {
        	ApiLogger.error("Illegal params for addMember: " + fromUid);
            return 0;
        }
        int result = 0;
        String sql = this.generateTableName(
				(null != System.getProperty("MODE") && System.getProperty("MODE").equals("local")) ?
						INSERT_GROUP_MEMBER_UP.replace("IGNORE", "") : INSERT_GROUP_MEMBER_UP,
        				fromUid);
        StringBuilder values = new StringBuilder(128);;
        // The iteration order of the key set decides the tuple order; reasonsList records the
        // reasons in the same pass, so the k-th ? still gets the k-th member's reason.
        Set<Long> groupIds = groupIdsMember.keySet();
        final List<String> reasonsList = new ArrayList<String>();
        //traverse the map's structure to get the sql statement.
        for (Long groupId : groupIds) {
        	if (null != groupId && null != groupIdsMember.get(groupId) && groupIdsMember.get(groupId).length > 0) {
        		Member[] members = groupIdsMember.get(groupId);
        		for (Member m : members) {
        			values.append("(");
                    values.append(groupId).append(", ")
                	       .append(fromUid).append(", ")
                    	   .append(m.getToUid());
                    if(0L != addTime) {
	                        values.append(", ").append("'")
	                        .append(new Timestamp(addTime * 1000))
	          				.append("'");
	                    }else {
	                        values.append(", ").append("'")
	                        .append(new Timestamp(System.currentTimeMillis()))
	                        .append("'");
	                    }
	                    values.append(", ")
	                    .append("?")
	                    .append(")")
	                    .append(",");
	                    
	                    reasonsList.add(m.getReason());
        		}
        	}
        }

        // Removes the trailing comma before the tuples are spliced into the template.
        values.setLength(values.length()-1);
        sql = sql.replace("(?, ?, ?, ?, ?)", values.toString());
        try {
        	result = this.locateJdbcTemplate(fromUid).update(sql, new PreparedStatementSetter() {
                @Override
                public void setValues(final PreparedStatement ps) throws SQLException {
                	Iterator<String> iter = reasonsList.iterator();
                	String r = null;
                	// JDBC parameters are 1-based, and i advances once per recorded reason.
                	int i = 1;
                	while(iter.hasNext()) {
                		r = iter.next();
                		try{
                			ps.setBytes(i, r.getBytes("UTF-8"));
                		}catch (UnsupportedEncodingException e) {
                            ApiLogger.warn("Failed insert group member: ", e);
                        }
                		i = i + 1;
                	}
                }
            });
        }catch (DataAccessException de) {
            ApiLogger.error("Failed add group member " + sql, de);
            throw de;
        }
        return result;
	}
	
    /**
     * Puts one member into several groups of the owner at once, one tuple per group id with the
     * same toUid, reason and time. It returns 0 without a query when the array is null or empty,
     * or when fromUid equals toUid.
     */
    @Override
    public int addMember(final long[] groupIds, final long fromUid, final long toUid, final String reason, final long addTime) throws DataAccessException {
    	if (null == groupIds || groupIds.length == 0 || fromUid == toUid) {
            return 0;
        }
        
        int result = 0;
        String sql = this.generateTableName(
				(null != System.getProperty("MODE") && System.getProperty("MODE").equals("local")) ?
						INSERT_GROUP_MEMBER_UP.replace("IGNORE", "") : INSERT_GROUP_MEMBER_UP,
        				fromUid);
        StringBuilder values = new StringBuilder(128);
        for (long groupId : groupIds) {
        	values.append("(");
            values.append(groupId).append(", ")
            	  .append(fromUid).append(", ")
            	  .append(toUid);
            if(0L != addTime) {
                values.append(", ").append("'")
                .append(new Timestamp(addTime * 1000))
  				.append("'");
            }else {
                values.append(", ").append("'")
                .append(new Timestamp(System.currentTimeMillis()))
                .append("'");
            }
            values.append(", ")
            .append("?")
            .append(")")
            .append(",");
                    
    		
        }

        values.setLength(values.length()-1);
        sql = sql.replace("(?, ?, ?, ?, ?)", values.toString());
        
        try {
            result = this.locateJdbcTemplate(fromUid).update(sql, new PreparedStatementSetter() {
                @Override
                public void setValues(final PreparedStatement ps) throws SQLException {
                	for (int i = 0; i != groupIds.length; ++i) {
        				try {
        					// A null reason is stored as empty bytes rather than SQL NULL.
        					ps.setBytes(i + 1, null != reason ? reason.getBytes("UTF-8") : "".getBytes("UTF-8")); 
                        } catch (UnsupportedEncodingException e) {
                            ApiLogger.warn("Failed insert group member: ", e);
                        } 
        			}
                }
            });
        } catch (DataAccessException de) {
            ApiLogger.error("Failed add group member " + sql, de);
            throw de;
        }
        return result;
    }
	
    /**
     * Deletes members of one group. With touids null the IN clause is removed, so every member row
     * of that group is deleted; otherwise the ids are written into the IN list as literals.
     * Returns true when any row was deleted.
     */
    @Override
    public boolean delMember(final long gid, final long uid, final long[] touids) throws DataAccessException {
    	String sql = null;
    	if (null == touids) {
    		sql = this.generateTableName(DELETE_GROUP_MEMBER, uid)
					.replace("`uid` = ?", "`uid` = " + uid)
					.replace("`gid` = ?", "`gid` = " + gid)
					.replace(" AND `touid` IN ()", "");
    	} else {
    		// For touids {5, 7} this builds "(5, 7)": each id is followed by ", " and the last
    		// separator is cut before the closing parenthesis.
    		StringBuilder values = new StringBuilder(64);
            values.append("(");
    		for (long touid : touids) {
    			values.append(touid).append(", ");
    		}
    		values.setLength(values.length() - 2);
    		values.append(")");
    		sql = this.generateTableName(DELETE_GROUP_MEMBER, uid)
    					.replace("`uid` = ?", "`uid` = " + uid)
    					.replace("`gid` = ?", "`gid` = " + gid)
    					.replace("()", values.toString());
    	}
    	int result = 0;
    	try {
    		// No placeholders remain in the SQL, so update is called without a setter.
    		result = this.locateJdbcTemplate(uid).update(sql);
    		return result > 0;
    	} catch (DataAccessException de) {
    		ApiLogger.error("Failed delete group member " + sql, de);
    		throw de;
    	}
    }
    
	/**
	 * Deletes a single member row by owner, group and member; returns true whenever no exception
	 * occurs, even if the member was absent.
	 */
	@Override
	public boolean delMember(final long gid, final long uid, final long touid) throws DataAccessException {
		String sql = generateTableName(DELETE_GROUP_MEMBER_SINGLE,uid);
        try {
            locateJdbcTemplate(uid).update(sql, new PreparedStatementSetter() {
                @Override
                public void setValues(final PreparedStatement ps) throws SQLException {
        				ps.setLong(1, uid);
        	            ps.setLong(2, gid);
        	            ps.setLong(3, touid);
                }
            });
        }
        catch (DataAccessException de) {
            ApiLogger.error("Failed delete group member " + sql, de);
           throw de;
        }
		return true;
	}

	/**
	 * Writes a reverse-index row on the member's shard; every data error, duplicate or not, is
	 * logged and swallowed, so callers only ever see false.
	 */
	@Override
	public boolean addMemberReverse(final long groupId, final long toUid, final long fromUid, final long addTime,final int flag) {
		int result = 0;
		try {
			result = locateJdbcTemplate(toUid).update(generateTableName(
					(null != System.getProperty("MODE") && System.getProperty("MODE").equals("local")) ?
							INSERT_GROUP_MEMBER_REVERSE.replace("IGNORE", "") : INSERT_GROUP_MEMBER_REVERSE,
							toUid), new PreparedStatementSetter() {
						public void setValues(PreparedStatement ps) throws SQLException {
							ps.setLong(1, toUid);
							ps.setLong(2, fromUid);
							ps.setLong(3, groupId);
							if (0L != addTime) {
								// Seconds, as in the other inserts.
								ps.setTimestamp(4, new Timestamp(addTime * 1000));
                            } else {
                                ps.setTimestamp(4,
                                        new Timestamp(System.currentTimeMillis()));
                            }
							ps.setInt(5, flag);
                        }
			});
		} catch (DataAccessException de) {
            if (DaoUtil.isDuplicateInsert(de)) {
                ApiLogger.error("Duplicate group member reverse insert fromUid " + fromUid + " groupId " + groupId + " toUid " + toUid + " addTime " + addTime, de);
            } else {
                ApiLogger.error("Failed insert group member reverse fromUid " + fromUid + " groupId " + groupId + " toUid " + toUid + " addTime " + addTime, de);
            }
		}
		// A row skipped by INSERT IGNORE affects nothing and therefore gives false.
		return result > 0;
	}

	/**
	 * Removes one reverse-index row; as with the insert, errors are logged and become false
	 * instead of propagating.
	 */
	@Override
	public boolean delMemberReverse(final long groupId, final long toUid, final long fromUid) {
		String sql = generateTableName(DELETE_GROUP_MEMBER_REVERSE, toUid);
		int result = 0;
		try {
			result = locateJdbcTemplate(toUid).update(sql, new PreparedStatementSetter() {
				public void setValues(PreparedStatement ps) throws SQLException {
					ps.setLong(1, toUid);
					ps.setLong(2, fromUid);
					ps.setLong(3, groupId);
				}
			});
		} catch (DataAccessException de) {
			ApiLogger.error("Failed delete group member reverse" + sql, de);
		}
		return result > 0;
	}

	/**
	 * Pages through one member's reverse index, mapping each owner uid to a group id; the query
	 * returns rows newest first, but the HashMap keeps no order.
	 */
	@Override
	public Map<Long, Long> listMemberReverse(final long toUid, final int cursor, final int count,final int flag) {
		String sql = generateTableName(SELECT_GROUP_MEMBER_REVERSE, toUid);
		final Map<Long,Long> result = new HashMap<Long,Long>(count);
		// The query is skipped when the switch is off, and the empty map then looks the same as a
		// member with no rows.
		if(!memberReverseDBSwitcher.isEnabled()) {
			return result;
		}
		
		try {
			locateJdbcTemplate(toUid).query(sql,
					new PreparedStatementSetter(){
						@Override
						public void setValues(PreparedStatement ps) throws SQLException {
							ps.setLong(1, toUid);
							ps.setInt(2, flag);
							// cursor is the row offset and count the page size, so cursor 20 with
							// count 10 reads rows 21 to 30.
							ps.setInt(3, cursor);
							ps.setInt(4, count);
						}
			}, new RowMapper(){

				@Override
				public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
					// mapRow fills the shared map and returns null; a uid appearing in several
					// rows keeps the gid of the last row read.
					result.put(rs.getLong(1), rs.getLong(2));
					return null;
				}
				
			});
		} catch (DataAccessException de) {
			ApiLogger.error("Failed select group member reverse" + sql, de);
		}
		return result;
	}
	
	
	/**
	 * Keyset variant: returns up to count owner-to-group pairs with uid above lastUid, ascending;
	 * passing the largest key of one page as lastUid fetches the next page.
	 */
	@Override
	public SortedMap<Long, Long> listMemberReverseOrderbyUid(final long toUid, final long lastUid, final int count, final int flag) {
		String sql = generateTableName(SELECT_GROUP_MEMBER_REVERSE_NEW, toUid);
		final SortedMap<Long,Long> result = Maps.newTreeMap();
		if(!memberReverseDBSwitcher.isEnabled()) {
			return result;
		}
		
		try {
			locateJdbcTemplate(toUid).query(sql,
					new PreparedStatementSetter(){
						@Override
						public void setValues(PreparedStatement ps) throws SQLException {
							ps.setLong(1, toUid);
							ps.setInt(2, flag);
							ps.setLong(3, lastUid);
							ps.setInt(4, count);
						}
			}, new RowMapper(){
				@Override
				public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
					// The TreeMap keeps keys in ascending uid order, matching the ORDER BY, so its
					// last key is the next cursor.
					result.put(rs.getLong(1), rs.getLong(2));
					return null;
				}
				
			});
		} catch (DataAccessException de) {
			ApiLogger.error("Failed select group member reverse" + sql, de);
		}
		return result;
	}

	/**
	 * Appends a group id to the owner's order string by read-modify-write: read the list, trim it
	 * when it holds 20 or more ids, append the id if absent, then insert or update the row.
	 * Returns true only when the id was added and the write succeeded.
	 */
	@Override
	public boolean addGroupToOrder(long fromUid, long groupId) throws DataAccessException {
		
		boolean succ = false;
		boolean isChange = false;
		boolean isShrinked = false;
		
		//fetch the group order of specific group and add current group into list's tail
		List<Long> groupOrder = getGroupsOrder(fromUid);
        try {
        	// At 20 ids shrinkGroupOrder drops any id not among the owner's current groups as read
        	// by getGroups; convertGroupOrderToStringObject keeps only the first 20 ids in any
        	// case.
        	if(groupOrder.size()>= 20){
        		isShrinked = shrinkGroupOrder(fromUid,groupOrder);
        	}
        	if (!groupOrder.contains(groupId)) {
        		isChange = groupOrder.add(groupId); 
        	}
		} catch (NumberFormatException ne) {
			ApiLogger.warn("GroupDaoSplitImpl.addGroupToOrder failed due to Invalid Group ID " + groupId);
		}
		
		//if not exist, then update the group order to the database
		if (isChange) {
			String order = convertGroupOrderToStringObject(groupOrder);
			// Size 1 after adding means the stored list was empty, so the row is inserted; an
			// existing row holding an empty string also lands here, and outside local mode the ON
			// DUPLICATE KEY clause then updates it.
			if (groupOrder.size() == 1) {
				succ = addGroupOrder(fromUid, order);
			} else {
				succ = updateGroupOrder(fromUid, order);
			}
		}else if (!isChange && isShrinked){
			String order = convertGroupOrderToStringObject(groupOrder);
			updateGroupOrder(fromUid, order);
		}
		
		return succ;
	}

	/**
	 * Same read-modify-write as addGroupToOrder for a batch of groups: null groups are skipped,
	 * ids already present keep their place, and new ids go to the tail in list order.
	 */
	@Override
	public final boolean addGroupsToOrder(long userId, GroupInfo groups) throws DataAccessException {
		if (userId <= 0 || null == groups || null == groups.getGroups()) {
		    return false;
		}
		    
		List<Group> currentGroups = groups.getGroups();
		// An empty list counts as success without touching the store, while null arguments return
		// false.
		if (currentGroups.size() == 0) {
		    return true;
		}
        
        boolean succ = false;
        boolean isShrinked = false;
        boolean isChange = false;
        //fetch the group order of specific group and add current group into list's tail
        List<Long> groupOrder = getGroupsOrder(userId);
        if(groupOrder.size()>= 20){
        	isShrinked = shrinkGroupOrder(userId,groupOrder);
        }
        for (final Iterator<GroupInfo.Group> iterator = currentGroups.iterator(); iterator.hasNext();) {
        	final GroupInfo.Group group = iterator.next();
        	if (null == group) {
        		continue;
        	}
        	// group.id is boxed to Long, so contains compares by value against the parsed ids.
        	if (!groupOrder.contains(group.id)) {
        		final boolean affected = groupOrder.add(group.id);
        		if (affected && !isChange) {
        			isChange = true;
        		}
        	}
        }
        // Same write rule as addGroupToOrder: size 1 inserts, anything larger updates.
        if(isChange){
        	String order = convertGroupOrderToStringObject(groupOrder);
        	if(groupOrder.size() == 1){
        		succ = addGroupOrder(userId,order);
        	}else{
        		succ = updateGroupOrder(userId,order);
        	}
        }else if(!isChange && isShrinked){
        	String order = convertGroupOrderToStringObject(groupOrder);
        	this.updateGroupOrder(userId,order);
        }
		return succ;
	}
	
	 
	/**
     * compact the group order record for specific user
     * @param uid owner id
     * @param groupOrder present group order record list
     * @return the boolean mark flag whether cut off the order list
     */
    private boolean shrinkGroupOrder(final long uid, final List<Long> groupOrder){
    	// Returns true only when at least one id was removed; if the user has no groups the list
    	// is left unchanged rather than emptied.
    	boolean isAffected = false;
    	if(null != groupOrder && groupOrder.size() > 0){
    		// The owner's current groups are the reference, and the caller's list is changed in
    		// place: order [4, 9, 12] with groups {4, 12} becomes [4, 12].
    		GroupInfo info = this.getGroups(uid);
    		if(null != info){
    			List<Group> groups = info.getGroups();
    			if(groups.size() > 0){
    				Set<Long> baseSets = new HashSet<Long>(groups.size());
    				for(Group g : groups){
    					baseSets.add(g.id);
    				}
    				Iterator<Long> iter = groupOrder.iterator();
    		    	while(iter.hasNext()){
    		    		Long next = iter.next();
    		    		if(!baseSets.contains(next)) {
    		    			iter.remove();
    		    			if(!isAffected){
    		    				isAffected = true;
    		    			}
    		    		}
    		    	}  
    			}
    		}
    	}
    	return isAffected;
    }
    

	/**
	 * Removes one id from the owner's order and writes the rest back; returns false when the id
	 * was not in the list.
	 */
	@Override
	public boolean removeGroupFromOrder(long fromUid, long groupId) throws DataAccessException {
		boolean succ = false;
		
		List<Long> groupOrder = getGroupsOrder(fromUid);
		
		// Removes only the first occurrence by value, so an id listed twice keeps its second copy.
		boolean isChanged = groupOrder.remove(Long.valueOf(groupId));
		
		// Removing the last id leaves an empty list, which converts to the empty string and is
		// written as such, keeping the row.
		if (isChanged) {
			String order = convertGroupOrderToStringObject(groupOrder);
			succ = updateGroupOrder(fromUid, order);
		}
		
		return succ;
	}

	/**
	 * Inserts the order row. Outside local mode an existing row is overwritten through ON
	 * DUPLICATE KEY UPDATE; in local mode a duplicate recognised by DaoUtil returns false.
	 */
	@Override
	public boolean addGroupOrder(final long uid, final String gids) throws DataAccessException {
		try {
			locateJdbcTemplate(uid).update(generateTableName(INSERT_GROUP_ORDER, uid),
			        new PreparedStatementSetter() {
                        @Override
                        public void setValues(final PreparedStatement ps) throws SQLException {
					        ps.setLong(1, uid);
					        ps.setString(2, gids);
                        }
					});
		} catch (DataAccessException de) {
		    if (DaoUtil.isDuplicateInsert(de)) {
                ApiLogger.error("Duplicate group order insert uid " + uid + " gids " + gids, de);
                return false;
            } else {
		        ApiLogger.error("Failed insert group order uid " + uid + " gids " + gids, de);
	            throw de;
		    }
		}
		return true;
	}
	
	/**
	 * Overwrites gids of an existing row; when no row exists nothing is written, yet the method
	 * returns true.
	 */
	@Override
    public boolean updateGroupOrder(final long uid, final String gids) throws DataAccessException {
        try {
			locateJdbcTemplate(uid).update(generateTableName(UPDATE_GROUP_ORDER, uid), new PreparedStatementSetter() {
				@Override
				public void setValues(PreparedStatement ps) throws SQLException {
					ps.setString(1, gids);
    	            ps.setLong(2, uid);
				}
			});
		} catch (DataAccessException de) {
            ApiLogger.error("Failed update group order uid " + uid + " gids " + gids, de);
             throw de;
		}
		return true;
	}

	/**
	 * Deletes the owner's whole order row, returning true unless an error is thrown.
	 */
	@Override
    public boolean delGroupOrder(final long uid) throws DataAccessException {
        try {
			locateJdbcTemplate(uid).update(generateTableName(DELETE_GROUP_ORDER, uid), new PreparedStatementSetter() {
				@Override
				public void setValues(PreparedStatement ps) throws SQLException {
					ps.setLong(1, uid);
				}
			});
		} catch (DataAccessException de) {
            ApiLogger.error("Failed delete group order uid " + uid, de);
             throw de;
		}
	    return true;
    }

	/**
	 * Loads all groups of one owner in addtime order, dropping rows whose id is not positive or
	 * whose name is blank; the result always carries a list, empty when nothing matched.
	 */
	@Override
    public GroupInfo getGroups(final long uid) throws DataAccessException {
	    GroupInfo groupInfo = new GroupInfo();
	    final List<Group> groups = new ArrayList<Group>();
	    
		locateJdbcTemplate(uid).query(generateTableName(SELECT_GROUPS, uid), new Long[] {uid}, new RowMapper(){
			@Override
            public Object mapRow(ResultSet rs, int i) throws SQLException {
				Group group = extractGroup(rs);
				// mapRow collects into the outer list and returns null, so the value returned by
				// query itself is not used.
				if (group.id <= 0 || group.name.trim().isEmpty()) {
				    return null;
				}
                // extractGroup cannot set the owner because the single-user SELECT has no uid
                // column.
                group.uid = uid;
	            groups.add(group);
	            return null;
			}
		});
		
		if (groups.size() > 0) {
		    groupInfo.setGroups(groups);
		} else {
		    groupInfo.setGroups(new ArrayList<Group>());
		}
        
		return groupInfo;
	}


    /**
     * Loads groups for many owners: uids are bucketed by table hash, each bucket becomes one IN
     * query on its database, and rows are collected per uid. Unlike the single-user form, rows are
     * not filtered by id or name, and owners with no rows are absent from the map.
     */
    public Map<Long, GroupInfo> getGroups(final Long[] uids) throws DataAccessException {
        if(uids == null || uids.length < 1) {
            return Collections.emptyMap();
        }

        final Map<Long, GroupInfo> groupInfos = new HashMap<Long, GroupInfo>(uids.length);
        String sql = null;
        Map<String,Set<Long>> hashGroups = getMutiTableUid(uids);

        Set<Long> uidTemp = null;
        for(String hash : hashGroups.keySet()){
            uidTemp = hashGroups.get(hash);
            if(uidTemp != null && uidTemp.size() >= 1){
                // DaoUtil.createMutiGetSql is given the bucket size, so the placeholder count
                // matches the uids bound from uidTemp.
                sql = DaoUtil.createMutiGetSql(generateTableNameByHash(SELECT_GROUPS_MULTI, hash), uidTemp.size());
                this.locateJdbcTemplateByHashString(hash).query(sql, uidTemp.toArray(), new RowMapper(){
                    @Override
                    public Object mapRow(ResultSet rs, int i) throws SQLException {
                        long uid = rs.getLong("uid");
                        GroupInfo ginfo = groupInfos.get(uid);
                        // The first row seen for a uid creates its GroupInfo; later rows append to
                        // the same list.
                        if(ginfo == null){
                            ginfo = new GroupInfo();
                            ginfo.setGroups(new ArrayList<Group>());
                            groupInfos.put(uid, ginfo);
                        }
                        Group group = extractGroup(rs);
                        group.uid = uid;
                        ginfo.getGroups().add(group);
                        return null;
                    }
                });
            }
        }
        return groupInfos;
    }




    /**
     * Reads the owner's order string and parses it into ids in stored order; a missing row or an
     * empty string yields an empty list.
     */
    @Override
	public LinkedList<Long> getGroupsOrder(long uid) throws DataAccessException {
		final LinkedList<Long> gids = new LinkedList<Long>();
		
		locateJdbcTemplate(uid).query(generateTableName(SELECT_GROUPS_ORDER, uid), new Long[] {uid}, new RowMapper(){
			@Override
            public Object mapRow(ResultSet rs, int i) throws SQLException {
        		String gidStr = rs.getString("gids");
        		if (gidStr != null && gidStr.length() > 0) {
        			// Empty pieces are skipped, which absorbs the leading comma written by
        			// convertGroupOrderToStringObject: ",4,9" splits into "", "4", "9" and yields
        			// [4, 9]. A non-numeric piece throws NumberFormatException.
        			for (String gid : gidStr.split(",")) {
        				if (gid != null && gid.length() > 0) {
        					gids.add(Long.parseLong(gid));
        				}
        			}
        		}
        		return null;
			}
		});
		
		return gids;
	}
	
    /**
     * Batch form of getGroupsOrder, bucketed by table hash like getGroups(Long[]); owners with no
     * row or an empty string are left out of the map.
     */
    public Map<Long, LinkedList<Long>> getGroupsOrders(Long[] uids) throws DataAccessException {
        if(uids == null || uids.length < 1) {
            return Collections.emptyMap();
        }

        final Map<Long, LinkedList<Long>> groupInfos = new HashMap<Long, LinkedList<Long>>(uids.length);
        String sql = null;
        Map<String, Set<Long>> hashGroups = getMutiTableUid(uids);

        Set<Long> uidTemp = null;
        for (String hash : hashGroups.keySet()) {
            uidTemp = hashGroups.get(hash);
            if (uidTemp != null && uidTemp.size() >= 1) {
                sql = DaoUtil.createMutiGetSql(generateTableNameByHash(SELECT_GROUPS_ORDER_MULTI, hash), uidTemp.size());
                this.locateJdbcTemplateByHashString(hash).query(sql, uidTemp.toArray(new Long[0]), new RowMapper() {
                    @Override
                    public Object mapRow(ResultSet rs, int i) throws SQLException {
                        long uid = rs.getLong("uid");
                        String gidStr = rs.getString("gids");
                        if (gidStr != null && gidStr.length() > 0) {
                            String[] gidsAttr = gidStr.split(",");
                            LinkedList<Long> gids = new LinkedList<Long>();
                            for (String gid : gidsAttr) {
                                if (gid != null && gid.length() > 0) {
                                    gids.add(Long.parseLong(gid));
                                }
                            }
                            groupInfos.put(uid, gids);
                        }
                        return null;
                    }
                });
            }
        }
        return groupInfos;
    }

	/**
	 * Kept for the interface and always returns null.
	 */
	@Deprecated
	public List<Group> getGroupsById(Long[] ids) {
		return null;
	}

	
	/**
	 * Reads one group of an owner through a ResultSetExtractor that looks only at the first row;
	 * returns null when no row matches.
	 */
	@Override
	public Group getGroupById(final long fromUid, final long groupId) throws DataAccessException {
	    String sql = generateTableName(SELECT_GROUP, fromUid);
	    Group group = null;
	    try {
			group = (Group) locateJdbcTemplate(fromUid).query(sql,new PreparedStatementSetter(){
					@Override
					public void setValues(PreparedStatement ps) throws SQLException {
						ps.setLong(1, fromUid);
						ps.setLong(2, groupId);
					}
			}, new ResultSetExtractor(){
				@Override
				public Object extractData(ResultSet rs) throws SQLException, DataAccessException {
				   Group group = null;
				   if(null != rs && rs.next()){
					   try{
			   					long groupId = rs.getLong("gid");
			   					String name = new String(rs.getBytes("name"), "UTF-8");
			   					int display = rs.getInt("display");
			   					// addtime is turned back into epoch seconds, the unit the inserts
			   					// multiply by 1000.
			   					long addTime = rs.getTimestamp("addtime").getTime() / 1000;
			   					int status = rs.getInt("status");
			   					String description = new String(rs.getBytes("description"), "UTF-8");
			   					String[] tags = convertStringTagsToStringArray(new String(rs.getBytes("tags"), "UTF-8"));
			   					group = new Group(groupId, fromUid, name, display, status, description, tags, addTime);

			   		   } catch (UnsupportedEncodingException e) {
			   			 ApiLogger.warn("Failed get group: " , e);
			   		   } 
				   }
				   return group;
				}				
			}
		);
	    } catch (DataAccessException de) {
	        ApiLogger.error(new StringBuilder(64).append("getGroup error for fromUid ").append(fromUid).append(" groupId ").append(groupId), de);
	        throw de;
	    }
	   
		return group;
	}
	
	/**
	 * Loads the group's members, sorts them by Member's natural order and returns the toUid of the
	 * last one, or 0 when the group has no members.
	 */
	@Override
	public long getGroupFirstMember(long fromUid,long groupId) throws DataAccessException {
		GroupMember members = this.getGroupMembers(fromUid, groupId);
		Member[] mems = members.getGroupMembers();
	    if (mems.length == 0) {
	        return 0L;
	    }
	    Arrays.sort(mems);
	    Member firstMember = mems[mems.length - 1];
	    long firstId = 0L;
	    if (null != firstMember) {
	    	 firstId = firstMember.getToUid();
	    }
	   
	    return firstId;
	}

	/**
	 * Returns one Group per requested id, in the order of groupIds: ids found are filled from the
	 * database and missing ones get an empty Group, so result index i always matches groupIds[i].
	 * Null groupIds returns an empty list.
	 */
	@Override
	public final List<GroupInfo.Group> getGroupsByIds(final long fromUid, final Long[] groupIds) throws DataAccessException {
		if (null == groupIds) {
			ApiLogger.error(new StringBuilder(32).append("getGroupsByIds param groupIds == null for fromUid=").append(fromUid));
			return Collections.emptyList();
		}
		
        int groupIdsCount = groupIds.length;
		List<Group> groupInfos  = new ArrayList<Group> (groupIdsCount);
		final Map<Long, Group> dbGroupInfos = new HashMap<Long, Group>(groupIdsCount);
		// A repeated id yields a repeated placeholder; the map keeps one Group per id, and the
		// loop below emits it again for each occurrence.
		String sql = DaoUtil.createMutiGetSql(generateTableName(SELECT_GROUPS_BY_ID_MULTI, fromUid), groupIdsCount);
		try {
			locateJdbcTemplate(fromUid).query(sql, groupIds, new RowMapper() {
                @Override
                public Object mapRow(ResultSet rs, int i) throws SQLException {
                    final GroupInfo.Group group = extractGroup(rs);
                    group.uid = fromUid;
                    dbGroupInfos.put(group.id, group);
                    return null;
                }
			});
			for (long groupId : groupIds) {
			    GroupInfo.Group group = dbGroupInfos.get(groupId);
			    if (null != group) {
			        groupInfos.add(group);
			    } else {
			        groupInfos.add(new GroupInfo.Group());
			    }
			}
		} catch (DataAccessException e) {
			ApiLogger.error(new StringBuilder("getGroupsByIds DB error: "), e);
			throw e;
		}
		return groupInfos;
	}

    /**
     * Unordered variant: groups appear in result-set order, and missing ids are simply absent.
     */
    public List<Group> getGroupsById(final long uid, final Long[] ids) throws DataAccessException {
        List<Group> groupInfos  = new ArrayList<Group> (ids.length);
        String sql = DaoUtil.createMutiGetSql(generateTableName(SELECT_GROUPS_BY_ID_MULTI, uid), ids.length);
        this.locateJdbcTemplate(uid).query(sql, ids, new RowMapper() {
            public Object mapRow(ResultSet rs, int i) throws SQLException {
                Group group = extractGroup(rs);
                group.uid = uid;
                groupInfos.add(group);
                return null;
            }
        });
        return groupInfos;
    }


    /**
     * Loads the members of one group into two views: members lists every toUid in row order, and
     * the Member array is deduplicated and sorted. With no rows the array is empty and members is
     * not assigned.
     */
    @Override
    public GroupMember getGroupMembers(final long uid, final long groupId) {
        final GroupMember groupMember = new GroupMember(uid, groupId);
        
        final List<Long> uids = new ArrayList<Long>();
        final List<Member> members = new ArrayList<Member>();
        
        this.locateJdbcTemplate(uid).query( 
                generateTableName(SELECT_GROUP_MEMBERS, uid), 
                new Long[] {uid, groupId}, new RowMapper() {
                    @Override
                    public Object mapRow(ResultSet rs, int i) throws SQLException {
                        try {
                            long toUid = rs.getLong("touid");
                            // A row whose reason cannot be decoded is skipped in both views, since
                            // the exception comes before either add.
                            String reason = new String(rs.getBytes("reason"), "UTF-8");
                            long addTime = rs.getTimestamp("addtime").getTime() / 1000;
                            uids.add(toUid);
                            Member member = new Member(toUid,reason);
                            member.setAddTime(addTime);
                            member.setFromUid(uid);
                            member.setGroupId(groupId);
                            // Duplicates are detected with Member.equals, so uids can hold an id
                            // that the array holds only once.
                            if(!members.contains(member)){
                            	members.add(member);
                            }
                        } catch (UnsupportedEncodingException e) {
                        }
                        return null;
                    }
        });
            
        if (uids.size() > 0) {
            groupMember.members = uids;
        }
        if (members.size() > 0) {
        	Member[] orderedMems = members.toArray(new Member[0]);
    	    Arrays.sort(orderedMems);
            groupMember.setGroupMembers(orderedMems);
        } else {
            groupMember.setGroupMembers(new Member[0]);
        }
        return groupMember;
    }

	/**
	 * Returns the distinct members across all of an owner's groups, reading every member row of
	 * the owner for the owner's table.
	 */
	@Override
	public Set<Long> getGroupMember(long uid) {
		final Set<Long> toUidSet = new HashSet<Long>();
		// The hash chooses both the table suffix and, through locateJdbcTemplateByHashString, the
		// database.
		String hash = getTableHash(uid);
		String sql = generateTableNameByHash(SELECT_GROUP_MEMBERS_TOUID, hash);
		this.locateJdbcTemplateByHashString(hash).query(sql, new Object[]{uid},new RowMapper(){
			@Override
			public Object mapRow(ResultSet rs, int i) throws SQLException {
				toUidSet.add(rs.getLong("touid"));
				return null;
			}
		});
		return toUidSet;
	}
	
    
    /**
     * Batch member loader keyed by group: the input maps each gid to its owner uid, gids are
     * bucketed by their owner's table hash, and each bucket is one IN query on gid. The result
     * maps each gid to a GroupMember holding touids in row order and a deduplicated Member array.
     */
    public Map<Long, GroupMember> getGroupMmebers(Map<Long, Long> groupidUids) {
    	
    	if(groupidUids == null || groupidUids.size() < 1) {
    		return Collections.emptyMap();
    	}
    	final Map<Long, GroupMember> groupMembers = new HashMap<Long, GroupMember>();
    	
    	String sql = null;
    	Map<String,Set<Long>> hashGroups = getMutiTableGroupId(groupidUids);
    	
    	Set<Long> uidTemp = null;
    	for(String hash : hashGroups.keySet()){
    		uidTemp = hashGroups.get(hash);
    		if(uidTemp != null && uidTemp.size() >= 1){
				sql = DaoUtil.createMutiGetSql(generateTableNameByHash(SELECT_GROUP_MEMBERS_MULTI, hash), uidTemp.size());
				this.locateJdbcTemplateByHashString(hash).query(sql, uidTemp.toArray(),new RowMapper(){
					@Override
					public Object mapRow(ResultSet rs, int i) throws SQLException {
						long uid = rs.getLong("uid");
						long gid = rs.getLong("gid");
						long toUid = rs.getLong("touid");
						long ctime = rs.getTimestamp("addtime").getTime() / 1000;
						String reason = null;
						try {
							reason = new String(rs.getBytes("reason"),"UTF-8");
						} catch (UnsupportedEncodingException e) {}
						// The owner uid stored in a new GroupMember comes from the first row read
						// for that gid.
						GroupMember gmember = groupMembers.get(gid);
						if(gmember == null){
							gmember = new GroupMember(uid,gid);
							gmember.members = new ArrayList<Long>();
							gmember.setGroupMembers(new Member[0]);
							groupMembers.put(gid, gmember);
						}
						gmember.members.add(toUid);
						Member rowMember = new GroupMember.Member(toUid, reason);
						rowMember.setAddTime(ctime);
						// ArrayUtils.add returns a new array one element longer, so each new
						// member replaces the stored array; equality is Member.equals.
						if(!ArrayUtils.contains(gmember.getGroupMembers(), rowMember)){
							gmember.setGroupMembers((Member[]) ArrayUtils.add(gmember.getGroupMembers(), rowMember));
						}
						return null;
					}
    			}); 
    		}
    	}
    	// Sorting happens once at the end, on the array returned by getGroupMembers, after all
    	// rows are in.
    	for(Map.Entry<Long, GroupMember> entry: groupMembers.entrySet()){
    		GroupMember gm = entry.getValue();
    		Member[] newMems = gm.getGroupMembers();
    		Arrays.sort(newMems); 
    	}
    	return groupMembers;
    }
	
	/**
	 * Finds which of the owner's groups each listed user belongs to: uids[0] is the owner and the
	 * rest are members. The result maps each member to the gids of its groups, without duplicates;
	 * members in no group are absent.
	 */
	@Override
	public Map<Long, List<Long>> getListedGroups(Long[] uids) {
		if(uids == null || uids.length < 1) {
			return Collections.emptyMap();
		}
		
		long currentUid = uids[0];
		String hash = getTableHash(currentUid);
		final Map<Long, List<Long>> userGroups = new HashMap<Long, List<Long>>();
		
		// The IN list gets uids.length - 1 placeholders because the owner fills the uid = ? slot:
		// for {1, 5, 7} the binding is uid = 1 and touid IN (5, 7).
		String sql = DaoUtil.createMutiGetSql(generateTableNameByHash(SELECT_LISTED_GROUPS_MULTI, hash), uids.length - 1);
		this.locateJdbcTemplate(currentUid).query(sql, uids, new RowMapper() {
			public Object mapRow(ResultSet rs, int i) throws SQLException {
				long gid = rs.getLong("gid");
				long touid = rs.getLong("touid");
								
				List<Long> groups = userGroups.get(touid);
				if (groups == null) {
					groups = new ArrayList<Long>();
					userGroups.put(touid, groups);
				}
				if (!groups.contains(gid)) {
					groups.add(gid);
				}
				return null;
			}
		});
		
		return userGroups;
	}
	
	@Deprecated
	public String getRemark(final long fromuid,final long touid) {
	
		final String remark = (String)this.locateJdbcTemplate(fromuid).query(SELECT_REMARK, 
				new Long[] {fromuid,touid}, new ResultSetExtractor(){
 
						@Override
						public Object extractData(ResultSet rs)throws SQLException, DataAccessException {
							if(rs.next()) {
									return rs.getString("remarkname");
							}
							return null;
						}
				});
		// SinaUser.DEFAULT_REMARK is returned when no remark row exists.
		return remark != null ? remark: SinaUser.DEFAULT_REMARK;
	}
	

	
    /**
     * Builds a Group from the current row without an owner, so callers assign uid afterwards. Tags
     * go through convertStringTagsToStringArray, so an empty tags column becomes null.
     */
    private GroupInfo.Group extractGroup(ResultSet rs) throws SQLException {
        long gid = 0;
        String name = null;
        int display = 0;
        int status = 0;
        long addTime = 0;
        String[] tags = null;
        String description = null;
        
        try {
            gid = rs.getLong("gid");
            name = new String(rs.getBytes("name"), "UTF-8");
            display = rs.getInt("display");
            status = rs.getInt("status");
            addTime = rs.getTimestamp("addtime").getTime() / 1000;
            description = new String(rs.getBytes("description"), "UTF-8");
            tags = convertStringTagsToStringArray(new String(rs.getBytes("tags"), "UTF-8"));
        }catch (UnsupportedEncodingException e) {}
        
        return new GroupInfo.Group(gid, name, display,status,description,tags,addTime); 
    }
    

    /**
     * Suffix for the uid's tables, computed by ApiUtil.getAttentionHash over tableCount.
     */
    private String getTableHash(long uid) {
        return ApiUtil.getAttentionHash(uid, this.tableCount);
    }
    
    /**
     * Buckets uids by table hash so each table is queried once; repeated uids collapse inside the
     * set.
     */
    private Map<String,Set<Long>> getMutiTableUid(Long[] uids){
    	Map<String,Set<Long>> hashTableNames = new HashMap<String,Set<Long>>();
    	for(Long uid : uids){
    		String hashStr = getTableHash(uid);
    		Set<Long> uidGroup = hashTableNames.get(hashStr);
    		if(uidGroup == null){
    			uidGroup = new HashSet<Long>();
    			hashTableNames.put(hashStr, uidGroup);
    		}
    		uidGroup.add(uid);
    	}
    	return hashTableNames;
    }
    
    
    /**
     * Like getMutiTableUid, but the buckets hold gids, and the hash comes from each gid's owner
     * uid.
     */
    private Map<String,Set<Long>> getMutiTableGroupId(Map<Long, Long> groupidUids){
    	Map<String,Set<Long>> hashTableNames = new HashMap<String,Set<Long>>();
    	
    	long uid = 0L;
    	for(Long gid : groupidUids.keySet()){
    		uid = groupidUids.get(gid);
    		String hashStr = getTableHash(uid);
    		
    		Set<Long> uidGroup = hashTableNames.get(hashStr);
    		if(uidGroup == null){
    			uidGroup = new HashSet<Long>();
    			hashTableNames.put(hashStr, uidGroup);
    		}
    		uidGroup.add(gid);
    	}
    	return hashTableNames;
    }
    
    /**
     * Appends multiSize copies of a fieldCount-placeholder tuple to originalSql: with fieldCount 3
     * and multiSize 2 the suffix is "(?,?,?),(?,?,?)". A null SQL or a zero count returns the
     * input unchanged.
     */
    protected final String createMultiInsertSql(final String originalSql, final int fieldCount, final int multiSize) {
    	if (null == originalSql || fieldCount == 0 || multiSize == 0) {
    		return originalSql;
    	}
    	
    	int origLength = originalSql.length();
    	
    	// Capacity hint only, two characters per "?," plus the parentheses; an underestimate just
    	// makes the builder grow.
    	int singleFieldLength = 2 + fieldCount * 2;// ? num by the ','
    	final StringBuilder fields = new StringBuilder(singleFieldLength).append("(");
    	for (int i = 0; i != fieldCount; ++i) {
    		fields.append("?,");
    	}
    	fields.setLength(fields.length() - 1);
    	fields.append(")");
    	
    	// Also a capacity hint: the original SQL plus one tuple and one comma per row.
    	int multiFieldsLength = origLength + multiSize * singleFieldLength + multiSize;// ?(num) by the ','
    	final StringBuilder batch = new StringBuilder(multiFieldsLength).append(originalSql);
    	
		for (int i = 0; i != multiSize; ++i) {
			batch.append(fields).append(",");
		}
		batch.setLength(batch.length() - 1);
    	return batch.toString();
    }
    
    /**
     * Serialises at most the first 20 ids as ",a,b,c", keeping the leading comma and cutting the
     * trailing one; a null or empty list gives the empty string.
     */
    private String convertGroupOrderToStringObject(final List<Long> order) {
    	if (null == order || order.isEmpty()) {
    		return "";
    	}
    	StringBuilder orders = new StringBuilder(128);
    	orders.append(",");
    	int i = 0;
    	for (Long l : order) {
    		orders.append(l).append(",");
    		i++;
    		// Ids beyond the twentieth are not written, so a longer list loses its tail when
    		// saved.
    		if(i >= 20){
    			break;
    		}
    	}
    	orders.setLength(orders.length() - 1);
    	return orders.toString();
    }
    
    /**
     * Joins tags with commas; null or empty arrays become the empty string.
     */
    private String convertTagsToStringObject(final String[] tags) {
        if(null == tags || tags.length == 0) {
            return "";
        }
        final StringBuilder tagStr = new StringBuilder(128);
        for(String tag : tags){
            tagStr.append(tag).append(",");
        }
        tagStr.setLength(tagStr.length() - 1);
        return tagStr.toString();
    }
    
    /**
     * Splits a stored tag string on commas; blank or null input returns null rather than an empty
     * array, so a group saved with no tags reads back with tags null.
     */
    private String[] convertStringTagsToStringArray(final String tags) {
        if (null == tags || tags.trim().isEmpty()) {
            return null;
        }
        final String[] result = tags.split(",");
        return result;
    }
	
	
	/**
	 * Resolves the $tsf$ placeholder for the owner's tables. When split it is replaced by the
	 * uid's hash, so `info_$tsf$` becomes `info_h` for hash h. Otherwise "_$tsf$" is removed,
	 * giving `info` and `member_reverse`.
	 */
	public String generateTableName(String sql,long fromUid) {
		String result = null;
		if(this.isSplit()){
			String hash = ApiUtil.getAttentionHash(fromUid, this.tableCount);
			result = sql.replace(TAB_SUFFIX, hash);
		}else{
			result = sql.replace("_"+TAB_SUFFIX, "");
		}
		return result;
	}

	/**
	 * generateTableName for a table hash already worked out: the hash is the suffix when split,
	 * and the suffix is dropped when not, as the writes name the tables.
	 */
	private String generateTableNameByHash(String sql, String hash) {
		return this.isSplit() ? sql.replace(TAB_SUFFIX, hash) : sql.replace("_" + TAB_SUFFIX, "");
	}
	
	/**
	 * Returns the database for an id: the first template when not split, otherwise the template
	 * whose range of consecutive tables holds the id's hash. tableCount must be at least
	 * databaseCount, or the tables-per-database divisor is zero.
	 */
	private JdbcTemplate locateJdbcTemplate(long id) {
		JdbcTemplate jdbcTemplate = this.jdbcTemplates.get(0);
		if(this.isSplit()){
			// each database holds tableCount / databaseCount consecutive tables
			int hashed = ApiUtil.getHash4split(id,this.tableCount);
			// With 128 tables and 8 databases each holds 16 tables, so hash 37 goes to 37 / 16 =
			// 2, the third template.
			int split = hashed / (this.tableCount / this.databaseCount); 
			jdbcTemplate = this.jdbcTemplates.get(split);
		}
		return jdbcTemplate;
	}
	
	/**
	 * Picks a database from a table hash string, read as hexadecimal: "25" is 37 and, with 16
	 * tables per database, selects template 2.
	 */
	private JdbcTemplate locateJdbcTemplateByHashString(String string) {
		string = GenericUtil.checkNotNull(string, "string must not be null");
		int number = Integer.parseInt(string,16);
		return this.jdbcTemplates.get(number / (this.tableCount / this.databaseCount));
	}

	/**
	 * Must be called before use: a single template turns splitting off, and the list size replaces
	 * databaseCount.
	 */
	public void setJdbcTemplates(List<JdbcTemplate> jdbcTemplates) {
		if(jdbcTemplates == null) {
			throw new NullPointerException("jdbcTemplates must not be null");
		}
		if(jdbcTemplates.size() <= 0) {
			throw new IllegalArgumentException("jdbcTemplates.size() must > 0");
		}
		this.split = jdbcTemplates.size() > 1;
		this.databaseCount = jdbcTemplates.size();
		this.jdbcTemplates = jdbcTemplates;
	}

    /**
     * Rejects zero or negative counts; the value sets both the hash range and the per-database
     * table range used by the locate methods.
     */
    public void setTableCount(int tableCount) {
    	if(tableCount <= 0) {
    		throw new IllegalArgumentException("tableCount must > 0");
    	}
        this.tableCount = tableCount;
    }
	  
	/**
	 * Drives both the table naming and the database choice.
	 */
	public boolean isSplit() {
		return this.split;
	}
	
	
}
