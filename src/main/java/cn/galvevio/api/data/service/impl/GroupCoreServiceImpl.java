/*
 * Keeps, for each pair of users, the set of group ids under which fromUid has filed toUid, and
 * turns those ids into named GroupModel lists. The sets live in a Redis-backed cache
 * (groupSourceRedisCacheCS), with groupCoreDao as the fallback source. Add and delete read the
 * current sets from the DAO, change them in memory and overwrite the cache entry, making up to
 * three attempts; nothing is written back to the DAO here. Reads honour a degradation switch, try
 * the cache, and on a miss check friendship, load from the DAO and refill the cache. Ids become
 * names through doGetBatchGroupsInCache, which reads memcache first and fills misses from
 * groupDao.
 */
package cn.galvevio.api.data.service.impl;

import cn.galvevio.api.commons.util.Util;
import cn.galvevio.api.data.dao.GroupCoreDao;
import cn.galvevio.api.data.dao.GroupDao;
import cn.galvevio.api.data.model.AttentionResult;
import cn.galvevio.api.data.model.GroupInfo;
import cn.galvevio.api.data.model.GroupModel;
import cn.galvevio.api.data.service.FriendAttentionService;
import cn.galvevio.api.data.service.GroupCoreService;
import cn.galvevio.api.data.service.GroupService;
import cn.galvevio.api.data.storage.StorageAble;
import cn.galvevio.api.data.storage.redis.GroupSourceRedisCacheCS;
import cn.galvevio.api.util.GroupUtil;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Longs;
import com.weibo.api.commons.memcache.CacheAble;
import com.weibo.graph.service.unit.GroupSourceGroupsConverter;
import com.weibo.graph.util.CharsetUtil;
import com.weibo.platform.commons.switcher.Switcher;
import com.weibo.platform.commons.switcher.SwitcherManager;
import com.weibo.platform.commons.switcher.SwitcherManagerFactoryLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ArrayUtils;

public class GroupCoreServiceImpl implements GroupCoreService {

	/**
	 * Both -1 and 1 act as "no groups" markers: doGetBatchGroupsInCache returns null if either id
	 * is present, and the batch read sends pairs holding either to UNGROUPED_LIST.
	 */
	private static final long UNGROUPED = -1L;
	private static final long UNGROUPED_CS = 1L;
	/**
	 * These bytes are written to the cache in place of an empty set, so an ungrouped pair is
	 * stored as an entry rather than left as a miss.
	 */
	private static final byte[] UNGROUPED_CS_BYTES = String
			.valueOf(UNGROUPED_CS).getBytes(CharsetUtil.UTF_8);
	/**
	 * One shared immutable list is handed to every ungrouped or non-friend caller, so callers must
	 * not add to it.
	 */
	private static final List<GroupModel> UNGROUPED_LIST = Collections
			.emptyList();

	private GroupSourceGroupsConverter converter;
	private GroupSourceRedisCacheCS groupSourceRedisCacheCS;
	private GroupCoreDao groupCoreDao;
	private GroupService groupService;
	private FriendAttentionService friendAttentionService;
	private GroupDao groupDao;
	private CacheAble<byte[]> groupMemCache;

	/**
	 * 降级开关，打开时分组来源查询直接返回空
	 */
	public static final Switcher GROUP_SOURCE_CACHESERVICE_DEGRADATION_SWITCHER;

	static {
		// Registered once per class load with default false, so lookups run normally until the
		// switch is turned on.
		SwitcherManager swManager = SwitcherManagerFactoryLoader
				.getSwitcherManagerFactory().getSwitcherManager();
		GROUP_SOURCE_CACHESERVICE_DEGRADATION_SWITCHER = swManager
				.registerSwitcher(
						"group.source.cacheservice.degradation.sw", false);
	}

