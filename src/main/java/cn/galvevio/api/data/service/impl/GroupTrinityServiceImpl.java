/*
 * Implements the group service over a DAO and a byte-array cache. Users own groups of followed
 * accounts, and the code reads, creates, reorders, edits and deletes those groups and their
 * members, along with like counters, reverse-membership lists and system groups. Most reads check
 * groupMemCache first; on a miss they load from groupDao and write the serialized result back.
 * Group and member changes write groupDao first and then, when it succeeds and enableCache is
 * true, patch or delete the affected cache keys. Counts come from counterService, friend lists
 * come from friendService, and system-group member lookups run in parallel through
 * ThreadPoolHelper.
 */
package cn.galvevio.api.data.service.impl;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.ArrayUtil;
import cn.galvevio.api.commons.util.StatLog;
import cn.galvevio.api.data.Constants;
import cn.galvevio.api.data.dao.GroupDao;
import cn.galvevio.api.data.exception.RateLimitException;
import cn.galvevio.api.data.model.AttentionResult;
import cn.galvevio.api.data.model.GroupInfo;
import cn.galvevio.api.data.model.GroupInfo.Group;
import cn.galvevio.api.data.model.GroupInfo.Group.GroupStatus;
import cn.galvevio.api.data.model.GroupInfo.GroupIndex;
import cn.galvevio.api.data.model.GroupMember;
import cn.galvevio.api.data.model.GroupMember.Member;
import cn.galvevio.api.data.model.SystemGroup;
import cn.galvevio.api.data.service.CounterService;
import cn.galvevio.api.data.service.FriendService;
import cn.galvevio.api.data.service.GroupService;
import cn.galvevio.api.data.storage.StorageAble;
import cn.galvevio.api.data.storage.StorageAble.Type;
import cn.galvevio.api.data.switching.InternalSwitch;
import cn.galvevio.api.data.switching.InternalSwitchFactory;
import cn.galvevio.api.util.GraphUtil;
import cn.galvevio.api.util.GroupUtil;
import cn.galvevio.api.util.TrafficShaper;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.weibo.api.ExcepFactor;
import com.weibo.api.WeiboApiException;
import com.weibo.api.common.thread.ThreadPoolHelper;
import com.weibo.api.common.thread.TraceFuture;
import com.weibo.api.commons.memcache.CacheAble;
import com.weibo.graph.util.GenericUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.dao.DataAccessException;

/**
 * Cache layout shared by the methods below. Type.group_uids under the owner holds a GroupIndex
 * whose groupIds, statuses and pics arrays run in parallel, in the owner's order.
 * Type.group_gid_info plus ".gid" holds one Group. Type.group_gid_members plus ".gid" holds the
 * GroupMember list; cache edits insert new members at index 0. Type.group_listed under a member
 * plus ".ownerUid" holds the owner's groups that list that member. Type.group_ungroup holds the
 * owner's ungrouped friends.
 */
public class GroupTrinityServiceImpl implements GroupService {

	/**
	 * 默认的缓存过期时间(以毫秒为单位).
	 */
	private static final long CACHE_EXPDATE_10M = 600000;

	/**
	 * 默认的缓存过期时间.
	 */
	private static final Date CACHE_EXPDATE_10M_DATE = new Date(
			CACHE_EXPDATE_10M);

	/**
	 * 60*60*24*7*1000 = 604,800,000 ms, one week, which still fits in an int. It becomes the
	 * expiry of the per-group like marker written by incrGroupLikeCounter.
	 */
	private static final int GROUP_LIKE_FREQUENCY = 60 * 60 * 24 * 7 * 1000; // 一周的频控时间
	private static final Date GROUP_LIKE_FREQUENCY_DATE = new Date(
			GROUP_LIKE_FREQUENCY);

	/**
	 * Every system-group path checks this switch. When it is off, canAddToGroup and
	 * getSystemGroupMembers return empty maps, and the special-group mixing falls back to the
	 * plain member list.
	 */
	public static final InternalSwitch SYSTEM_GROUP_SWITCH = InternalSwitchFactory
			.getInstance("SYSTEM_GROUP_SWITCH", true);

	/**
	 * Fixed pool of three threads, registered with StatLog under "group_service_impl" when the
	 * class loads.
	 */
	private static final ThreadPoolExecutor threadpool = (ThreadPoolExecutor) Executors
			.newFixedThreadPool(3);

	static {
		StatLog.registerExecutor("group_service_impl", threadpool);
	}

	/**
	 * data-access-object.
	 */
	private GroupDao groupDao;

	/**
	 * 缓存字节.
	 */
	private CacheAble<byte[]> groupMemCache;

	/**
	 * Source of like, member and reverse-member counts. The cache-editing helpers also overwrite
	 * member counts with the length of the cached member list.
	 */
	private CounterService counterService;

	/**
	 * Supplies friend uid lists for the ungrouped view and the friendship check in canAddToGroup.
	 */
	private FriendService friendService;

	/**
	 * 是否启用缓存.
	 */
	private boolean enableCache = true;

	/**
	 * Rate limiter consulted under the key "GroupReverse" before each reverse-member DAO query.
	 */
	private TrafficShaper trafficShaper;

	/**
	 * Shared zero-length array that listGroupMemberReverse returns when it finds nothing or the
	 * limiter refuses.
	 */
	private static final long[] EMPTY_GROUP_MEMBER_REVERSE;

	static {
		EMPTY_GROUP_MEMBER_REVERSE = new long[0];
	}

	/** ******************************* B ********************************************** */
	/** 群关注* */
	/** ******************************* B ********************************************** */
	@Override
	public int incrGroupLikeCounter(long toUid, long fromUid, long groupId) {
		// 参数检查
		if (fromUid <= 0 || toUid <= 0 || fromUid == toUid) {
			// Self-likes and non-positive uids get -1, which is also what a repeat like returns.
			return -1;
		}

		// -- 查询cache
		String iKey = StorageAble.getCacheKey(toUid, Type.group_like, "."
				+ groupId);
		// The marker key combines toUid with groupId; fromUid is not part of it. Any cached value
		// means a like was already counted within the one-week window.
		byte[] value = groupMemCache.get(iKey);
		if (null != value) { // hit
			return -1;
		}

		// -- 调用cms接口
		int counter = 0;
		// counterService holds the real count; the value returned is what it reports after the
		// increment.
		counter = counterService.incrGroupLikeCounter(groupId);

		// -- 更新memcache
		value = GroupUtil.groupLikeToBytes(counter);
		if (null != value) {
			// The marker stores the new count and expires after GROUP_LIKE_FREQUENCY_DATE. If
			// serialization yields null, no marker is written and the next call counts again.
			groupMemCache.set(iKey, value, GROUP_LIKE_FREQUENCY_DATE);
		}

		return counter;
	}

	/**
	 * Only the ids are validated here. The count comes straight from counterService, with no
	 * caching.
	 */
	@Override
	public int getGroupLikeCounters(long fromUid, long groupId) {
		// 参数检查
		if (fromUid <= 0 || groupId <= 0) {
			return -1;
		}

		// 调用cms接口
		Integer counter = counterService.getGroupLikeCounter(groupId);
		return counter;
	}

	/**
	 * Null or empty input gives a fresh empty map without calling counterService.
	 */
	@Override
	public Map<Long, Integer> getGroupLikeCounters(long[] groupIds) {

		// 参数检查
		if (null == groupIds || groupIds.length == 0) {
			return new HashMap<Long, Integer>();
		}
		// 调用cms接口
		return counterService.getGroupLikeCounters(groupIds);
	}

	/**
	 * Same checks as getGroupLikeCounters, but reads the member counter. The cache helpers below
	 * overwrite that counter with cached list lengths.
	 */
	@Override
	public int getGroupMemberCounters(long fromUid, long groupId) {

		// 参数检查
		if (fromUid <= 0 || groupId <= 0) {
			return -1;
		}

		// 调用cms接口
		Integer counter = counterService.getGroupMemberCounter(groupId);
		return counter;
	}

	/**
	 * Maps the user's mbtype and mbrank to a member cap. A null user, or a rank outside 1 to 6 in
	 * the ranked branches, gives 0.
	 */
	@Override
	public int getGroupMemberLimitByUserType(SinaUser sinaUser) {
		int result = 0;
		if (sinaUser == null) {
			return result;
		}
		final int count = 200;

		final int rangeFirst = 300;
		final int rangeSecond = 500;
		final int rangeThird = 800;
		final int rangeFourth = 1000;

		// Traces: mbtype 0, 2 or 14 gives 200 for any rank. mbtype 12 with rank 5 gives 800. Any
		// other mbtype with rank 5 gives 500, and with rank 7 gives 0.
		if (sinaUser.mbtype == 0 || sinaUser.mbtype == 2
				|| sinaUser.mbtype == 14) {
			result = count;
		} else if (sinaUser.mbtype == 12) {
			switch (sinaUser.mbrank) {
			case 1:
			case 2:
			case 3:
				result = rangeSecond;
				break;
			case 4:
			case 5:
				result = rangeThird;
				break;
			case 6:
				result = rangeFourth;
				break;
			default:
				break;
			}
		} else {
			switch (sinaUser.mbrank) {
			case 1:
			case 2:
			case 3:
				result = rangeFirst;
				break;
			case 4:
			case 5:
				result = rangeSecond;
				break;
			case 6:
				result = rangeThird;
				break;
			default:
				break;
			}
		}
		return result;
	}

	@Override
	public Map<Long, Integer> getGroupMemberCounters(long[] groupIds) {

		// 参数检查
		if (null == groupIds || groupIds.length == 0) {
			return new HashMap<Long, Integer>();
		}
		// 调用cms接口
		return counterService.getGroupMemberCounters(groupIds);
	}

	/** ******************************* E ********************************************** */
	/** 群关注* */
	/** ******************************* E ********************************************** */

	@Override
	public AttentionResult<long[]> getUnGroupedMembersUids(long fromUid,
			long cursor, int count) {

		// 参数检查
		if (fromUid <= 0 || count <= 0) {
			// A non-positive uid or count returns the shared default result, not an error.
			return AttentionResult.DEFAULT_ATTENTION_IDS_RESULT;
		}

		// 检查cursor, -1 表示从头开始
		if (cursor < 0) {
			// -1 is the only negative cursor accepted and means start at 0; -2 or lower yields the
			// default result.
			if (cursor != -1) {
				return AttentionResult.DEFAULT_ATTENTION_IDS_RESULT;
			}
			cursor = 0;
		}

		// 获取所有未分组结果
		AttentionResult<long[]> ids = doGetUnGroupedMembersUids(fromUid);

		// validate
		if (null != ids && ids.getTotalNumber() >= 0) {
			// Paging runs on the full ungrouped list, cached or freshly computed. The same result
			// object is returned with its attentions replaced by the page.
			long[] allIds = ids.getAttentions();
			// 分页
			int total = allIds.length;
			int cursorValue = (int) cursor;
			// Example: with 10 ids, cursor 8 and count 5 give fetchSize 2, so only 2 ids come
			// back, with CURSOR_NO_RECORD. Cursor 0 and count 5 give ids 0 to 4 and next cursor 5.
			int fetchSize = total - cursorValue;
			if (fetchSize > 0) {
				// When count equals fetchSize exactly, the next cursor equals the total, and a
				// call with that cursor falls through to the default result.
				if (count > fetchSize) {
					count = fetchSize;
					ids.setNextCursor(Constants.CURSOR_NO_RECORD);
				} else {
					ids.setNextCursor(cursorValue + count);
				}

				long[] fetchIds = new long[count];

				System.arraycopy(allIds, cursorValue, fetchIds, 0, count);
				ids.setAttentions(fetchIds);
				return ids;
			}
		}

		// filtered
		return AttentionResult.DEFAULT_ATTENTION_IDS_RESULT;

	}

	/**
	 * 执行实际的工作.
	 * 
	 * @param fromUid
	 *            用户UID
	 * @return 结果
	 */
	protected AttentionResult<long[]> doGetUnGroupedMembersUids(long fromUid) {
		// Member add and remove paths delete this key through clearUnGroupCache. An unparsable
		// entry falls through to recomputation.
		String unGroupKey = StorageAble.getCacheKey(fromUid,
				Type.group_ungroup);
		byte[] value = groupMemCache.get(unGroupKey);
		AttentionResult<long[]> result = null;
		if (null != value) {
			ApiLogger.debug("hit MC for getUnGroupedMembersUids");
			result = GroupUtil.parseUnGroupFromBytes(value);
			if (null != result) {
				return result;
			}
		}

		// -- 查询用户的所有分组id
		long[] groupIds = getGroupsId(fromUid);
		// With no groups at all, every friend is ungrouped, so the friend list is returned as is
		// and is not cached.
		if (null != groupIds && groupIds.length > 0) {

			// -- 查询好友结果
			long[] friends = friendService.getFriendUids(fromUid, false);

			if (null != friends && friends.length > 0) {
				// Each friend is mapped to its position in the friend list, so the original order
				// can be restored after grouped uids are removed.
				Map<Long, Integer> friendsMap = new HashMap<Long, Integer>(
						friends.length);
				for (int i = 0; i != friends.length; i++) {
					friendsMap.put(friends[i], i);
				}

				// -- 查询所有群分组uid
				Set<Long> toUidSet = groupDao.getGroupMember(fromUid);

				// -- 找到上面查询出的所有好友没有参与任何分组的uids
				for (long touid : toUidSet) {
					// Removing each grouped uid leaves only friends that belong to no group.
					// Grouped uids that are not friends have no effect.
					friendsMap.remove(touid);
				}

				// -- 重新排序运算确保约定等同
				int[] indexes = new int[friendsMap.size()];
				// HashMap iteration order is arbitrary, so the surviving positions are collected
				// and sorted. Example: friends [7,3,9] with 3 grouped leave {7:0, 9:2}; sorted
				// indexes [0,2] give the result [7,9].
				Iterator<Integer> iter = friendsMap.values().iterator();
				int i = 0;
				while (iter.hasNext()) {
					Integer ixd = iter.next();
					indexes[i] = ixd;
					i++;
				}
				Arrays.sort(indexes);

				// -- 重定向uids
				long[] r = new long[indexes.length];
				for (int i1 = 0; i1 != indexes.length; i1++) {
					r[i1] = friends[indexes[i1]];
				}

				// -- 更新缓存
				AttentionResult<long[]> rAR = new AttentionResult<long[]>(r, 0,
						r.length);
				// Only this computed path writes the ungroup key, and it sets no explicit expiry.
				byte[] bytes = GroupUtil.unGroupToBytes(rAR);
				if (null != bytes) {
					groupMemCache.set(unGroupKey, bytes);
				}
				return rAR;
			} else {
				// Groups but no friends give an empty result with CURSOR_NO_RECORD, which is not
				// cached.
				return new AttentionResult<long[]>(new long[0],
						Constants.CURSOR_NO_RECORD, 0);
			}

		} else {
			long[] uids = friendService.getFriendUids(fromUid, false);
			if (null == uids) {
				uids = new long[0];
			}
			return new AttentionResult<long[]>(uids, 0, uids.length);
		}

	}