	/**
	 * Returns false only for a zero fromUid or gid or an empty toUids; otherwise it returns true
	 * even if every cache write failed.
	 */
	public boolean addGroupSource(long fromUid, long gid, long... toUids) {
		if (fromUid == 0 || gid == 0 || toUids.length == 0)
			return false;

		// A single batched DAO read covers all toUids; a target with no row starts from an empty
		// set, so its entry becomes just {gid}.
		Map<Long, Set<Long>> gidMap = groupCoreDao.getGroupSource(fromUid,
				toUids);
		for (long touid : toUids) {
			Set<Long> gidSet = gidMap.get(touid);
			if (gidSet == null)
				gidSet = new HashSet<>();

			if (!gidSet.contains(gid)) {
				gidSet.add(gid);
			}

			boolean result = false;
			int reTry = 3;
			// Stops at the first successful write; after three failures the pair is skipped
			// silently and the loop moves on.
			while (!result && reTry > 0) {
				result = groupSourceRedisCacheCS.modifyGroupSource(
						String.valueOf(fromUid), String.valueOf(touid),
						converter.from(gidSet));

				reTry--;
			}
		}

		return true;
	}

	/**
	 * Same flow as addGroupSource, but removes gid; e.g. a stored set {5} with gid 5 becomes empty
	 * and is written as UNGROUPED_CS_BYTES, not as an empty encoding.
	 */
	public boolean delGroupSource(long fromUid, long gid, long... toUids) {
		if (fromUid == 0 || gid == 0 || toUids.length == 0)
			return false;

		Map<Long, Set<Long>> gidMap = groupCoreDao.getGroupSource(fromUid,
				toUids);
		for (long touid : toUids) {
			Set<Long> gidSet = gidMap.get(touid);
			if (gidSet == null)
				gidSet = new HashSet<>();

			if (gidSet.contains(gid)) {
				gidSet.remove(gid);
			}

			boolean result = false;
			int retry = 3;
			while (!result && retry > 0) {
				result = groupSourceRedisCacheCS
						.modifyGroupSource(String.valueOf(fromUid), String
								.valueOf(touid), gidSet.isEmpty() ? UNGROUPED_CS_BYTES
								: converter.from(gidSet));
				retry--;
			}
		}

		return true;
	}

	/**
	 * Deletes the cache entry outright rather than writing a marker, so the next read of that pair
	 * goes through the friend check and the DAO again.
	 */
	public boolean delAttForGroupSource(long fromUid, long... toUids) {
		if (fromUid == 0 || toUids.length == 0)
			return false;

		for (long toUid : toUids) {
			boolean result = false;
			int retry = 3;
			while (!result && retry > 0) {
				result = groupSourceRedisCacheCS.delGroupSource(String
						.valueOf(fromUid), String.valueOf(toUid));
				retry--;
			}
		}

		return true;
	}

	public List<GroupModel> getGroupSource(long fromUid, long toUid) {
		if (fromUid == 0 || toUid == 0)
			return Collections.emptyList();

		// With the switch open, no cache or DAO access happens at all.
		if (GROUP_SOURCE_CACHESERVICE_DEGRADATION_SWITCHER.isOpen()) {
			return Collections.emptyList();
		}
		Set<Long> gidSet;
		byte[] bGids = groupSourceRedisCacheCS.getGroupSource(String
				.valueOf(fromUid), String.valueOf(toUid));
		if (bGids != null) {
			gidSet = converter.to(bGids);
		} else {
			// On a cache miss, only a pair where toUid is among fromUid's friends is loaded;
			// otherwise the result is empty and nothing is cached.
			Set<Long> friendsSet = friendAttentionService.checkFriends(fromUid,
					new long[] { toUid });
			if (friendsSet == null || !friendsSet.contains(toUid)) {
				return Collections.emptyList();
			}
			gidSet = groupCoreDao.getGroupSource(fromUid, toUid);
			// An empty DAO set is cached as the marker, so the next read hits the cache and ends
			// with an empty list through doGetBatchGroupsInCache.
			groupSourceRedisCacheCS.setGroupSource(String.valueOf(fromUid),
					String.valueOf(toUid),
					gidSet.isEmpty() ? UNGROUPED_CS_BYTES : converter
							.from(gidSet));
		}

		GroupInfo groupInfo = doGetBatchGroupsInCache(fromUid, Longs
				.toArray(gidSet));
		if (groupInfo == null || groupInfo.getGroups() == null) {
			return Collections.emptyList();
		}
		List<GroupModel> list = new ArrayList<>(groupInfo.getGroups().size());
		for (GroupInfo.Group g : groupInfo.getGroups()) {
			// Groups with id 0 are dropped from the returned list.
			if (g.id == 0) {
				continue;
			}
			GroupModel temp = new GroupModel(g.id);
			temp.setName(g.name);
			list.add(temp);
		}
		return list;
	}

	/**
	 * Each toUid in the result maps to its group list; ungrouped pairs and non-friend misses map
	 * to UNGROUPED_LIST. Example: cache holds {5,7} for 10 and the marker for 20, and 30 misses
	 * and is not a friend; then 20 and 30 map to empty lists and 10 maps to groups 5 and 7.
	 */
	public Map<Long, List<GroupModel>> mutilGetGroupSource(Long fromUid,
			long... toUids) {
		if (fromUid == 0 || toUids == null || toUids.length == 0)
			return Collections.emptyMap();

		if (GROUP_SOURCE_CACHESERVICE_DEGRADATION_SWITCHER.isOpen()) {
			return Collections.emptyMap();
		}
		Map<Long, List<GroupModel>> result = new HashMap<>(toUids.length);

		byte[][] toUidBytes = new byte[toUids.length][];
		for (int i = 0; i < toUids.length; i++) {
			toUidBytes[i] = Util.toBytes(String.valueOf(toUids[i]));
		}
		// The returned list is read by index i, matching position i of toUids.
		List<byte[]> bGidList = groupSourceRedisCacheCS.getGroupSource(String
				.valueOf(fromUid), toUidBytes);
		List<Long> missUids = new ArrayList<>(toUids.length);

		Map<Long, Set<Long>> gidMap = new HashMap<>(toUids.length);
		if (bGidList == null) {
			// 缓存未返回结果，全部按未命中处理
			for (long toUid : toUids) {
				missUids.add(toUid);
			}
		} else {
			for (int i = 0; i < toUids.length; i++) {
				byte[] bGids = bGidList.get(i);
				if (bGids == null) {
					missUids.add(toUids[i]);
				} else {
					Set<Long> userGidSet = converter.to(bGids);
					// A decoded set holding either marker is treated as ungrouped, and its ids are
					// never looked up.
					if (userGidSet.contains(UNGROUPED)
							|| userGidSet.contains(UNGROUPED_CS)) {
						result.put(toUids[i], UNGROUPED_LIST);
					} else {
						gidMap.put(toUids[i], userGidSet);
					}
				}
			}
		}

		if (missUids.size() > 0) {
			// Only cache misses are checked for friendship; the returned set is used without a
			// null check.
			Set<Long> friendsSet = friendAttentionService.checkFriends(fromUid,
					Longs.toArray(missUids));

			for (long missUid : missUids) {
				// Non-friends get an empty list but no cache entry, so they are checked again on
				// later calls.
				if (!friendsSet.contains(missUid)) {
					result.put(missUid, UNGROUPED_LIST);
				}
			}

			if (friendsSet.size() > 0) {
				Map<Long, Set<Long>> temp = groupCoreDao.getGroupSource(fromUid,
						Longs.toArray(friendsSet));
				for (Long friendUid : friendsSet) {
					Set<Long> gidSet = temp.get(friendUid);
					if (gidSet != null && !gidSet.isEmpty()) {
						gidMap.put(friendUid, gidSet);
						// Friends loaded from the DAO are written back: non-empty sets as encoded
						// ids, empty ones as the marker, matching the single-pair read.
						groupSourceRedisCacheCS.setGroupSource(String
								.valueOf(fromUid), String.valueOf(friendUid),
								converter.from(gidSet));
					} else {
						result.put(friendUid, UNGROUPED_LIST);
						groupSourceRedisCacheCS.setGroupSource(String
								.valueOf(fromUid), String.valueOf(friendUid),
								UNGROUPED_CS_BYTES);
					}
				}

			}

		}

		// All ids are merged so one batch lookup resolves every pair's groups.
		Set<Long> gidSet = new HashSet<>();
		for (Set<Long> gids : gidMap.values()) {
			gidSet.addAll(gids);
		}

		GroupInfo groupInfo = doGetBatchGroupsInCache(fromUid, Longs
				.toArray(gidSet));
		// A null lookup, caused by a marker id in the union, makes the call return an empty map
		// and drops entries already placed in result.
		if (groupInfo != null) {
			Map<Long, GroupModel> groupModels = new HashMap<>();
			for (GroupInfo.Group group : groupInfo.getGroups()) {
				if (group.id == 0) {
					continue;
				}
				groupModels.put(group.id, new GroupModel(group.id, group.name));
			}
			for (Map.Entry<Long, Set<Long>> entry : gidMap.entrySet()) {
				List<GroupModel> list = new ArrayList<>();
				Set<Long> temp = entry.getValue();
				// Ids that the lookup did not resolve, or that came back with id 0, are left out
				// of that user's list.
				for (Long gid : temp) {
					GroupModel gm = groupModels.get(gid);
					if (gm != null) {
						list.add(gm);
					}
				}
				result.put(entry.getKey(), list);
			}
		} else {
			return Collections.emptyMap();
		}

		return result;
	}