	@Override
	public AttentionResult<long[]> getGroupMembersUids(long fromUid,
			long groupId, long cursor, int count) {
		// Delegates to getAttentionResultWithCursor, so the same -1 cursor rule and next-cursor
		// arithmetic apply.
		AttentionResult<long[]> all = getGroupMembersUids(fromUid, groupId);
		return getAttentionResultWithCursor(all, cursor, count);
	}

	/**
	 * Keeps only the ids that GraphUtil.isUid rejects, then pages them. Unlike
	 * getAttentionResultWithCursor, any negative cursor counts as 0, and totalNumber is the
	 * filtered count.
	 */
	public AttentionResult<long[]> getGroupPageMembersUids(long fromUid,
			long groupId, int cursor, int count) {
		if (count <= 0) {
			throw new WeiboApiException(ExcepFactor.E_PARAM_ERROR);
		}
		AttentionResult<long[]> result = new AttentionResult<long[]>();
		AttentionResult<long[]> allMembers = getGroupMembersUids(fromUid,
				groupId);
		if (null == allMembers || null == allMembers.getAttentions()) {
			return AttentionResult.DEFAULT_ATTENTION_IDS_RESULT;
		}
		List<Long> pageIds = new LinkedList<Long>();
		for (long id : allMembers.getAttentions()) {
			// 过滤掉所有的用户,只保留pageid
			if (!GraphUtil.isUid(id)) {
				pageIds.add(id);
			}
		}
		result.setTotalNumber(pageIds.size());

		if (cursor < 0) {
			cursor = 0;
		}
		int fetchSize = pageIds.size() - cursor;
		if (fetchSize > 0) {
			if (count > fetchSize) {
				count = fetchSize;
				result.setNextCursor(Constants.CURSOR_NO_RECORD);
			} else {
				result.setNextCursor(cursor + count);
			}

			long[] resultAtts = new long[count];

			System.arraycopy(ArrayUtil.toLongArr(pageIds), cursor, resultAtts,
					0, count);
			result.setAttentions(resultAtts);
			return result;
		} else {
			// A cursor at or past the end returns an empty page with CURSOR_NO_RECORD instead of
			// the shared default result.
			result.setNextCursor(Constants.CURSOR_NO_RECORD);
			result.setAttentions(new long[0]);
			return result;
		}
	}

	/**
	 * Counterpart of getGroupPageMembersUids for ids that GraphUtil.isUid accepts. The filtering
	 * and paging happen in getAttentionResultUserWithCursor.
	 */
	public AttentionResult<long[]> getGroupUserMembersUids(long fromUid,
			long groupId, int cursor, int count) {
		if (count <= 0) {
			throw new WeiboApiException(ExcepFactor.E_PARAM_ERROR);
		}

		AttentionResult<long[]> allMembers = getGroupMembersUids(fromUid,
				groupId);
		return getAttentionResultUserWithCursor(allMembers, cursor, count);
	}

	@Override
	public AttentionResult<long[]> getGroupMembersUids(long fromUid, long groupId) {
		// When the GroupMember list is cached, member uids come from it. Only each Member's toUid
		// is kept, in list order.
		String memberKey = StorageAble.getCacheKey(fromUid,
				Type.group_gid_members, "." + groupId);
		byte[] value = groupMemCache.get(memberKey);
		GroupMember members = null;
		long[] ids = null;
		AttentionResult<long[]> result = null;
		if (null != value) {
			ApiLogger.debug("hit MC for getGroupMembersUids");
			members = GroupUtil.parseGroupMemberFromBytes(value);
			if (null != members) {
				GroupMember.Member[] mems = members.getGroupMembers();

				ids = new long[mems.length];
				for (int i = 0; i != mems.length; i++) {
					ids[i] = mems[i].getToUid();
				}
				return new AttentionResult<long[]>(ids, 0, ids.length);
			}
		}

		// On a miss or an unparsable entry the DAO is read. If the DAO returns null, this method
		// returns null rather than an empty result.
		members = groupDao.getGroupMembers(fromUid, groupId);

		if (null != members) {
			GroupMember.Member[] mems = members.getGroupMembers();
			ids = new long[mems.length];
			for (int i = 0; i != mems.length; i++) {
				ids[i] = mems[i].getToUid();
			}
			result = new AttentionResult<long[]>(ids, 0, ids.length);
			value = GroupUtil.groupMemberToBytes(members);
			// The whole GroupMember, reasons included, is cached, so getGroupMembers and
			// getGroupMembersReasons can reuse the entry.
			groupMemCache.set(memberKey, value);
		}

		return result;
	}

	/**
	 * Builds one list: the special group's members first, then members of the requested system
	 * groups. Returns empty when the group is not the special one. Returns the plain member list
	 * when the switch is off or no flags are given.
	 */
	public AttentionResult<long[]> getSpecialGroupMemberUidsMixedWithSystemGroups(
			long fromUid, Group specialGroup, Set<SystemGroup> groupFlagsArg) {
		if (null == specialGroup || !isSpecialGroup(specialGroup)) {
			return new AttentionResult<long[]>(new long[0], 0, 0);
		}
		if (!SYSTEM_GROUP_SWITCH.isEnabled() || groupFlagsArg == null) {
			return getGroupMembersUids(fromUid, specialGroup.id);
		}
		// The caller's set is copied before SPECIAL is added, so the argument is not modified.
		Set<SystemGroup> groupFlagSet = new HashSet<SystemGroup>(groupFlagsArg);
		groupFlagSet.add(SystemGroup.SPECIAL);
		Map<SystemGroup, long[]> systemGroupMembersMap = getSystemGroupMembers(
				fromUid, groupFlagSet);
		int length = 0;
		for (long[] uids : systemGroupMembersMap.values()) {
			length += uids.length;
		}
		// An insertion-ordered set puts special members first and drops later duplicates. Example:
		// special [4,2] and another group [2,8] give [4,2,8].
		Set<Long> uidSet = Sets.newLinkedHashSetWithExpectedSize(length);
		long[] specialMembers = systemGroupMembersMap.get(SystemGroup.SPECIAL);
		// A missing SPECIAL entry means no special-named group was found or its lookup produced no
		// result. This is raised as an exception, not returned as an empty list.
		if (specialMembers == null) {
			throw new WeiboApiException(ExcepFactor.E_DEFAULT,
					"cannot get resource of special group's members");
		}
		for (long id : specialMembers) {
			uidSet.add(id);
		}
		// SPECIAL is removed so the loop below adds only the other system groups.
		systemGroupMembersMap.remove(SystemGroup.SPECIAL);
		for (long[] uids : systemGroupMembersMap.values()) {
			for (long id : uids) {
				uidSet.add(id);
			}
		}
		long[] uidArray = new long[uidSet.size()];
		int index = 0;
		for (long id : uidSet) {
			uidArray[index++] = id;
		}
		return new AttentionResult<long[]>(uidArray, 0, uidArray.length);
	}

	/**
	 * Pages the mixed list with the -1 cursor rule of getAttentionResultWithCursor; count must be
	 * positive.
	 */
	public AttentionResult<long[]> getSpecialGroupMemberUidsMixedWithSystemGroups(
			long fromUid, Group specialGroup, Set<SystemGroup> systemGroupFlags,
			int cursor, int count) {
		if (count <= 0) {
			throw new WeiboApiException(ExcepFactor.E_PARAM_ERROR);
		}

		AttentionResult<long[]> allMembers = getSpecialGroupMemberUidsMixedWithSystemGroups(
				fromUid, specialGroup, systemGroupFlags);
		// 获得过滤后的结果
		return getAttentionResultWithCursor(allMembers, cursor, count);
	}

	/**
	 * Pages the mixed list, keeping only GraphUtil.isUid ids; any negative cursor counts as 0.
	 */
	public AttentionResult<long[]> getSpecialGroupUserMemberUidsMixedWithSystemGroups(
			long fromUid, Group specialGroup, Set<SystemGroup> systemGroupFlags,
			int cursor, int count) {
		if (count <= 0) {
			throw new WeiboApiException(ExcepFactor.E_PARAM_ERROR);
		}

		AttentionResult<long[]> allMembers = getSpecialGroupMemberUidsMixedWithSystemGroups(
				fromUid, specialGroup, systemGroupFlags);
		return getAttentionResultUserWithCursor(allMembers, cursor, count);
	}

	/**
	 * 获得一个从cursor和count分页过后的AttentionResult<long[]>类型结果
	 * 
	 * @param all
	 * @param cursor
	 * @param count
	 * @return
	 */
	private AttentionResult<long[]> getAttentionResultWithCursor(
			AttentionResult<long[]> all, long cursor, int count) {
		// Changes the passed result in place: attentions become the page and nextCursor is set,
		// while totalNumber keeps the caller's value. A null input, or a cursor at or past the
		// end, gives the shared default result.
		if (null != all) {
			long[] ids = all.getAttentions();
			// 分页
			int total = ids.length;

			// 检查cursor, -1 表示从头开始
			if (cursor < 0) {
				if (cursor != -1) {
					return AttentionResult.DEFAULT_ATTENTION_IDS_RESULT;
				}
				cursor = 0;
			}

			int cursorValue = (int) cursor;
			// Example: 7 ids with cursor 5 and count 5 give fetchSize 2, so ids 5 and 6 come back
			// with CURSOR_NO_RECORD.
			int fetchSize = total - cursorValue;
			if (fetchSize > 0) {
				if (count > fetchSize) {
					count = fetchSize;
					all.setNextCursor(Constants.CURSOR_NO_RECORD);
				} else {
					all.setNextCursor(cursorValue + count);
				}

				long[] fetchIds = new long[count];
				System.arraycopy(ids, cursorValue, fetchIds, 0, count);
				all.setAttentions(fetchIds);
				return all;
			}
		}
		return AttentionResult.DEFAULT_ATTENTION_IDS_RESULT;
	}

	/**
	 * 只保留用户成员, 再按cursor和count分页, cursor是下一页的游标
	 * 
	 * @param allMembers
	 * @param cursor
	 * @param count
	 * @return
	 */
	private AttentionResult<long[]> getAttentionResultUserWithCursor(
			AttentionResult<long[]> allMembers, int cursor, int count) {
		// Builds a new result instead of changing allMembers. totalNumber counts every user id,
		// not just the page.
		AttentionResult<long[]> result = new AttentionResult<long[]>();
		if (null == allMembers || null == allMembers.getAttentions()) {
			return AttentionResult.DEFAULT_ATTENTION_IDS_RESULT;
		}
		List<Long> userIds = new LinkedList<Long>();
		for (long id : allMembers.getAttentions()) {
			// 只过滤出用户
			if (GraphUtil.isUid(id)) {
				userIds.add(id);
			}
		}
		result.setTotalNumber(userIds.size());

		// Any negative cursor, not only -1, starts from the beginning. Example: 4 user ids, cursor
		// 2 and count 2 give ids 2 and 3 with next cursor 4; a call at cursor 4 gets an empty
		// page.
		if (cursor < 0) {
			cursor = 0;
		}
		int fetchSize = userIds.size() - cursor;
		if (fetchSize > 0) {
			if (count > fetchSize) {
				count = fetchSize;
				result.setNextCursor(Constants.CURSOR_NO_RECORD);
			} else {
				result.setNextCursor(cursor + count);
			}

			long[] resultAtts = new long[count];

			System.arraycopy(ArrayUtil.toLongArr(userIds), cursor, resultAtts,
					0, count);
			result.setAttentions(resultAtts);
			return result;
		} else {
			result.setNextCursor(Constants.CURSOR_NO_RECORD);
			result.setAttentions(new long[0]);
			return result;
		}
	}

	@Override
	public long[] getUserListedGroups(long fromUid, long toUid) {
		// Looks up which of fromUid's groups list toUid. The key belongs to toUid with fromUid as
		// suffix, matching what clearListedCache deletes.
		String listedKey = StorageAble.getCacheKey(toUid, Type.group_listed,
				"." + fromUid);
		// -- 首先从mc中获取查询一次
		byte[] value = groupMemCache.get(listedKey);
		if (null != value) {
			ApiLogger.debug("hit MC for getUserListedGroups");
			AttentionResult<long[]> result = GroupUtil
					.parseGroupListedFromBytes(value);
			if (null != result) {
				return result.getAttentions();
			}
		}

		Map<Long, List<Long>> listed = null;
		try {
			// The DAO receives both uids, but only its entry for toUid is read.
			listed = groupDao.getListedGroups(new Long[] { fromUid, toUid });

			// -- 更新缓存
			if (null != listed) {
				List<Long> listedIdsList = listed.get(toUid);
				long[] listedIds = ArrayUtil.toLongArr(listedIdsList);
				AttentionResult<long[]> result = new AttentionResult<long[]>(
						listedIds, 0, listedIds.length);
				value = GroupUtil.groupListedToBytes(result);
				if (null != value) {
					groupMemCache.set(listedKey, value);
				}
				// Listed ids are cached without an explicit expiry; the member add and remove
				// paths delete them.
				return listedIds;
			}
		} catch (DataAccessException de) {
			// A DAO failure is logged and an empty array returned, leaving the key uncached so a
			// later call retries.
			ApiLogger.error(new StringBuilder(64)
					.append("getUserListedGroups failed for fromUid ")
					.append(fromUid).append(" toUid ").append(toUid), de);
		}

		// -- 失败情况下返回一个空结果
		return new long[0];
	}