	/**
	 * 批量查询分组信息，先查缓存，未命中的查库并回填缓存
	 */
	protected GroupInfo doGetBatchGroupsInCache(long fromUid, long[] groupIds) {
		// -1 UNGROUPED 1 UNGROUPED_CS
		if (ArrayUtils.contains(groupIds, UNGROUPED)
				|| ArrayUtils.contains(groupIds, UNGROUPED_CS))
			return null;
		// The marker check runs first; ArrayUtils.contains returns false for a null array, so null
		// groupIds reaches the empty-result branch below.
		GroupInfo info = new GroupInfo();
		if (null == groupIds || groupIds.length == 0) {
			info.setGroups(new ArrayList<GroupInfo.Group>());
			return info;
		}
		// Cache keys are built per id with a "." + id suffix, so keys[i] always belongs to
		// groupIds[i].
		String[] keys = new String[groupIds.length];
		for (int i = 0; i != groupIds.length; i++) {
			keys[i] = StorageAble.getCacheKey(fromUid,
					StorageAble.Type.group_gid_info, "." + groupIds[i]);
		}
		Map<String, byte[]> results = groupMemCache.getMulti(keys);
		List<Integer> index = new ArrayList<Integer>();
		if (null != results) {
			List<GroupInfo.Group> groups = new ArrayList<GroupInfo.Group>(
					keys.length);
			// The list is padded with nulls so that hits and DAO results can be stored by index
			// and keep the input order.
			for (int i = 0; i != keys.length; i++)
				groups.add(null);
			for (int i = 0; i != keys.length; i++) {
				byte[] b = results.get(keys[i]);
				if (null != b) {
					GroupInfo.Group g = GroupUtil.parseGroupFromBytes(b);
					if (null != g)
						groups.set(i, g);
					else
						index.add(i);
				} else {
					index.add(i);
				}
			}
			// Misses, whether absent or unparsable, are fetched in index order, and residual is
			// read assuming the same order and length as gids.
			if (!index.isEmpty()) {
				Long[] gids = new Long[index.size()];
				Iterator<Integer> iter = index.iterator();
				int i = 0;
				while (iter.hasNext()) {
					int slot = iter.next();
					long gid = groupIds[slot];
					gids[i] = gid;
					i++;
				}
				List<GroupInfo.Group> residual = groupDao.getGroupsByIds(
						fromUid, gids);
				for (int i1 = 0; i1 != gids.length; i1++) {
					int missIndex = index.get(i1);
					GroupInfo.Group g = residual.get(i1);
					groups.set(missIndex, g);
					String key = keys[missIndex];
					byte[] temp = GroupUtil.groupToBytes(g);
					if (null != temp) {
						groupMemCache.set(key, temp);
					}
				}
			}
			info.setGroups(groups);
			return info;
		} else {
			// A null getMulti result means the whole batch is loaded from the DAO, and keys[i] is
			// paired with totalGroups.get(i) by position.
			Long[] ids = new Long[groupIds.length];
			for (int i = 0; i != groupIds.length; i++)
				ids[i] = groupIds[i];
			List<GroupInfo.Group> totalGroups = groupDao.getGroupsByIds(
					fromUid, ids);
			if (null != totalGroups) {
				for (int i = 0; i != totalGroups.size(); i++) {
					String key = keys[i];
					byte[] temp = GroupUtil
							.groupToBytes(totalGroups.get(i));
					if (null != temp) {
						groupMemCache.set(key, temp);
					}
				}
				info.setGroups(totalGroups);
				return info;
			}
		}
		// Reached only when that fallback DAO call returns null.
		info.setGroups(new ArrayList<GroupInfo.Group>());
		return info;
	}