	@Override
	public Map<Long, String> getGroupMembersReasons(long fromUid, long groupId,
			long[] toUids) {
		// Returns reasons only for toUids found in the group; uids not in it are absent from the
		// map.
		Map<Long, String> result = new HashMap<Long, String>();
		// mc first
		String memberKey = StorageAble.getCacheKey(fromUid,
				Type.group_gid_members, "." + groupId);
		byte[] members = groupMemCache.get(memberKey);
		Set<Long> toUidsSet = new HashSet<Long>();
		for (long l : toUids) {
			toUidsSet.add(l);
		}

		// Once the member key exists, the map is built from it alone and returned, even if parsing
		// gives nothing. The DAO is read only when the key is missing.
		if (null != members) {
			GroupMember member = GroupUtil.parseGroupMemberFromBytes(members);
			if (null != member) {
				GroupMember.Member[] mems = member.getGroupMembers();
				if (null != mems) {
					for (Member m : mems) {
						if (toUidsSet.contains(m.getToUid())) {
							result.put(m.getToUid(), m.getReason());
						}
					}
				}
			}
			return result;
		}

		// A DAO read also refills the member key that getGroupMembersUids shares.
		GroupMember gm = groupDao.getGroupMembers(fromUid, groupId);
		if (null != gm) {
			// -- add to member
			String key = StorageAble.getCacheKey(fromUid,
					Type.group_gid_members, "." + groupId);
			byte[] value = GroupUtil.groupMemberToBytes(gm);
			if (null != value) {
				groupMemCache.set(key, value);
			}
			GroupMember.Member[] mbs = gm.getGroupMembers();
			if (null != mbs) {
				for (Member m : mbs) {
					if (toUidsSet.contains(m.getToUid())) {
						result.put(m.getToUid(), m.getReason());
					}
				}
			}
		}
		return result;
	}

	/** ******************************* B ********************************************** */
	/** 群查询* */
	/** ******************************* B ********************************************** */

	@Override
	public Group getGroup(long fromUid, long groupId) {

		// 参数检查
		if (fromUid <= 0 || groupId <= 0) {
			return null;
		}

		// 查询memcache缓存
		String aKey = StorageAble.getCacheKey(fromUid, Type.group_gid_info,
				"." + groupId);
		Group group = null;

		// A cached entry is returned as parsed, without consulting the DAO, so a null parse
		// returns null.
		byte[] value = groupMemCache.get(aKey);
		if (null != value) { // hit
			ApiLogger.debug("hit MC when getGroup");
			group = GroupUtil.parseGroupFromBytes(value);
			return group;
		}

		try {
			// 从数据库中查询
			group = groupDao.getGroupById(fromUid, groupId);
			if (null == group) {
				return null;
			}
			// picId is filled from the group's first member before caching, so the cached Group
			// carries it.
			long picId = groupDao.getGroupFirstMember(fromUid, groupId);
			group.picId = picId;

			// --更新content
			if (null != group) {
				value = GroupUtil.groupToBytes(group);
				if (null != value) {
					groupMemCache.set(aKey, value);
				}
			}
		} catch (DataAccessException de) {
			// On failure the method returns whatever was loaded before the error: a Group without
			// picId, or null.
			ApiLogger.error(new StringBuilder(64)
					.append("getGroup failed for fromUid ").append(fromUid)
					.append(" groupId ").append(groupId), de);
		}
		return group;
	}

	@Override
	public GroupInfo getGroups(long fromUid) {
		// System groups, those with negative status, are stripped out; getGroupsWithSystemGroups
		// keeps them.
		GroupInfo info = getRawGroups(fromUid);
		removeSystemGroupFromGroupInfo(info);
		return info;
	}

	public GroupInfo getGroupsWithSystemGroups(long fromUid) {
		return getRawGroups(fromUid);
	}

	/**
	 * Shared loader for both group views. A cached index supplies the ordered ids, and
	 * doGetBatchGroupsInCache fills in each Group. Otherwise the DAO list is ordered, first-member
	 * pics are loaded, and both the index and each group's content are cached.
	 */
	private GroupInfo getRawGroups(long fromUid) {
		if (fromUid <= 0) {
			return null;
		}

		GroupInfo info = null;
		String aKey = StorageAble.getCacheKey(fromUid, Type.group_uids);
		byte[] value = groupMemCache.get(aKey);
		if (null != value) { // hit
			ApiLogger.debug("hit MC getGroups");
			GroupIndex index = GroupUtil.parseGroupIndexFromBytes(value);
			if (null != index) {
				long[] groupIds = index.getGroupIds();
				info = doGetBatchGroupsInCache(fromUid, groupIds);
				return info;
			}
		}

		try {
			info = groupDao.getGroups(fromUid);
			if (null != info && null != info.getGroups()) {
				List<Group> groups = info.getGroups();

				int count = groups.size();
				if (count > 0) {
					// Stored order is applied first so the cached index keeps the user's order;
					// groups absent from that order follow in DAO order.
					LinkedList<Long> order = groupDao.getGroupsOrder(fromUid);
					groups = orderGroups(order, groups);
					info.setGroups(groups);
					count = groups.size();
				}

				long[] groupIds = new long[count];
				GroupStatus[] statuses = new GroupStatus[count];
				long[] pics = new long[count];
				Iterator<Group> iter = groups.iterator();
				int i = 0;
				while (iter.hasNext()) {
					Group g = iter.next();
					groupIds[i] = g.id;
					statuses[i] = GroupStatus.getValueRepresentGroupStatus(g.status);
					// One DAO call per group finds its picture member. The pic is stored both on
					// the Group and in the index.
					long pic = groupDao.getGroupFirstMember(fromUid, g.id);
					g.picId = pic;
					pics[i] = pic;
					i++;
				}

				// 更新mc
				GroupIndex index = new GroupIndex(groupIds, statuses, pics,
						count);
				byte[] indexBytes = GroupUtil.groupIndexToBytes(index);
				if (null != indexBytes) {
					groupMemCache.set(aKey, indexBytes);
				}

				byte[] contentBytes = null;
				// Every group's content key is rewritten so later batch reads hit the cache.
				for (Group g : groups) {
					String contentKey = StorageAble.getCacheKey(fromUid,
							Type.group_gid_info, "." + g.id);
					contentBytes = GroupUtil.groupToBytes(g);
					if (null != contentBytes) {
						groupMemCache.set(contentKey, contentBytes);
					}
				}
			}

		} catch (DataAccessException de) {
			// Errors are logged, and info is returned as far as it was loaded, or null.
			ApiLogger.error("Get groups failed", de);
		}

		return info;
	}