	/**
	 * 判断分组(当前仅用于特别关注分组)中是否存在某个用户 适用于demander只有1个和多个
	 * 
	 * @param fromUid
	 *            必选 登陆ID参数
	 * @param toUid
	 *            必选 demander的id
	 * @return 主要针对特别关注
	 */
	public Map<Long, Set<Long>> isExistSpecialGroup(long fromUid, long[] toUid) {
		if (toUid == null || toUid.length == 0)
			return Collections.emptyMap();

		// Only the first group whose name equals the literal "特别关注" is examined; the loop breaks
		// after it whether or not a match was found.
		GroupInfo groupInfo = groupService.getGroups(fromUid);
		if (groupInfo != null) {
			List<GroupInfo.Group> groups = groupInfo.getGroups();
			if (groups != null) {
				for (GroupInfo.Group group : groups) {
					if ("特别关注".equals(group.name)) {
						AttentionResult<long[]> members = groupService
								.getGroupMembersUids(fromUid, group.id);
						if (null != members) {
							Set<Long> result = intersect(members
									.getAttentions(), toUid);
							if (result != null && result.size() > 0) {
								Map<Long, Set<Long>> map = new HashMap<Long, Set<Long>>();
								map.put(group.id, result);
								return map;
							}
						}
						break;
					}
				}
			}
		}
		return Collections.emptyMap();
	}

	/**
	 * arr1 is de-duplicated through the map and its entries are marked when present in arr2. The
	 * output follows HashMap iteration order, not input order; e.g. {3,5,5} and {5,9} give {5}.
	 */
	private Set<Long> intersect(long[] arr1, long[] arr2) {
		Map<Long, Boolean> map = new HashMap<>();
		Set<Long> set = new LinkedHashSet<>();
		for (Long p1 : arr1) {
			if (!map.containsKey(p1))
				map.put(p1, false);
		}
		for (Long p2 : arr2) {
			if (map.containsKey(p2))
				map.put(p2, true);
		}
		for (Map.Entry<Long, Boolean> e : map.entrySet()) {
			if (e.getValue().equals(true))
				set.add(e.getKey());
		}
		return set;
	}

	/**
	 * Each setter fails fast with a NullPointerException naming the dependency, so a missing
	 * wiring shows up at configuration time rather than on first use.
	 */
	public void setConverter(@Nonnull GroupSourceGroupsConverter converter) {
		this.converter = Preconditions.checkNotNull(converter, "converter");
	}

	public void setGroupDao(@Nonnull GroupDao groupDao) {
		this.groupDao = Preconditions.checkNotNull(groupDao, "group dao");
	}

	public void setGroupMemCache(@Nonnull CacheAble<byte[]> groupMemCache) {
		this.groupMemCache = Preconditions.checkNotNull(groupMemCache,
				"group memcached");
	}

	public void setGroupCoreDao(@Nonnull GroupCoreDao groupCoreDao) {
		this.groupCoreDao = Preconditions.checkNotNull(groupCoreDao,
				"group core dao");
	}

	public void setGroupSourceRedisCacheCS(
			@Nonnull GroupSourceRedisCacheCS groupSourceRedisCacheCS) {
		this.groupSourceRedisCacheCS = Preconditions.checkNotNull(
				groupSourceRedisCacheCS, "group source ssd cache");
	}

	public void setGroupService(@Nonnull GroupService groupService) {
		this.groupService = Preconditions.checkNotNull(groupService,
				"group service");
	}

	public void setFriendAttentionService(
			@Nonnull FriendAttentionService friendAttentionService) {
		this.friendAttentionService = Preconditions.checkNotNull(
				friendAttentionService, "friend attention service");
	}

}