	/**
	 * Removes, in place, every group with status below zero, the same test isSystemGroup uses.
	 */
	private void removeSystemGroupFromGroupInfo(GroupInfo info) {
		if (info == null || info.getGroups() == null) {
			return;
		}
		Iterator<Group> iterator = info.getGroups()
				.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().status < 0) {
				iterator.remove();
			}
		}
	}

	/**
	 * Fetches all content keys in one getMulti and keeps each group at its index position. Slots
	 * that miss or fail to parse are loaded together from the DAO. Because residual is read by
	 * position, the DAO must return one Group per requested id, in the same order.
	 */
	protected GroupInfo doGetBatchGroupsInCache(long fromUid, long[] groupIds) {
		GroupInfo info = new GroupInfo();
		if (null == groupIds || groupIds.length == 0) {
			info.setGroups(new ArrayList<Group>());
			return info;
		}
		// -- generate keys
		String[] keys = new String[groupIds.length];
		for (int i = 0; i != groupIds.length; i++) {
			keys[i] = StorageAble.getCacheKey(fromUid, Type.group_gid_info,
					"." + groupIds[i]);
		}

		// -- memcache
		Map<String, byte[]> results = groupMemCache.getMulti(keys);
		List<Integer> index = new ArrayList<Integer>();

		if (null != results) {
			// -- sort
			List<Group> groups = new ArrayList<Group>(keys.length);
			// Pre-filling with nulls lets missing slots be set later by index.
			for (int i = 0; i != keys.length; i++) {
				groups.add(null);
			}

			for (int i = 0; i != keys.length; i++) {
				byte[] b = results.get(keys[i]);
				if (null != b) {
					Group g = GroupUtil.parseGroupFromBytes(b);
					if (null != g) {
						groups.set(i, g);
					} else {
						index.add(i);
					}
				} else {
					index.add(i);
				}
			}

			// -- 查找缓存中丢失的数据
			if (!index.isEmpty()) {
				// Example: ids [11,12,13] with only 12 missing give index [1] and gids [12]; the
				// DAO's first group lands in slot 1.
				Long[] gids = new Long[index.size()];
				Iterator<Integer> iter = index.iterator();
				int i = 0;
				while (iter.hasNext()) {
					int slot = iter.next();
					long gid = groupIds[slot];
					gids[i] = gid;
					i++;
				}

				// -- db
				List<Group> residual = groupDao.getGroupsByIds(fromUid, gids);
				for (int i1 = 0; i1 != gids.length; i1++) {
					int missIndex = index.get(i1);
					Group g = residual.get(i1);
					groups.set(missIndex, g);
					// -- mc
					String key = keys[missIndex];
					byte[] temp = GroupUtil.groupToBytes(g);
					// Recovered groups are written back under their own content keys.
					if (null != temp) {
						groupMemCache.set(key, temp);
					}
				}
			}
			info.setGroups(groups);
			return info;
		}
		// -- query from db
		Long[] groupIdsArr = new Long[groupIds.length];
		// A null getMulti result sends the whole batch to the DAO. keys[i] is paired with
		// totalGroups.get(i), which again relies on matching order.
		for (int i = 0; i != groupIds.length; i++) {
			groupIdsArr[i] = groupIds[i];
		}
		List<Group> totalGroups = groupDao.getGroupsByIds(fromUid, groupIdsArr);

		if (null != totalGroups) {
			for (int i = 0; i != totalGroups.size(); i++) {
				// -- mc
				String key = keys[i];
				byte[] temp = GroupUtil.groupToBytes(totalGroups.get(i));
				if (null != temp) {
					groupMemCache.set(key, temp);
				}
			}
			info.setGroups(totalGroups);
			return info;
		}
		// A null DAO list gives an empty group list, not null.
		info.setGroups(new ArrayList<Group>());
		return info;
	}

	/**
	 * Returns the ids of all the user's groups, system groups included, in stored order. Returns
	 * null for a bad uid, when the DAO has nothing, or when it fails.
	 */
	@Override
	public long[] getGroupsId(long fromUid) {
		// 参数检查
		if (fromUid <= 0) {
			return null;
		}
		long[] result = null;
		// 查询memcache缓存
		String aKey = StorageAble.getCacheKey(fromUid, Type.group_uids);
		// Reads the same index key as getRawGroups, so a write by either method serves the other.
		byte[] value = groupMemCache.get(aKey);
		if (null != value) { // hit
			ApiLogger.debug("hit MC getGroupsId");
			GroupIndex index = GroupUtil.parseGroupIndexFromBytes(value);
			if (null != index) {
				long[] groupIds = index.getGroupIds();
				result = groupIds;
				return result;
			}
		}

		try {
			// A miss rebuilds and caches the index as getRawGroups does, but group content keys
			// are not written here.
			GroupInfo info = groupDao.getGroups(fromUid);
			if (null == info || null == info.getGroups()) {
				return result;
			}
			List<Group> groups = info.getGroups();
			int count = groups.size();
			if (count > 0) {
				LinkedList<Long> order = groupDao.getGroupsOrder(fromUid);
				groups = orderGroups(order, groups);
				info.setGroups(groups);
				count = groups.size();
			}

			long[] groupIds = new long[count];
			GroupStatus[] statuses = new GroupStatus[count];
			long[] pics = new long[count];
			Iterator<Group> iter = groups.iterator();
			int i = 0;
			while (iter.hasNext()) {
				Group g = iter.next();
				groupIds[i] = g.id;
				statuses[i] = GroupStatus.getValueRepresentGroupStatus(g.status);
				long pic = groupDao.getGroupFirstMember(fromUid, g.id);
				g.picId = pic;
				pics[i] = pic;
				i++;
			}

			// 更新mc
			GroupIndex index = new GroupIndex(groupIds, statuses, pics, count);
			byte[] indexBytes = GroupUtil.groupIndexToBytes(index);
			if (null != indexBytes) {
				groupMemCache.set(aKey, indexBytes);
			}
			return groupIds;
		} catch (DataAccessException de) {
			ApiLogger.error("Get groups failed", de);
		}

		return result;
	}

	@Override
	public GroupInfo getGroupsByStatus(long fromUid, GroupStatus[] statuses) {
		// Starts from getGroups, so system groups are removed before the status filter runs.
		GroupInfo info = getGroups(fromUid);
		if (null != info) {
			// A null statuses array means no filter; an empty array removes every group.
			if (null == statuses) {
				return info;
			}

			// -- null->empty
			if (null == info.getGroups()) {
				info.setGroups(new ArrayList<Group>());
			}

			// -- 过滤
			List<Group> groups = info.getGroups();
			Iterator<Group> iter = groups.iterator();
			while (iter.hasNext()) {
				Group g = iter.next();
				boolean exists = false;
				// Each group's int status is compared with the int value of each requested status.
				for (GroupStatus status : statuses) {
					if (g.status == status.getValue()) {
						exists = true;
						break;
					}
				}
				if (!exists) {
					iter.remove();
				}
			}
		}

		return info;
	}

	/**
	 * Unlike getGroupsByStatus, this works from the index, which includes system groups, and
	 * compares GroupStatus objects with equals.
	 */
	@Override
	public long[] getGroupsIdsByStatus(long fromUid, GroupStatus[] statuses) {

		// A bad uid gives an empty array instead of null.
		if (fromUid <= 0) {
			return new long[0];
		}

		List<Long> result = new ArrayList<Long>();

		// -- mc
		String aKey = StorageAble.getCacheKey(fromUid, Type.group_uids);
		byte[] value = groupMemCache.get(aKey);
		if (null != value) { // hit
			ApiLogger.debug("hit MC getGroupsId");
			GroupIndex index = GroupUtil.parseGroupIndexFromBytes(value);
			if (null != index) {
				long[] groupIds = index.getGroupIds();

				// -- 如果没有限定状态直接返回
				if (null == statuses) {
					return groupIds;
				}

				// -- 过滤
				GroupStatus[] stats = index.getStatuses();
				for (int i = 0; i != stats.length; i++) {
					boolean exists = false;
					for (GroupStatus gs : statuses) {
						if (stats[i].equals(gs)) {
							exists = true;
							break;
						}
					}
					if (exists) {
						result.add(groupIds[i]);
					}
				}
				return ArrayUtil.toLongArr(result);
			}
		}

		try {
			// Groups are indexed in the stored order, as getGroupsId does, since the index is
			// cached under the same key that getGroupsId and getRawGroups read.
			GroupInfo info = groupDao.getGroups(fromUid);
			if (null != info && null != info.getGroups()) {
				List<Group> groups = info.getGroups();
				int count = groups.size();
				if (count > 0) {
					groups = orderGroups(groupDao.getGroupsOrder(fromUid), groups);
					count = groups.size();
				}

				long[] groupIds = new long[count];
				GroupStatus[] stats = new GroupStatus[count];
				long[] pics = new long[count];
				Iterator<Group> iter = groups.iterator();
				int i = 0;
				while (iter.hasNext()) {
					Group g = iter.next();
					groupIds[i] = g.id;
					stats[i] = GroupStatus.getValueRepresentGroupStatus(g.status);
					long pic = groupDao.getGroupFirstMember(fromUid, g.id);
					g.picId = pic;
					pics[i] = pic;
					i++;
				}

				// 更新mc
				GroupIndex index = new GroupIndex(groupIds, stats, pics, count);
				byte[] indexBytes = GroupUtil.groupIndexToBytes(index);
				if (null != indexBytes) {
					groupMemCache.set(aKey, indexBytes);
				}

				// -- 如果没有限定状态直接返回
				if (null == statuses) {
					return groupIds;
				}

				// -- 按状态过滤
				for (int i1 = 0; i1 != stats.length; i1++) {
					boolean exists = false;
					for (GroupStatus gs : statuses) {
						if (stats[i1].equals(gs)) {
							exists = true;
							break;
						}
					}
					if (exists) {
						result.add(groupIds[i1]);
					}
				}
				return ArrayUtil.toLongArr(result);
			}
		} catch (DataAccessException de) {
			ApiLogger.error("Get groups failed", de);
		}

		return ArrayUtil.toLongArr(result);
	}

	@Override
	public long[] groupsBelongToUser(long id, long[] groupIds) {
		// A null groupIds throws through GenericUtil.checkNotNull; an empty one returns at once.
		GenericUtil.checkNotNull(groupIds, "groupIds must not be null");
		if (groupIds.length == 0) {
			return new long[0];
		}
		// Ownership is decided from getGroupsId, so system groups count as owned.
		long[] groupsCreatedByUser = getGroupsId(id);
		if (null == groupsCreatedByUser || groupsCreatedByUser.length == 0) {
			return new long[0];
		}
		List<Long> groupsBelongToUser = new ArrayList<Long>();
		Set<Long> groupsCreatedByUserSet = new HashSet<Long>();
		for (long groupCreatedByUser : groupsCreatedByUser) {
			groupsCreatedByUserSet.add(groupCreatedByUser);
		}
		Set<Long> groupIdsSet = new HashSet<Long>();
		for (long groupId : groupIds) {
			groupIdsSet.add(groupId);
		}
		// The smaller set is iterated and probed against the larger. Example: groupIds [5,5,9] and
		// owned [9,12] give [9]. Duplicates collapse, and the result follows HashSet iteration
		// order.
		if (groupsCreatedByUserSet.size() > groupIdsSet.size()) {
			for (long groupId : groupIdsSet) {
				if (groupsCreatedByUserSet.contains(groupId)) {
					groupsBelongToUser.add(groupId);
				}
			}
		} else {
			for (long groupCreatedByUser : groupsCreatedByUserSet) {
				if (groupIdsSet.contains(groupCreatedByUser)) {
					groupsBelongToUser.add(groupCreatedByUser);
				}
			}
		}
		return ArrayUtil.toLongArr(groupsBelongToUser);
	}

	/** ******************************* E ********************************************** */
	/** 群查询* */
	/** ******************************* E ********************************************** */

	@Override
	public boolean createGroup(long uid, Group group) {
		// Persists the group and appends it to the user's order, then patches the cache: the
		// content key is written, and the group is appended to the index if one is cached.
		boolean succ = false;

		// 参数检查
		if (null == group) {
			ApiLogger.error(new StringBuilder(128)
					.append("null parameter when invoking GroupTrinityServiceImpl.createGroup for fromUid ")
					.append(uid));
			return false;
		}

		if (group.id <= 0 || group.uid <= 0 || null == group.name
				|| group.name.trim().isEmpty()) {
			ApiLogger.error(new StringBuilder(128)
					.append("unexpected params when invoking GroupTrinityServiceImpl.createGroup for fromUid ")
					.append(uid).append(" group info ")
					.append(group.toString()));
		}

		try {
			// The order is updated only after addGroup succeeds, so a failed insert leaves it
			// untouched.
			succ = groupDao.addGroup(uid, group);

			// -- addOrder
			if (succ) {
				groupDao.addGroupToOrder(uid, group.id);
			}

			if (succ && enableCache) {

				String aKey = StorageAble.getCacheKey(uid, Type.group_uids);

				// -- 更新old-mc[add_content]
				String contentKey = StorageAble.getCacheKey(uid,
						Type.group_gid_info, "." + group.id);
				byte[] content = GroupUtil.groupToBytes(group);
				if (null != content) {
					groupMemCache.set(contentKey, content);
				}

				// -- 更新old-mc[add_index]
				byte[] value = groupMemCache.get(aKey);
				// With no cached index nothing is appended; the next read rebuilds the index from
				// the DAO.
				if (null != value) {
					GroupIndex index = GroupUtil.parseGroupIndexFromBytes(value);
					if (null != index) {
						long[] gids = index.getGroupIds();
						GroupStatus[] statuses = index.getStatuses();
						long[] pics = index.getPics();
						// An id already in the index is left alone, so repeated calls add no
						// duplicates.
						int slot = ArrayUtils.indexOf(gids, group.id);
						if (-1 == slot) {
							long[] newGids = ArrayUtils.add(gids, group.id);
							GroupStatus[] newStatuses = (GroupStatus[]) ArrayUtils
									.add(statuses,
											GroupStatus
													.getValueRepresentGroupStatus(group.status));
							// The three parallel arrays grow together, and count rises by one to
							// match. pic starts at 0 because the group has no member yet.
							long[] newpics = ArrayUtils.add(pics, 0l); // add_pic
							index.setGroupIds(newGids);
							index.setStatuses(newStatuses);
							index.setPics(newpics);
							index.setCount(index.getCount() + 1);
							value = GroupUtil.groupIndexToBytes(index);
							if (null != value) {
								groupMemCache.set(aKey, value, CACHE_EXPDATE_10M_DATE);
							}
						}
					}
				}
			}
		} catch (DataAccessException de) {
			ApiLogger.error(
					new StringBuilder(128)
							.append("createGroup failed for uid ").append(uid)
							.append(" group info ").append(group.toString()));
			// A DataAccessException returns false, even when addGroup had already succeeded before
			// the failure.
			return false;
		}

		return succ;
	}

	@Override
	public int createGroups(long userId, GroupInfo groups) {
		int result = 0;
		// Returns 0 for bad input, for a list that is empty after sifting, and on DAO failure;
		// otherwise returns the DAO's added count.
		if (null == groups || null == groups.getGroups()
				|| groups.getGroups().size() == 0 || userId <= 0) {
			return 0;
		}

		// 去重
		List<Group> siftedGroups = this.siftGroups(groups.getGroups());
		// siftGroups drops nulls and equal duplicates, keeping first occurrences.
		if (siftedGroups.size() == 0) {
			return 0;
		}
		GroupInfo siftedGroupInfo = new GroupInfo();
		siftedGroupInfo.setGroups(siftedGroups);

		try {
			result = groupDao.addGroups(userId, siftedGroupInfo);

			// -- addOrder
			if (result > 0) {
				// All sifted groups go into the order whenever the DAO added at least one.
				groupDao.addGroupsToOrder(userId, siftedGroupInfo);

				// -- 更新old-mc[add_index]
				String groupIndexKey = StorageAble.getCacheKey(userId,
						Type.group_uids);
				// Cache work happens only when the index is cached; otherwise neither index nor
				// content keys are written.
				byte[] bGroupIndex = groupMemCache.get(groupIndexKey);
				if (null != bGroupIndex) {
					GroupIndex index = GroupUtil
							.parseGroupIndexFromBytes(bGroupIndex);
					if (null != index) {
						// As in createGroup, a group the cached index already holds is skipped,
						// and its cached content is left alone.
						Iterator<Group> iter = siftedGroups.iterator();
						while (iter.hasNext()) {
							if (ArrayUtils.contains(index.getGroupIds(), iter.next().id)) {
								iter.remove();
							}
						}
						// Each pass reads the arrays back from index, so successive appends build
						// on each other. Example: cached [1,2] with new groups 3 and 4 gives
						// [1,2,3,4], and count rises by two.
						for (Group group : siftedGroups) {
							long[] gids = index.getGroupIds();
							GroupStatus[] statuses = index.getStatuses();
							long[] pics = index.getPics();
							long[] newGids = ArrayUtils.add(gids, group.id);
							GroupStatus[] newStatuses = (GroupStatus[]) ArrayUtils
									.add(statuses,
											GroupStatus
													.getValueRepresentGroupStatus(group.status));
							long[] newpics = ArrayUtils.add(pics, 0l); // add_pic
							index.setGroupIds(newGids);
							index.setStatuses(newStatuses);
							index.setPics(newpics);
							index.setCount(index.getCount() + 1);
						}
						byte[] bValue = GroupUtil.groupIndexToBytes(index);
						if (null != bValue) {
							groupMemCache.set(groupIndexKey, bValue,
									CACHE_EXPDATE_10M_DATE);
						}
					}

					// -- 更新[groupContent]
					for (Group group : siftedGroups) {
						// Content is written for the groups the index did not already hold, or for
						// all of them when the index failed to parse.
						String groupContentKey = StorageAble.getCacheKey(
								userId, Type.group_gid_info, "." + group.id);
						byte[] bContent = GroupUtil.groupToBytes(group);
						if (null != bContent) {
							groupMemCache.set(groupContentKey, bContent);
						}
					}
				}
			}
		} catch (DataAccessException de) {
			ApiLogger.error(new StringBuilder(128)
					.append("createGroups failed for user").append(userId));
			return 0;
		}
		return result;
	}

	/**
	 * Deletes only the ungroup key. It ignores enableCache and returns the cache's delete result.
	 */
	@Override
	public boolean clearUnGroupCache(long fromUid) {

		// -- 参数检查
		if (fromUid <= 0) {
			return false;
		}

		// -- 缓存处理,删除未分组
		String unGroupKey = StorageAble.getCacheKey(fromUid, Type.group_ungroup);
		boolean success = groupMemCache.delete(unGroupKey);

		return success;
	}

	@Override
	public boolean deleteGroup(long uid, long gid) {
		if (uid <= 0 || gid <= 0) {
			return false;
		}

		boolean succ = false;
		try {

			// The group leaves the order first, then the group is deleted, then all its member
			// rows are removed by passing null as the member. Only delGroup's result decides
			// success.
			groupDao.removeGroupFromOrder(uid, gid);
			succ = groupDao.delGroup(uid, gid);
			groupDao.delMember(gid, uid, null);
			// -- 缓存处理
			if (succ && enableCache) {

				// clearUserMembersListedCache must run before the member key is deleted, because
				// it reads that member list to find which listed keys to remove.
				String aKey = StorageAble.getCacheKey(uid, Type.group_uids);
				String memKey = StorageAble.getCacheKey(uid,
						Type.group_gid_members, "." + gid);

				// -- delcontent
				String contentKey = StorageAble.getCacheKey(uid,
						Type.group_gid_info, "." + gid);
				groupMemCache.delete(contentKey);

				// -- update[indexremove]
				byte[] value = groupMemCache.get(aKey);
				if (null != value) {
					GroupIndex index = GroupUtil.parseGroupIndexFromBytes(value);
					if (null != index && index.getCount() > 0) {
						long[] gids = index.getGroupIds();
						// -- 若存在进行删除
						int slot = ArrayUtils.indexOf(gids, gid);
						// removeElement drops the first matching id, which is the same position
						// indexOf reported as slot.
						if (-1 != slot) {
							long[] newGids = ArrayUtils.removeElement(gids,
									gid);
							index.setGroupIds(newGids);
							// statuses and pics lose the same slot, so the three stay aligned.
							index.setStatuses((GroupStatus[]) ArrayUtils.remove(
									index.getStatuses(), slot));
							index.setPics(ArrayUtils.remove(index.getPics(), slot));
							index.setCount(index.getCount() - 1);
							value = GroupUtil.groupIndexToBytes(index);
							if (null != value) {
								groupMemCache.set(aKey, value, CACHE_EXPDATE_10M_DATE);
							}
						}
					}
				}

				// -- delunlisted[fromuids]
				clearUserMembersListedCache(uid, gid);

				// -- del[group_member]
				groupMemCache.delete(memKey);
			}
		} catch (DataAccessException de) {
			ApiLogger.error(new StringBuilder(64)
					.append("deleteGroup failed for uid ").append(uid)
					.append(" gid ").append(gid));
			return false;
		}

		return succ;
	}

	@Override
	public boolean changeGroupName(long uid, long gid, String groupName) {
		if (uid <= 0 || gid <= 0 || null == groupName
				|| groupName.trim().isEmpty()) {
			return false;
		}

		boolean succ = false;
		try {
			// Only the content key is patched, because the index holds no names.
			succ = groupDao.updateGroupName(uid, gid, groupName);

			// -- 缓存处理
			if (succ && enableCache) {

				// -- update old-mc
				String contentKey = StorageAble.getCacheKey(uid,
						Type.group_gid_info, "." + gid);
				// A missing content key stays missing and is rebuilt on the next read.
				byte[] value = groupMemCache.get(contentKey);
				if (null != value) {
					Group group = GroupUtil.parseGroupFromBytes(value);
					group.name = groupName;
					value = GroupUtil.groupToBytes(group);
					if (null != value) {
						groupMemCache.set(contentKey, value);
					}
				}
			}
		} catch (DataAccessException de) {
			ApiLogger.error(new StringBuilder(64)
					.append("changeGroupName failed for uid ").append(uid)
					.append(" gid ").append(gid).append(" groupname ")
					.append(groupName), de);
			return false;
		}

		return succ;
	}

	/**
	 * After the DAO update, the status is changed in both the index slot and the content key.
	 */
	@Override
	public boolean changeGroupStatus(long fromUid, long groupId,
			GroupStatus status) {

		// 参数检查
		if (fromUid <= 0 || groupId <= 0 || null == status) {
			return false;
		}

		boolean succ = false;
		try {
			succ = groupDao.updateGroupStatus(fromUid, groupId,
					status.getValue());

			// -- 缓存处理
			if (succ && enableCache) {
				// -- update
				String aKey = StorageAble.getCacheKey(fromUid, Type.group_uids);
				byte[] index = groupMemCache.get(aKey);
				if (null != index) {
					GroupIndex info = GroupUtil
							.parseGroupIndexFromBytes(index);
					if (null != info && info.getCount() > 0) {
						long[] gids = info.getGroupIds();
						int slot = ArrayUtils.indexOf(gids, groupId);
						// 找到结果
						if (-1 != slot) {
							GroupStatus[] statuses = info.getStatuses();
							// Writing into the parsed array is enough, because info still
							// references it when it is serialized.
							statuses[slot] = status;
							// -- 并存储
							index = GroupUtil.groupIndexToBytes(info);
							if (null != index) {
								groupMemCache.set(aKey, index, CACHE_EXPDATE_10M_DATE);
							}
						}
					}
				}

				// -- update old-mc
				String contentKey = StorageAble.getCacheKey(fromUid,
						Type.group_gid_info, "." + groupId);
				byte[] value = groupMemCache.get(contentKey);
				if (null != value) {
					Group group = GroupUtil.parseGroupFromBytes(value);
					group.status = status.getValue();
					value = GroupUtil.groupToBytes(group);
					if (null != value) {
						groupMemCache.set(contentKey, value);
					}
				}
			}
		} catch (DataAccessException de) {
			ApiLogger.error(new StringBuilder(64)
					.append("changeGroupStatus failed for fromUid ")
					.append(fromUid).append(" groupId ").append(groupId)
					.append(" status ").append(status), de);
		}

		return succ;
	}

	/**
	 * Copies description, display, name, picId, status and tags onto the cached Group; other
	 * cached fields keep their values.
	 */
	@Override
	public boolean changeGroup(long fromUid, Group groupInfo) {

		// 参数检查
		if (fromUid <= 0 || null == groupInfo || groupInfo.id <= 0) {
			return false;
		}

		boolean succ = false;

		try {
			succ = groupDao.updateGroup(fromUid, groupInfo);

			// -- 缓存处理
			if (succ && enableCache) {

				long groupId = groupInfo.id;

				// -- update content
				String contentKey = StorageAble.getCacheKey(fromUid,
						Type.group_gid_info, "." + groupId);

				byte[] value = groupMemCache.get(contentKey);
				boolean needUpdate = false;

				if (null != value) {
					Group group = GroupUtil.parseGroupFromBytes(value);
					group.description = groupInfo.description;
					group.display = groupInfo.display;
					group.name = groupInfo.name;
					group.picId = groupInfo.picId;
					// needUpdate comes only from the cached content, so when the content key is
					// missing the index status is not touched, even if the status changed.
					if (group.status != groupInfo.status) {
						needUpdate = true;
						group.status = groupInfo.status;
					}
					group.tags = groupInfo.tags;
					value = GroupUtil.groupToBytes(group);
					if (null != value) {
						groupMemCache.set(contentKey, value);
					}
				}

				// -- update index
				if (needUpdate) {
					String aKey = StorageAble.getCacheKey(fromUid,
							Type.group_uids);
					byte[] index = groupMemCache.get(aKey);
					if (null != index) {
						GroupIndex info = GroupUtil
								.parseGroupIndexFromBytes(index);
						if (null != info && info.getCount() > 0) {
							long[] gids = info.getGroupIds();
							int slot = ArrayUtils.indexOf(gids, groupId);
							// -- updatestatus
							if (-1 != slot) {
								GroupStatus[] statuses = info.getStatuses();
								statuses[slot] = GroupStatus
										.getValueRepresentGroupStatus(groupInfo.status);
								// -- 并存储
								index = GroupUtil.groupIndexToBytes(info);
								if (null != index) {
									groupMemCache.set(aKey, index, CACHE_EXPDATE_10M_DATE);
								}
							}
						}
					}
				}
			}
		} catch (DataAccessException de) {
			ApiLogger.error(
					new StringBuilder(128)
							.append("changeGroup failed for fromUid ")
							.append(fromUid).append(" groupInfo ")
							.append(groupInfo.toString()), de);
		}

		return succ;
	}

	@Override
	public boolean createGroupOrder(long uid, String gids) {

		if (uid <= 0 || null == gids) {
			return false;
		}

		boolean succ = false;
		try {
			// The cached index is deleted rather than patched, since its array order reflects the
			// old order; the next read rebuilds it.
			succ = groupDao.addGroupOrder(uid, gids);
			// -- clearmc
			if (succ && enableCache) {
				String aKey = StorageAble.getCacheKey(uid, Type.group_uids);
				groupMemCache.delete(aKey);
			}
		} catch (DataAccessException de) {
			ApiLogger.error(new StringBuilder(128)
					.append("createGroupOrder failed for uid ").append(uid)
					.append(" gids ").append(gids), de);
			return false;
		}

		return succ;
	}

	@Override
	public boolean updateGroupOrder(long uid, String gids) {

		// -- 参数检查
		if (uid <= 0 || null == gids) {
			return false;
		}

		boolean succ = false;
		LinkedList<Long> orders = null;

		try {
			// A null order list counts as failure. An empty one means no order row exists yet, so
			// one is created instead of updated.
			orders = groupDao.getGroupsOrder(uid);
			if (null == orders) {
				return false;
			}
			if (orders.isEmpty()) {
				succ = groupDao.addGroupOrder(uid, gids);
			} else {
				succ = groupDao.updateGroupOrder(uid, gids);
			}
			// -- clearmc
			if (succ && enableCache) {

				// -- key
				String aKey = StorageAble.getCacheKey(uid, Type.group_uids);

				// -- delete
				groupMemCache.delete(aKey);
			}
		} catch (DataAccessException de) {
			ApiLogger.error(new StringBuilder(128)
					.append("updateGroupOrder failed for uid ").append(uid)
					.append(" gids ").append(gids), de);
			return false;
		}

		return succ;
	}

	/**
	 * Drops the cached index, with no uid check, so the next read reorders from the DAO.
	 */
	@Override
	public void clearGroupOrderMC(long uid) {

		if (enableCache) {
			// -- key
			String aKey = StorageAble.getCacheKey(uid, Type.group_uids);

			// -- delete
			groupMemCache.delete(aKey);
		}
	}

	@Override
	public boolean destroyGroupOrder(long uid) {

		// 参数检查
		if (uid <= 0) {
			return false;
		}

		// 调用dao接口
		boolean succ = false;
		try {
			// Deleting the order also drops the index; later reads load groups in DAO order.
			succ = groupDao.delGroupOrder(uid);

			// -- clearmc
			if (succ && enableCache) {
				// -- key
				String aKey = StorageAble.getCacheKey(uid, Type.group_uids);

				// -- delete
				groupMemCache.delete(aKey);
			}
		} catch (DataAccessException de) {
			ApiLogger.error(new StringBuilder(64)
					.append("destroyGroupOrder failed for uid ").append(uid),
					de);
			return false;
		}

		return succ;
	}

	/**
	 * 清除给toUids的group_listed.part mc缓存.
	 * 
	 * @param fromUid
	 *            要清除的用户id
	 * @param toUids
	 *            状态会被改变的用户id
	 * @return 是否成功
	 */
	protected boolean clearToUidsListedCacheInFromUid(long fromUid,
			long[] toUids) {

		// -- generate keys
		String[] listedKeys = new String[toUids.length];

		int i = 0;
		for (long toUid : toUids) {
			listedKeys[i++] = StorageAble.getCacheKey(toUid,
					Type.group_listed, "." + fromUid);
		}

		// -- delete from key-list
		for (i = 0; i != listedKeys.length; i++) {
			// Each delete is issued separately and its result ignored, so the method always
			// reports true.
			groupMemCache.delete(listedKeys[i]);
		}

		return true;
	}

	@Override
	public boolean addGroupMember(long groupId, long fromUid,
			Member[] toUids, long addTime) {

		// -- 参数检查
		if (groupId <= 0 || fromUid <= 0 || null == toUids
				|| toUids.length == 0) {
			return false;
		}

		int result = 0;
		try {
			// The cache is touched only if the DAO reports at least one added row, and the return
			// value is that same test.
			result = groupDao.addMember(groupId, fromUid, toUids, addTime);
			// -- 缓存处理
			if (result > 0 && enableCache) {

				// -- 缓存处理
				clearUnGroupCache(fromUid);

				String memKey = StorageAble.getCacheKey(fromUid,
						Type.group_gid_members, "." + groupId);

				// -- update mc[add_group_member]
				byte[] value = groupMemCache.get(memKey);
				if (null != value) {
					GroupMember members = GroupUtil
							.parseGroupMemberFromBytes(value);
					if (null != members) {

						GroupMember.Member[] mems = members.getGroupMembers();

						for (Member m : toUids) {
							// contains relies on Member equality. New members are inserted one at
							// a time at index 0, so they precede existing ones in reverse input
							// order. Example: cached [a] with toUids [b,c] gives [c,b,a].
							if (!ArrayUtils.contains(mems, m)) {
								GroupMember.Member[] newMems = (GroupMember.Member[]) ArrayUtils
										.add(members.getGroupMembers(), 0, m);
								members.setGroupMembers(newMems);
							}
						}

						// -- update mc.content
						value = GroupUtil.groupMemberToBytes(members);
						if (null != value) {
							groupMemCache
									.set(memKey, value, CACHE_EXPDATE_10M_DATE);
							// The member counter is overwritten with the cached list length, and
							// only when the list was cached.
							counterService.setGroupMemberCounter(groupId,
									members.getGroupMembers().length);
						}
					}
				}

				// -- clear [group_listed]
				long[] toUidsArr = new long[toUids.length];
				// Listed keys are cleared for every requested uid, whether or not the cached list
				// existed.
				for (int i = 0; i != toUids.length; i++) {
					toUidsArr[i] = toUids[i].getToUid();
				}
				clearToUidsListedCacheInFromUid(fromUid, toUidsArr);
			}
		} catch (DataAccessException de) {
			ApiLogger.error(
					new StringBuilder(128)
							.append("addGroupMember failed for groupId ")
							.append(groupId).append(" fromUid ")
							.append(fromUid).append(" toUids ")
							.append(convertToUidsToPrintableString(toUids))
							.append(" addtime ").append(addTime), de);
			return false;
		}

		return result > 0;
	}

	@Override
	public boolean addGroupMember(long groupId, long fromUid,
			Member member, long addTime) {
		// Delegates to the single-uid variant with the member's toUid and reason.
		return addGroupMember(groupId, fromUid, member.getToUid(),
				member.getReason(), addTime);
	}

	@Override
	public boolean addGroupMember(long groupId, long fromUid, long toUid,
			String reason, long addTime) {

		// -- 参数检查
		if (groupId < 0 || fromUid <= 0 || toUid <= 0 || fromUid == toUid) {
			return false;
		}

		boolean succ = false;
		try {
			// After a successful insert, the ungroup key is deleted, the member is prepended to
			// the cached list, and toUid's listed key for this owner is deleted.
			succ = groupDao.addMember(groupId, fromUid, toUid, reason, addTime);

			// -- 缓存处理
			if (succ && enableCache) {

				// -- 处理未分组缓存, 并将其加入该群
				clearUnGroupCache(fromUid);
				// -- add to key-list[add_group_member]
				doAddMemberToGroup(fromUid, groupId, toUid, reason);

				// -- 将 from listed to touid info
				clearListedCache(toUid, fromUid);
			}
		} catch (DataAccessException de) {
			ApiLogger.error(
					new StringBuilder(128)
							.append("addGroupMember failed for groupId ")
							.append(groupId).append(" fromUid ")
							.append(fromUid).append(" reason ").append(reason)
							.append(" addtime ").append(addTime), de);
			ApiLogger.info(new StringBuilder(128)
					.append("addGroupMember failed for groupId ")
					.append(groupId).append(" fromUid ").append(fromUid)
					.append(" reason ").append(reason).append(" addtime ")
					.append(addTime).append(de.getMessage()));
			return false;
		}

		return succ;
	}

	@Override
	public boolean addGroupMember(long fromUid,
			Map<Long, Member[]> groupIdsMember, long addTime) {

		// -- 参数检查
		if (fromUid <= 0 || null == groupIdsMember || groupIdsMember.isEmpty()) {
			return false;
		}

		int result = 0;
		try {
			// The DAO writes all groups in one call; any positive count makes the cache edits
			// below run for every entry.
			result = groupDao.addMember(fromUid, groupIdsMember, addTime);
			// -- 缓存处理
			if (result > 0 && enableCache) {
				clearUnGroupCache(fromUid);
				for (Map.Entry<Long, Member[]> entry : groupIdsMember.entrySet()) {
					// Entries the DAO skips are skipped here too.
					if (null == entry.getKey() || null == entry.getValue()) {
						continue;
					}
					for (Member m : entry.getValue()) {
						doAddMemberToGroup(fromUid, entry.getKey(), m.getToUid(), m.getReason());
						clearListedCache(m.getToUid(), fromUid);
					}
				}
			}
		} catch (DataAccessException de) {
			ApiLogger.error(new StringBuilder(128)
					.append("addGroupMember failed for fromUid ").append(fromUid)
					.append(" groupIds ").append(groupIdsMember.keySet())
					.append(" addtime ").append(addTime), de);
			return false;
		}

		return result > 0;
	}

	@Override
	public boolean addGroupMember(long[] groupIds, long fromUid, long toUid,
			String reason, long addTime) {

		// -- 参数检查
		if (null == groupIds || fromUid <= 0 || toUid <= 0 || fromUid == toUid) {
			return false;
		}

		int result = 0;

		// A null reason becomes an empty string before the DAO and the cache see it.
		if (null == reason) {
			reason = "";
		}

		try {

			result = groupDao.addMember(groupIds, fromUid, toUid, reason,
					addTime);

			// -- 缓存处理
			if (result > 0 && enableCache) {
				// -- 处理未分组缓存, 并将其加入该群
				clearUnGroupCache(fromUid);
				// -- add to key-list[add_group_member]
				for (long groupId : groupIds) {
					// The member is added to each group's cached list. The listed key is cleared
					// once, because it is per owner, not per group.
					doAddMemberToGroup(fromUid, groupId, toUid, reason);
				}
				// -- 将 from listed to touid info
				clearListedCache(toUid, fromUid);
			}
		} catch (DataAccessException de) {
			ApiLogger.error(
					new StringBuilder(128)
							.append("addGroupMember failed for groupIds ")
							.append(convertLongArrayToPrintableString(groupIds))
							.append(" fromUid ").append(fromUid)
							.append(" reason ").append(reason)
							.append(" addtime ").append(addTime), de);
			return false;
		}

		return result > 0;
	}

	/**
	 * Returns the full Member array, reasons included, from cache or DAO; null when neither has
	 * it.
	 */
	@Override
	public GroupMember.Member[] getGroupMembers(long fromUid, long groupId) {

		String memberKey = StorageAble.getCacheKey(fromUid,
				Type.group_gid_members, "." + groupId);
		byte[] value = groupMemCache.get(memberKey);
		GroupMember members = null;
		if (value != null) {
			members = GroupUtil.parseGroupMemberFromBytes(value);
			if (members != null) {
				return members.getGroupMembers();
			}
		}

		members = groupDao.getGroupMembers(fromUid, groupId);
		if (members != null) {
			value = GroupUtil.groupMemberToBytes(members);
			groupMemCache.set(memberKey, value);
			return members.getGroupMembers();
		}
		return null;
	}

	@Override
	public boolean updateGroupMember(long fromUid, long groupId,
			Member member) {

		// -- 参数检查
		if (fromUid <= 0 || groupId <= 0 || null == member
				|| member.getToUid() <= 0) {
			return false;
		}

		boolean succ = false;
		try {

			// The cache edit only replaces the reason on the cached entry equal to member; list
			// order and counter are unchanged.
			succ = groupDao.updateMember(fromUid, groupId, member);

			// -- 缓存处理,注意内容的一致性
			if (succ && enableCache) {

				// -- update member
				doUpdateMemberFromGroup(fromUid, groupId, member);

			}

		} catch (DataAccessException de) {
			ApiLogger.error(new StringBuilder(128)
					.append("updateGroupMember failed for groupId ")
					.append(groupId).append(" fromUid ").append(fromUid)
					.append(" touid ").append(member.getToUid()), de);
			return false;
		}

		return succ;
	}

	@Override
	public boolean updateGroupMemberBatch(long fromUid, long groupId,
			Member[] members) {
		// -- 参数检查
		if (fromUid <= 0 || groupId <= 0 || null == members
				|| members.length <= 0) {
			return false;
		}

		boolean succ = false;
		try {

			// Batch counterpart of updateGroupMember: the cache helper patches every matching
			// member and serializes once.
			succ = groupDao.updateMemberBatch(fromUid, groupId, members);

			// -- 缓存处理,注意内容的一致性
			if (succ && enableCache) {

				// -- update member
				doUpdateMemberFromGroupBatch(fromUid, groupId, members);

			}

		} catch (DataAccessException de) {
			ApiLogger.error(new StringBuilder(128)
					.append("updateGroupMember failed for groupId= ")
					.append(groupId).append(",fromUid=").append(fromUid)
					.append(",members= ").append(Arrays.asList(members)), de);
			return false;
		}

		return succ;
	}

	@Override
	public boolean removeGroupMember(long gid, long uid, long touid) {
		// -- 参数检查
		if (gid <= 0 || uid <= 0 || touid <= 0 || uid == touid) {
			return false;
		}
		boolean succ = false;
		try {

			// After deletion, the ungroup key is dropped, the member is taken out of the cached
			// list, and touid's listed key for uid is deleted.
			succ = groupDao.delMember(gid, uid, touid);

			// -- 缓存处理
			if (succ && enableCache) {

				// -- 处理未分组缓存, 并将其从该群移除
				clearUnGroupCache(uid);
				doRemoveMemberInGroup(uid, gid, touid);

				// -- 缓存toUid的被分组用户列表part， 并将其从fromUid中移除
				clearListedCache(touid, uid);

			}

		} catch (DataAccessException de) {
			ApiLogger.error(new StringBuilder(128)
					.append("removeGroupMember failed for gid ").append(gid)
					.append(" uid ").append(uid).append(" touid ")
					.append(touid), de);
			return false;
		}
		return succ;
	}

	/**
	 * 移除群成员.
	 * 
	 * @param gid
	 *            要移除成员的群
	 * @param uid
	 *            操作人
	 * @param touids
	 *            要移除的群成员的UID集合
	 * @return 是否成功
	 */
	@Override
	public boolean removeGroupMember(long gid, long uid, long[] touids) {

		// -- 参数检查
		if (gid <= 0 || uid <= 0 || null == touids || touids.length == 0) {
			return false;
		}

		boolean succ = false;

		try {
			succ = groupDao.delMember(gid, uid, touids);

			// -- 缓存处理
			if (succ && enableCache) {

				// -- 处理未分组缓存, 并将其从该群移除
				clearUnGroupCache(uid);
				// Each uid is removed from the cached list separately, so the picture check in
				// doRemoveMemberInGroup runs once per removal.
				for (long toUid : touids) {
					doRemoveMemberInGroup(uid, gid, toUid);

					// -- 缓存toUid的被分组用户列表part， 并将其从fromUid中移除
					clearListedCache(toUid, uid);
				}
			}

		} catch (DataAccessException de) {
			ApiLogger.error(new StringBuilder(128)
					.append("removeGroupMember failed for gid ").append(gid)
					.append(" uid ").append(uid).append(" touids ")
					.append(convertLongArrayToPrintableString(touids)), de);
			return false;
		}
		return succ;
	}

	@Override
	public boolean addGroupMemberReverse(long gid, long toUid, long fromUid,
			long addTime, int flag) {

		// 参数检查
		if (gid <= 0 || toUid <= 0 || fromUid <= 0) {
			return false;
		}

		boolean result = false;
		try {
			// The reverse counter moves only when the DAO reports a change, so a failed or no-op
			// insert leaves it alone.
			result = groupDao.addMemberReverse(gid, toUid, fromUid, addTime,
					flag);
			if (result) {
				counterService.incrGroupMemberReverseCounter(toUid, flag);
			}
		} catch (DataAccessException dae) {
			ApiLogger.error(new StringBuilder(128)
					.append("addGroupMemberReverse failed for gid ").append(gid)
					.append(" toUid").append(toUid).append(" fromUid ")
					.append(fromUid).append(" addTime").append(addTime), dae);
			return false;
		}

		return result;
	}

	@Override
	public boolean delGroupMemberReverse(long gid, long toUid, long fromUid,
			int flag) {

		// 参数检查
		if (gid <= 0 || toUid <= 0 || fromUid <= 0) {
			return false;
		}

		// 执行逻辑
		boolean result = false;
		try {
			// The DAO call does not take flag; flag only selects which reverse counter is
			// decremented.
			result = groupDao.delMemberReverse(gid, toUid, fromUid);
			if (result) {
				counterService.decrGroupMemberReverseCounter(toUid, flag);
			}
		} catch (DataAccessException dae) {
			ApiLogger.error(new StringBuilder(128)
					.append("delGroupMemberReverse failed for gid ").append(gid)
					.append(" toUid").append(toUid).append(" fromUid ")
					.append(fromUid), dae);
			return false;
		}

		return result;
	}

	@Override
	public long[] listGroupMemberReverse(long toUid, int cursor, int count,
			int flag) {

		// count is capped at 2000. Bad input, including a negative cursor or flag, returns null,
		// not an empty array.
		if (toUid <= 0 || cursor < 0 || count <= 0 || count > 2000 || flag < 0) {
			return null;
		}
		Map<Long, Long> mapResult = new HashMap<Long, Long>();
		try {
			// When tryAcquire refuses, mapResult stays the empty map and the shared empty array is
			// returned.
			if (trafficShaper.tryAcquire("GroupReverse")) {
				mapResult = groupDao.listMemberReverse(toUid, cursor, count,
						flag);
			}
		} catch (RateLimitException e) {
			ApiLogger.error("listGroupMemberReverse:", e);
		}
		long[] result = null;

		if (mapResult == null || mapResult.isEmpty()) {
			return EMPTY_GROUP_MEMBER_REVERSE;
		}
		result = new long[mapResult.size()];
		int i = 0;
		// Only the map's keys are returned, in its iteration order; the values are dropped.
		for (long uid : mapResult.keySet()) {
			result[i++] = uid;
		}

		return result;
	}

	@Override
	public Map<Long, Long> getGroupMemberReverse(long toUid, int cursor,
			int count, int flag) {
		if (toUid <= 0 || cursor < 0 || count <= 0 || count > 2000 || flag < 0) {
			return Collections.<Long, Long> emptyMap();
		}
		// Same checks and limiter as listGroupMemberReverse, but bad input returns
		// Collections.emptyMap and a refusal returns an empty HashMap.
		Map<Long, Long> result = new HashMap<Long, Long>(count);
		try {
			if (trafficShaper.tryAcquire("GroupReverse")) {
				result = groupDao.listMemberReverse(toUid, cursor, count, flag);
			}
		} catch (RateLimitException e) {
			ApiLogger.error("getGroupMemberReverse:", e);
		}
		return result;
	}

	@Override
	public int getGroupMemberReverseCounter(long toUid, int flag) {
		if (toUid <= 0) {
			return 0;
		}
		// Read straight from counterService, with no cache.
		int count = counterService.getGroupMemberReverseCounter(toUid, flag);
		return count;
	}

	@Override
	public SortedMap<Long, Long> getGroupMemberReverseFromDb(long toUid,
			long lastUid, int count, int flag) throws RateLimitException {
		if (toUid <= 0 || lastUid < 0 || count <= 0 || count > 2000) {
			return Maps.newTreeMap();
		}
		SortedMap<Long, Long> result;
		// Unlike the two list methods, this one does not catch RateLimitException from the
		// limiter; it reaches the caller. A refusal returns an empty TreeMap.
		if (trafficShaper.tryAcquire("GroupReverse")) {
			result = groupDao.listMemberReverseOrderbyUid(toUid, lastUid,
					count, flag);
			return result;
		}
		return Maps.newTreeMap();
	}

	/**
	 * Cache-only mirror of group write paths, for changes made elsewhere. Operation 1 repeats
	 * createGroup's cache edits, -1 repeats deleteGroup's, and 0 repeats changeGroup's; any other
	 * value does nothing.
	 */
	@Override
	public void clearGroupInfoMC(long uid, Group group, int operation) {
		if (enableCache) {

			// -- add operation
			if (operation == 1) {
				String aKey = StorageAble.getCacheKey(uid, Type.group_uids);

				// -- 更新old-mc[add_content]
				String contentKey = StorageAble.getCacheKey(uid,
						Type.group_gid_info, "." + group.id);

				byte[] content = GroupUtil.groupToBytes(group);
				if (null != content) {
					groupMemCache.set(contentKey, content);
				}

				// -- 更新old-mc[add_index]
				byte[] value = groupMemCache.get(aKey);
				if (null != value) {
					GroupIndex index = GroupUtil.parseGroupIndexFromBytes(value);
					if (null != index) {
						long[] gids = index.getGroupIds();
						GroupStatus[] statuses = index.getStatuses();
						long[] pics = index.getPics();
						int slot = ArrayUtils.indexOf(gids, group.id);
						if (-1 == slot) {
							long[] newGids = ArrayUtils.add(gids, group.id);
							GroupStatus[] newStatuses = (GroupStatus[]) ArrayUtils
									.add(statuses,
											GroupStatus
													.getValueRepresentGroupStatus(group.status));
							long[] newpics = ArrayUtils.add(pics, 0l); // add_pic
							index.setGroupIds(newGids);
							index.setStatuses(newStatuses);
							index.setPics(newpics);
							index.setCount(index.getCount() + 1);
							value = GroupUtil.groupIndexToBytes(index);
							if (null != value) {
								groupMemCache.set(aKey, value, CACHE_EXPDATE_10M_DATE);
							}
						}
					}
				}
			}
			// --delete operation
			else if (operation == -1) {
				// As in deleteGroup, listed keys are cleared using the member list before the
				// member key itself is deleted.
				String aKey = StorageAble.getCacheKey(uid, Type.group_uids);
				String memKey = StorageAble.getCacheKey(uid,
						Type.group_gid_members, "." + group.id);

				// -- del content
				String contentKey = StorageAble.getCacheKey(uid,
						Type.group_gid_info, "." + group.id);
				groupMemCache.delete(contentKey);

				// -- update index
				byte[] value = groupMemCache.get(aKey);
				if (null != value) {
					GroupIndex index = GroupUtil.parseGroupIndexFromBytes(value);
					if (null != index && index.getCount() > 0) {
						long[] gids = index.getGroupIds();
						// -- 若存在进行删除
						int slot = ArrayUtils.indexOf(gids, group.id);
						if (-1 != slot) {
							long[] newGids = ArrayUtils.removeElement(gids,
									group.id);
							index.setGroupIds(newGids);
							// statuses and pics lose the same slot, so the three stay aligned.
							index.setStatuses((GroupStatus[]) ArrayUtils.remove(
									index.getStatuses(), slot));
							index.setPics(ArrayUtils.remove(index.getPics(), slot));
							index.setCount(index.getCount() - 1);
							value = GroupUtil.groupIndexToBytes(index);
							if (null != value) {
								groupMemCache.set(aKey, value, CACHE_EXPDATE_10M_DATE);
							}
						}
					}
				}

				// -- delete unlisted from [fromuids]
				clearUserMembersListedCache(uid, group.id);

				// -- del[group_member]
				groupMemCache.delete(memKey);
			}

			// -- update operation
			else if (operation == 0) {
				long groupId = group.id;
				String contentKey = StorageAble.getCacheKey(uid,
						Type.group_gid_info, "." + groupId);

				byte[] value = groupMemCache.get(contentKey);
				// As in changeGroup, the index changes only if the cached content shows a
				// different status.
				boolean needUpdate = false;

				if (null != value) {
					Group groupInfo = GroupUtil.parseGroupFromBytes(value);
					groupInfo.description = group.description;
					groupInfo.display = group.display;
					groupInfo.name = group.name;
					groupInfo.picId = group.picId;
					if (groupInfo.status != group.status) {
						needUpdate = true;
						groupInfo.status = group.status;
					}
					groupInfo.tags = group.tags;
					value = GroupUtil.groupToBytes(groupInfo);
					if (null != value) {
						groupMemCache.set(contentKey, value);
					}
				}

				// -- update index
				if (needUpdate) {
					String aKey = StorageAble.getCacheKey(uid, Type.group_uids);
					byte[] index = groupMemCache.get(aKey);
					if (null != index) {
						GroupIndex info = GroupUtil
								.parseGroupIndexFromBytes(index);
						if (null != info && info.getCount() > 0) {
							long[] gids = info.getGroupIds();
							int slot = ArrayUtils.indexOf(gids, groupId);
							// -- updatestatus
							if (-1 != slot) {
								GroupStatus[] statuses = info.getStatuses();
								statuses[slot] = GroupStatus
										.getValueRepresentGroupStatus(group.status);
								// -- 并存储
								index = GroupUtil.groupIndexToBytes(info);
								if (null != index) {
									groupMemCache.set(aKey, index, CACHE_EXPDATE_10M_DATE);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 清除mc中关于group member的内容.
	 * 
	 * @param fromUid
	 * @param gids
	 * @param reasonsMap
	 * @param addtime
	 * @param operation
	 */
	@Override
	public void clearGroupMemberMC(long fromUid, long[] gids,
			Map<Long, String> reasonsMap, long addtime, int operation) {
		// Cache-only mirror of member changes for each gid: 1 adds the reasonsMap uids to the
		// cached list, -1 removes them, and 0 updates their reasons. For 1 and -1 the ungroup key
		// is cleared once per gid.
		if (enableCache) {
			if (null != gids && gids.length > 0) {
				for (long groupId : gids) {

					// -- add operation
					if (operation == 1) {
						// -- 处理未分组缓存
						clearUnGroupCache(fromUid);

						String memKey = StorageAble.getCacheKey(fromUid,
								Type.group_gid_members, "." + groupId);

						// -- update mc[add_group_member]
						byte[] value = groupMemCache.get(memKey);
						if (null != value) {
							GroupMember members = GroupUtil
									.parseGroupMemberFromBytes(value);
							if (null != members) {

								GroupMember.Member[] mems = members
										.getGroupMembers();
								// reasonsMap entries become Member objects, checked with the same
								// contains test as addGroupMember.
								for (long toUid : reasonsMap.keySet()) {
									GroupMember.Member m = new GroupMember.Member(
											toUid, reasonsMap.get(toUid));
									if (!ArrayUtils.contains(mems, m)) {
										GroupMember.Member[] newMems = (GroupMember.Member[]) ArrayUtils
												.add(members.getGroupMembers(),
														0, m);
										members.setGroupMembers(newMems);
									}
								}

								// -- update mc.content
								value = GroupUtil
										.groupMemberToBytes(members);
								if (null != value) {
									groupMemCache.set(memKey, value, CACHE_EXPDATE_10M_DATE);
									counterService.setGroupMemberCounter(
											groupId, members
													.getGroupMembers().length);
								}
							}
						}

						// -- clear [group_listed]
						long[] toUidsArr = new long[reasonsMap.size()];
						int i = 0;
						for (long toUid : reasonsMap.keySet()) {
							toUidsArr[i++] = toUid;
						}
						clearToUidsListedCacheInFromUid(fromUid, toUidsArr);
					}
					// -- delete operation
					else if (operation == -1) {
						// --处理未分组缓存
						clearUnGroupCache(fromUid);
						// Removal and listed-key clearing happen per uid, as in the array form of
						// removeGroupMember.
						for (long toUid : reasonsMap.keySet()) {
							doRemoveMemberInGroup(fromUid, groupId, toUid);

							// -- 缓存toUid的被分组用户列表part， 并将其从fromUid中移除
							clearListedCache(toUid, fromUid);
						}
					} else if (operation == 0) {
						// Operation 0 leaves the ungroup and listed keys alone, since only reasons
						// change.
						for (long toUid : reasonsMap.keySet()) {
							// -- add update member operation here
							GroupMember.Member m = new GroupMember.Member(
									toUid, reasonsMap.get(toUid));
							doUpdateMemberFromGroup(fromUid, groupId, m);
						}
					}
				}
			}
		}
	}

	@Override
	public boolean doRemoveMemberInGroup(long fromUid, long groupId, long toUid) {
		// Cache-only. Takes toUid out of the cached member list, if one is cached, and refreshes
		// the counter. Always returns true.
		String memKey = StorageAble.getCacheKey(fromUid,
				Type.group_gid_members, "." + groupId);

		// -- update mc[remove_group_member]
		byte[] value = groupMemCache.get(memKey);
		if (null != value) {
			GroupMember members = GroupUtil.parseGroupMemberFromBytes(value);
			if (null != members) {
				GroupMember.Member[] mems = members.getGroupMembers();

				int length = mems.length;

				GroupMember.Member m = new GroupMember.Member(toUid, "");
				// The probe Member carries an empty reason, so it matches only if Member equality
				// does not depend on the reason.
				int slot = ArrayUtils.indexOf(mems, m);
				if (-1 != slot) {

					members.setGroupMembers((GroupMember.Member[]) ArrayUtils
							.remove(members.getGroupMembers(), slot));

					// -- update mc.content
					value = GroupUtil.groupMemberToBytes(members);
					if (null != value) {
						groupMemCache.set(memKey, value, CACHE_EXPDATE_10M_DATE);
						counterService.setGroupMemberCounter(groupId,
								members.getGroupMembers().length);
					}

					// -- 删除后是否影响到了分组群名的第一个替换用户头像 delete
					// behinde
					if (slot == length - 1) {

						// The group's picture member tracks the list's last entry. When that entry
						// is removed, the picture moves to the new last entry, or to 0 if the list
						// is empty. Example: [c,b,a] without a gives pic b.
						long newPic = 0l;
						GroupMember.Member[] newMems = members
								.getGroupMembers();
						// -- 找到新的数值
						if (newMems.length > 0) {
							newPic = newMems[newMems.length - 1].getToUid();
						}

						// -- 更新分组群第一个用户
						String groupIndexKey = StorageAble.getCacheKey(fromUid,
								Type.group_uids);
						String groupContentKey = StorageAble.getCacheKey(
								fromUid, Type.group_gid_info, "." + groupId);

						// -- update about picid
						byte[] indexBytes = groupMemCache.get(groupIndexKey);
						if (null != indexBytes) {
							GroupIndex index = GroupUtil
									.parseGroupIndexFromBytes(indexBytes);
							if (null != index) {
								long[] gids = index.getGroupIds();
								long[] pics = index.getPics();
								int indexSlot = ArrayUtils
										.indexOf(gids, groupId);
								if (-1 != indexSlot) {
									// Only this group's pic slot changes; the index is written
									// back without an explicit expiry.
									pics[indexSlot] = newPic;
								}
								indexBytes = GroupUtil
										.groupIndexToBytes(index);
								if (null != indexBytes) {
									groupMemCache
											.set(groupIndexKey, indexBytes);
								}
							}
						}

						// -- update about picid
						byte[] contentBytes = groupMemCache
								.get(groupContentKey);
						if (null != contentBytes) {
							Group group = GroupUtil
									.parseGroupFromBytes(contentBytes);
							if (null != group) {
								group.picId = newPic;

								contentBytes = GroupUtil
										.groupToBytes(group);
								if (null != contentBytes) {
									groupMemCache.set(groupContentKey,
											contentBytes);
								}
							}
						}
					}
				}
			}
		}

		return true;
	}

	protected boolean doAddMemberToGroup(long fromUid, long groupId,
			long toUid, String reason) {
		// A null reason is stored as an empty string.
		if (null == reason) {
			reason = "";
		}

		String memKey = StorageAble.getCacheKey(fromUid,
				Type.group_gid_members, "." + groupId);

		// -- update mc[add_group_member]
		byte[] value = groupMemCache.get(memKey);
		if (null != value) {
			GroupMember members = GroupUtil.parseGroupMemberFromBytes(value);
			if (null != members) {
				GroupMember.Member[] mems = members.getGroupMembers();
				GroupMember.Member m = new GroupMember.Member(toUid, reason);
				// An equal member already in the list is left as is, and the counter is not
				// updated; otherwise the new member goes to index 0.
				if (!ArrayUtils.contains(mems, m)) {
					GroupMember.Member[] newMems = (GroupMember.Member[]) ArrayUtils.add(
							mems, 0, m);
					members.setGroupMembers(newMems);

					// -- update mc.content
					value = GroupUtil.groupMemberToBytes(members);
					if (null != value) {
						groupMemCache.set(memKey, value, CACHE_EXPDATE_10M_DATE);
						// The counter follows the cached list length. Without a cached list,
						// neither the list nor the counter changes, and true is still returned.
						counterService.setGroupMemberCounter(groupId,
								newMems.length);
					}
				}
			}
		}

		return true;
	}

	/**
	 * Patches a cached member's reason in place; a missing key or member means nothing is written.
	 * Returns false only for bad arguments.
	 */
	protected boolean doUpdateMemberFromGroup(long fromUid, long groupId,
			GroupMember.Member member) {
		// -- 参数检查
		if (fromUid <= 0 || groupId <= 0 || null == member) {
			return false;
		}
		String memberKey = StorageAble.getCacheKey(fromUid,
				Type.group_gid_members, "." + groupId);

		// -- update mc[update_group_members]
		byte[] value = groupMemCache.get(memberKey);
		if (null != value) {
			GroupMember members = GroupUtil.parseGroupMemberFromBytes(value);
			if (null != members) {
				GroupMember.Member[] mems = members.getGroupMembers();
				int slot = ArrayUtils.indexOf(mems, member);
				if (-1 != slot) {
					mems[slot].setReason(member.getReason());
					// -- update
					value = GroupUtil.groupMemberToBytes(members);
					if (null != value) {
						// Written without an explicit expiry, unlike the add and remove helpers.
						groupMemCache.set(memberKey, value);
					}
				}
			}
		}
		return true;
	}

	protected boolean doUpdateMemberFromGroupBatch(long fromUid, long groupId,
			GroupMember.Member[] members) {
		// -- 参数检查
		if (fromUid <= 0 || groupId <= 0 || null == members) {
			return false;
		}
		String memberKey = StorageAble.getCacheKey(fromUid,
				Type.group_gid_members, "." + groupId);

		// -- update mc[update_group_members]
		byte[] value = groupMemCache.get(memberKey);
		if (null != value) {
			GroupMember groupMember = GroupUtil
					.parseGroupMemberFromBytes(value);
			if (null != groupMember) {
				GroupMember.Member[] mems = groupMember.getGroupMembers();
				// Members not found in the cached list are skipped; the list is re-serialized even
				// when nothing matched.
				for (Member member : members) {
					int slot = ArrayUtils.indexOf(mems, member);
					if (-1 != slot) {
						mems[slot].setReason(member.getReason());
					}
				}

				// -- update
				value = GroupUtil.groupMemberToBytes(groupMember);
				if (null != value) {
					groupMemCache.set(memberKey, value);
				}
			}
		}
		return true;
	}

	/**
	 * Returns the groups whose ids appear in order first, in that order, then the rest in their
	 * original order. Example: groups with ids [1,2,3] and order [3,9,1] give [3,1,2], and id 9 is
	 * ignored.
	 */
	protected List<Group> orderGroups(List<Long> order,
			List<Group> unorderedGroups) {

		List<Group> orderedGroups = new ArrayList<Group>(
				unorderedGroups.size());
		Map<Long, Integer> idsIndex = new HashMap<Long, Integer>(
				unorderedGroups.size());

		Iterator<Group> iter = unorderedGroups.iterator();
		List<Group> temp = new ArrayList<Group>(unorderedGroups.size());
		int i = 0;
		while (iter.hasNext()) {
			Group g = iter.next();
			long id = g.id;
			idsIndex.put(id, i);
			temp.add(g);
			i++;
		}

		// A null order leaves the input order unchanged.
		Iterator<Long> iterOrder = null == order ? Collections.<Long> emptyList().iterator() : order.iterator();
		while (iterOrder.hasNext()) {
			Long o = iterOrder.next();
			if (idsIndex.containsKey(o)) {
				int index = idsIndex.get(o);
				orderedGroups.add(unorderedGroups.get(index));
				// Nulling the slot in temp keeps the group from being added again by the tail
				// loop.
				temp.set(index, null);
			}
		}

		for (Group g : temp) {
			if (null != g) {
				orderedGroups.add(g);
			}
		}

		return orderedGroups;
	}

	/**
	 * Deletes toUid's listed key for this owner; it ignores enableCache.
	 */
	@Override
	public void clearListedCache(long toUid, long fromUid) {
		if (toUid <= 0 || fromUid <= 0) {
			return;
		}

		// 缓存toUid的被分组用户列表part， 并将其从fromUid中移除
		String listedKey = StorageAble.getCacheKey(toUid, Type.group_listed,
				"." + fromUid);
		groupMemCache.delete(listedKey);
	}

	/**
	 * Clears the listed key of every member in groupId's cached list. With no cached list nothing
	 * is cleared and true is still returned. Returns false only for bad arguments; groupId 0
	 * passes the check.
	 */
	protected boolean clearUserMembersListedCache(long fromUid, long groupId) {
		if (fromUid <= 0 || groupId < 0) {
			return false;
		}

		// step 1: get all users listed from group cache named group_gid_members
		String memKey = StorageAble.getCacheKey(fromUid,
				Type.group_gid_members, "." + groupId);

		byte[] value = groupMemCache.get(memKey);
		if (null != value) {
			GroupMember members = GroupUtil.parseGroupMemberFromBytes(value);
			if (null != members) {
				GroupMember.Member[] mems = members.getGroupMembers();
				if (null != mems && mems.length > 0) {
					// -- build keys
					String[] listedKeys = new String[mems.length];
					for (int i = 0; i != mems.length; i++) {
						listedKeys[i] = StorageAble.getCacheKey(
								mems[i].getToUid(), Type.group_listed,
								"." + fromUid);
					}

					// delete key-listed.[touid->listed]
					for (String s : listedKeys) {
						groupMemCache.delete(s);
					}
				}
			}
		}
		return true;
	}

	/**
	 * Joins ids with a leading comma. Example: [4,7] builds ",4,7," and the trailing comma is cut,
	 * giving ",4,7". Null or empty gives an empty string.
	 */
	protected String convertGroupOrderToStringObject(List<Long> order) {
		if (null == order || order.isEmpty()) {
			return "";
		}
		StringBuilder orders = new StringBuilder(128);
		orders.append(",");
		for (Long l : order) {
			orders.append(l).append(",");
		}
		orders.setLength(orders.length() - 1);

		return orders.toString();
	}

	/**
	 * 对参数传入的groups中的group元素去重, 重复的元素只取第一个, null元素剔除.
	 * 
	 * @param groups
	 *            要去重的分组列表
	 * @return 去重后的分组列表
	 */
	protected final List<Group> siftGroups(List<Group> groups) {
		// contains uses Group.equals and scans the whole list, so the cost grows with the square
		// of the size.
		List<Group> siftedGroups = new ArrayList<Group>();

		if (null == groups) {
			return siftedGroups;
		}

		Iterator<Group> iterator = groups.iterator();
		while (iterator.hasNext()) {
			Group group = iterator.next();
			if ((null != group) && (!siftedGroups.contains(group))) {
				siftedGroups.add(group);
			}
		}

		return siftedGroups;
	}

	/** ************************* 辅助方法. **************************************************** */
	protected String convertLongArrayToPrintableString(long[] array) {
		// Example: [1,2] gives "1,2"; null or empty gives an empty string.
		StringBuilder arr = new StringBuilder(128);
		if (null == array || array.length == 0) {
			return "";
		}
		for (long l : array) {
			arr.append(l).append(",");
		}
		arr.setLength(arr.length() - 1);
		return arr.toString();
	}

	/**
	 * Example: members 5 with reason r and 6 with reason s give "[5(r),6(s)]"; null or empty gives
	 * "[]".
	 */
	protected String convertToUidsToPrintableString(Member[] toUids) {
		StringBuilder value = new StringBuilder(128);
		value.append("[");
		if (null != toUids && toUids.length > 0) {
			for (Member e : toUids) {
				value.append(e.getToUid()).append("(").append(e.getReason())
						.append(")").append(",");
			}
			value.setLength(value.length() - 1);
		}
		value.append("]");
		return value.toString();
	}

	/** ************************ 数据访问结果集. *************************************************** */

	public void setGroupDao(GroupDao groupDao) {
		// Only groupDao is null-checked when it is injected; the other collaborators are taken as
		// given.
		this.groupDao = GenericUtil.checkNotNull(groupDao,
				"groupDao must not be null");
	}

	public void setGroupMemCache(CacheAble<byte[]> groupMemCache) {
		this.groupMemCache = groupMemCache;
	}

	public void setCounterService(CounterService counterService) {
		this.counterService = counterService;
	}

	public void setFriendService(FriendService friendService) {
		this.friendService = friendService;
	}

	/**
	 * Only write paths check this flag. Reads such as getGroup and getGroupMembersUids, and the
	 * clear helpers, use groupMemCache regardless.
	 */
	public void setEnableCache(boolean enableCache) {
		this.enableCache = enableCache;
	}

	public void setTrafficShaper(TrafficShaper trafficShaper) {
		this.trafficShaper = trafficShaper;
	}

	/**
	 * Decides, for each requested (uid, system group) pair, whether the uid may be added. Pairs
	 * whose uid is not a friend, or is already in the special group, are left out of the map.
	 * Other pairs map to false if the uid is already in that system group, and to true otherwise.
	 */
	@Override
	public Map<Map.Entry<Long, SystemGroup>, Boolean> canAddToGroup(long uid,
			Set<Map.Entry<Long, SystemGroup>> toUidGroupTypSet) {
		if (!SYSTEM_GROUP_SWITCH.isEnabled()
				|| toUidGroupTypSet == null || toUidGroupTypSet.isEmpty()) {
			return Collections.emptyMap();
		}

		Set<Long> toUidSet = Sets.newHashSet();
		for (Map.Entry<Long, SystemGroup> entry : toUidGroupTypSet) {
			toUidSet.add(entry.getKey());
		}
		// friendService.checkFriends narrows the uids; a null or empty answer ends with an empty
		// map.
		Set<Long> validToUidSet = friendService.checkFriends(uid, toUidSet);
		if (validToUidSet == null || validToUidSet.isEmpty()) {
			return Collections.emptyMap();
		}

		// Only the groups requested for friends are fetched, plus SPECIAL for the duplicate check
		// below.
		Set<SystemGroup> groupFlagSet = Sets.newHashSet();
		for (Map.Entry<Long, SystemGroup> entry : toUidGroupTypSet) {
			if (validToUidSet.contains(entry.getKey())) {
				groupFlagSet.add(entry.getValue());
			}
		}
		groupFlagSet.add(SystemGroup.SPECIAL);

		// check duplication by getSystemGroupMembers
		Map<SystemGroup, long[]> groupMemberUidMap = getSystemGroupMembers(uid,
				groupFlagSet);
		// If no special group was found, or its lookup gave no result, no uid is excluded for that
		// reason.
		if (groupMemberUidMap.containsKey(SystemGroup.SPECIAL)) {
			removeFromSet(validToUidSet,
					groupMemberUidMap.get(SystemGroup.SPECIAL));
			if (validToUidSet.isEmpty()) {
				return Collections.emptyMap();
			}
			// SPECIAL is dropped so it is not treated as a target group when the result is built.
			groupMemberUidMap.remove(SystemGroup.SPECIAL);
		}

		return getCanAddToGroupResult(validToUidSet, toUidGroupTypSet,
				groupMemberUidMap);
	}

	/**
	 * Boxes each special member id and removes it from the valid set.
	 */
	private void removeFromSet(Set<Long> validToUidSet,
			long[] specialMemberUids) {
		if (specialMemberUids != null) {
			for (Long id : specialMemberUids) {
				if (validToUidSet.contains(id)) {
					validToUidSet.remove(id);
				}
			}
		}
	}

	private Map<Map.Entry<Long, SystemGroup>, Boolean> getCanAddToGroupResult(
			Set<Long> validToUidSet, Set<Map.Entry<Long, SystemGroup>> toUidGroupTypSet,
			Map<SystemGroup, long[]> groupMemberUidMap) {
		Map<SystemGroup, Set<Long>> groupMemberUidSetMap = getSystemGroupMemberUidSetMap(groupMemberUidMap);
		Map<Map.Entry<Long, SystemGroup>, Boolean> result = Maps.newHashMapWithExpectedSize(toUidGroupTypSet.size());
		for (Map.Entry<Long, SystemGroup> entry : toUidGroupTypSet) {
			long id = entry.getKey();
			SystemGroup systemGroup = entry.getValue();
			if (!validToUidSet.contains(id)) {
				continue;
			}
			// A requested group with no member list, because it was not found or its lookup gave
			// no result, counts as addable. Example: uid 5 in group X's list gives false for (5,X)
			// and true for (5,Y).
			if (!groupMemberUidSetMap.containsKey(systemGroup)) {
				result.put(entry, true);
				continue;
			}
			if (groupMemberUidSetMap.get(systemGroup).contains(id)) {
				result.put(entry, false);
			} else {
				result.put(entry, true);
			}
		}
		return result;
	}

	/**
	 * Turns each long array into a HashSet for constant-time membership tests.
	 */
	private Map<SystemGroup, Set<Long>> getSystemGroupMemberUidSetMap(
			Map<SystemGroup, long[]> groupMemberUidMap) {
		Map<SystemGroup, Set<Long>> groupMemberUidSetMap = Maps
				.newHashMapWithExpectedSize(groupMemberUidMap.size());
		for (Map.Entry<SystemGroup, long[]> entry : groupMemberUidMap
				.entrySet()) {
			Set<Long> uidSet = Sets.newHashSetWithExpectedSize(entry.getValue().length);
			for (long id : entry.getValue()) {
				uidSet.add(id);
			}
			groupMemberUidSetMap.put(entry.getKey(), uidSet);
		}
		return groupMemberUidSetMap;
	}

	/**
	 * Loads each group's members in parallel, one getGroupMembersUids task per group, then joins
	 * them. Groups whose task has no result, or whose list is null, are absent from the map.
	 */
	public Map<GroupInfo.Group, long[]> getGroupMembers(
			final long uid, Set<GroupInfo.Group> groups) {
		if (groups == null || groups.isEmpty()) {
			return Collections.emptyMap();
		}

		// get all members of the groups in parallel
		Map<GroupInfo.Group, TraceFuture<AttentionResult<long[]>>> futureMap = Maps
				.newHashMapWithExpectedSize(groups.size());
		for (GroupInfo.Group group : groups) {
			futureMap.put(group, ThreadPoolHelper.submit("getSystemGroupMembers",
					200, new Callable<AttentionResult<long[]>>() {
						public AttentionResult<long[]> call() throws Exception {
							return getGroupMembersUids(uid, group.id);
						}
					}));
		}

		ThreadPoolHelper.join(200, new ArrayList(futureMap.values()));
		Map<GroupInfo.Group, long[]> groupMemberMap = Maps.newHashMapWithExpectedSize(groups.size());
		for (Map.Entry<GroupInfo.Group, TraceFuture<AttentionResult<long[]>>> entry : futureMap
				.entrySet()) {
			if (!entry.getValue().hasResult()) {
				continue;
			}
			AttentionResult<long[]> attentionResult = entry.getValue().getResult();
			if (attentionResult == null || attentionResult.getAttentions() == null) {
				continue;
			}
			groupMemberMap.put(entry.getKey(), attentionResult.getAttentions());
		}
		return groupMemberMap;
	}

	/**
	 * Finds, among all the user's groups including system ones, one group per requested flag, then
	 * loads their members. SPECIAL is matched by name through isSpecialGroup; the other flags by a
	 * status equal to the flag's value. Throws when the groups cannot be read.
	 */
	public Map<SystemGroup, long[]> getSystemGroupMembers(final long uid,
			Set<SystemGroup> groupFlagsArg) {
		if (!SYSTEM_GROUP_SWITCH.isEnabled() || groupFlagsArg == null || groupFlagsArg.isEmpty()) {
			return Collections.emptyMap();
		}

		Set<SystemGroup> groupFlags = new HashSet<SystemGroup>(groupFlagsArg);
		// get all groups of the user
		GroupInfo groupInfo = getGroupsWithSystemGroups(uid);
		if (groupInfo == null || groupInfo.getGroups() == null) {
			throw new WeiboApiException(ExcepFactor.E_DEFAULT,
					String.format("uid %d getGroups() null", uid));
		}
		// get gids according to the status flag (special flag)
		Map<SystemGroup, GroupInfo.Group> groupMap = Maps
				.newHashMapWithExpectedSize(groupFlags.size());
		boolean hasSpecialGroup = false;
		if (groupFlags.contains(SystemGroup.SPECIAL)) {
			groupFlags.remove(SystemGroup.SPECIAL);
			hasSpecialGroup = true;
		}
		for (GroupInfo.Group group : groupInfo.getGroups()) {
			// When SPECIAL is requested, a special-named group is not also checked against the
			// status flags.
			if (hasSpecialGroup && isSpecialGroup(group)) {
				groupMap.put(SystemGroup.SPECIAL, group);
			} else {
				for (SystemGroup flag : groupFlags) {
					if (group.status == flag.getValue()) {
						groupMap.put(flag, group);
						break;
					}
				}
			}
			// Scanning stops once the map holds as many groups as flags were requested; until then
			// a later group with the same flag replaces an earlier one.
			if (groupMap.size() == groupFlagsArg.size()) {
				break;
			}
		}
		return getSystemGroupMemberUidMap(uid, groupMap);
	}

	/**
	 * Same fan-out as getGroupMembers, keyed by flag. Entries without a result are omitted, and
	 * callers treat that as the group having no list.
	 */
	private Map<SystemGroup, long[]> getSystemGroupMemberUidMap(final long uid,
			Map<SystemGroup, GroupInfo.Group> groupMap) {
		// get all members of system groups in parallel
		Map<SystemGroup, TraceFuture<AttentionResult<long[]>>> futureMap =
				Maps.newHashMapWithExpectedSize(groupMap.size());
		for (final Map.Entry<SystemGroup, GroupInfo.Group> entry : groupMap.entrySet()) {
			futureMap.put(entry.getKey(), ThreadPoolHelper.submit("getSystemGroupMembers",
					200, new Callable<AttentionResult<long[]>>() {
						public AttentionResult<long[]> call() throws Exception {
							return getGroupMembersUids(uid, entry.getValue().id);
						}
					}));
		}

		ThreadPoolHelper.join(200, new ArrayList(futureMap.values()));
		Map<SystemGroup, long[]> groupMemberUidMap = Maps.newHashMapWithExpectedSize(groupMap.size());
		for (Map.Entry<SystemGroup, TraceFuture<AttentionResult<long[]>>> entry : futureMap
				.entrySet()) {
			if (!entry.getValue().hasResult()) {
				continue;
			}
			AttentionResult<long[]> attentionResult = entry.getValue().getResult();
			if (attentionResult == null || attentionResult.getAttentions() == null) {
				continue;
			}
			groupMemberUidMap.put(entry.getKey(), attentionResult.getAttentions());
		}
		return groupMemberUidMap;
	}

	/**
	 * A group is special when its name equals the fixed literal; null is never special.
	 */
	public boolean isSpecialGroup(Group group) {
		boolean result = false;
		if (group != null && "特别关注".equals(group.name)) {
			result = true;
		}
		return result;
	}

	/**
	 * System groups are those with negative status; getGroups removes them by the same test.
	 */
	public boolean isSystemGroup(Group group) {
		boolean result = false;
		if (group != null && group.status < 0) {
			result = true;
		}
		return result;
	}

	/**
	 * Filters the full list, system groups included, keeping only negative-status groups in stored
	 * order. An unreadable list gives an empty list.
	 */
	@Override
	public List<Group> getSystemGroups(long uid) {
		GroupInfo groupInfo = getGroupsWithSystemGroups(uid);
		if (groupInfo == null || groupInfo.getGroups() == null) {
			return Collections.emptyList();
		}
		List<GroupInfo.Group> systemGroupList = new ArrayList<GroupInfo.Group>();
		for (GroupInfo.Group group : groupInfo.getGroups()) {
			if (isSystemGroup(group)) {
				systemGroupList.add(group);
			}
		}
		return systemGroupList;
	}
}
