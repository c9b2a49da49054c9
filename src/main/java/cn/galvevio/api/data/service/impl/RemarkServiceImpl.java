/*
 * Serves per-user remark lookups and edits for three separate relationship kinds (attentions, fans
 * and nones), each backed by its own Redis cache and its own alias DAO. Reads ask the cache first;
 * a null answer is a miss, so the code loads the user's full alias list from the DAO, turns it
 * into a target-id-to-text map, writes that map back to the cache unless the cache had just
 * thrown, and then picks out the requested targets. Writes go to the DAO first and patch the cache
 * only after the DAO reports success, so a cache error is logged but never fails the call. A DAO
 * error on a read becomes an IllegalStateException, while on a write it becomes a false return.
 * All six collaborators come in through the setters and must be set before any request arrives.
 */
package cn.galvevio.api.data.service.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import cn.galvevio.api.commons.util.SecondTimer;
import cn.galvevio.api.data.dao.AliasDao;
import cn.galvevio.api.data.logging.InternalLogger;
import cn.galvevio.api.data.logging.InternalLoggerFactory;
import cn.galvevio.api.data.service.RemarkService;

import com.weibo.graph.model.Alias;
import com.weibo.graph.model.Aliases;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.redis.RemarkRedisCache;
import com.weibo.graph.service.unit.ObjectToObjectConvertable;
import com.weibo.graph.stream.events.local.MillisecondsTime;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.dao.DataAccessException;

import redis.clients.jedis.exceptions.JedisException;

public class RemarkServiceImpl implements RemarkService {

    /**
     * Used only for soft cache failures, where a cache write or delete returns false without
     * throwing.
     */
    private static final InternalLogger WARN_LOG = InternalLoggerFactory.getInstance("warn");

    /**
     * Used for caught exceptions and for DAO writes that return false.
     */
    private static final InternalLogger ERROR_LOG = InternalLoggerFactory.getInstance("error");

    /**
     * Flattens the DAO's Aliases into a map from target user id to remark text. Only the from
     * direction works. Every read path sends its DAO result through this one converter before
     * filling the cache or filtering.
     */
    private ObjectToObjectConvertable<Aliases, Map<Long, String>> aliasesMapConverter =
            new ObjectToObjectConvertable<Aliases, Map<Long,String>>() {

                @Override
                @Nonnull
                public Map<Long, String> from(@Nonnull Aliases value) throws ClassCastException {
                    // The map is sized to the alias count, because each non-null alias adds at
                    // most one entry.
                    Map<Long, String> result = new HashMap<Long, String>(value.size());
                    // Null entries are skipped. If two aliases share a target, the later one wins
                    // because HashMap.put replaces the value. For example, [(7,"a"), null,
                    // (7,"b")] gives {7="b"}.
                    for (Alias alias : value) {
                        if (alias != null) {
                            result.put(alias.target().userId(), alias.alias());
                        }
                    }
                    return result;
                }

                @Override
                public Aliases to(@Nonnull Map<Long, String> value) throws ClassCastException {
                    // No caller here converts a map back to Aliases, so this direction just
                    // throws.
                    throw new UnsupportedOperationException("from Map to Aliases is not supported");
                }
            };

    /**
     * The cache and DAO fields are grouped by relationship kind. Each public method uses only the
     * cache and DAO of its own kind, so remarks of one kind never leak into another.
     */
    private RemarkRedisCache attentionRemarksRedisCache;

    private RemarkRedisCache fanRemarksRedisCache;

    private RemarkRedisCache noneRemarksRedisCache;

    /**
     * These DAOs hold the authoritative remarks. A read that misses the cache reloads the user's
     * whole alias set from here.
     */
    private AliasDao attentionRemarksAliasDao;

    private AliasDao fanRemarksAliasDao;

    private AliasDao noneRemarksAliasDao;

    /**
     * Returns the remarks the user has set for the listed attentions. A non-null cache answer is
     * returned as is. Otherwise the answer is rebuilt from the DAO, as the rest of this method
     * shows.
     */
    @Override
    public Map<Long, String> getSpecifiedAttentionRemarks(@Nonnull Long user, @Nonnull List<Long> attentions) {
        checkNotNull(user, "user");
        checkNotNull(attentions, "attentions");

        // This flag records that the cache threw, so the DAO result is not written back to a cache
        // that is failing. A plain miss (null) leaves it false, and the cache is then refilled.
        boolean attentionRemarksRedisCacheCrashed = false;
        try {
            Map<Long, String> remarks = attentionRemarksRedisCache.getSpecifiedRemarks(user, attentions);
            if (remarks != null) {
                return remarks;
            }
        } catch (JedisException e) {
            attentionRemarksRedisCacheCrashed = true;
            ERROR_LOG.error("Unexpected Exception={} Caught in attentions remarks redis cache", e.getClass().getName(), e);
        }

        try {
            // The DAO is asked for all of the user's aliases, not only the requested ones, so that
            // the write-back below fills the cache with the complete set.
            Map<Long, String> allRemarks = aliasesMapConverter.from(attentionRemarksAliasDao.aliases(new IdUser(user)));
            if (!attentionRemarksRedisCacheCrashed) {
                try {
                    // A false return only logs a warning. The caller still gets the DAO-derived
                    // answer.
                    if (!attentionRemarksRedisCache.setRemarks(user, allRemarks)) {
                        WARN_LOG.warn("Unexpected Failure Resulted from set Operation for User={} in attentions remarks redis cache", user);
                    }
                } catch (JedisException e) {
                    ERROR_LOG.error("Unexpected Exception={} Caught in attentions remarks redis cache", e.getClass().getName(), e);
                }
            }

            // This is only the initial capacity, and the map grows as needed. With 3 ids it starts
            // at 3, and with 500 ids it starts at 10.
            Map<Long, String> remarks = new HashMap<Long, String>(Math.min(10, attentions.size()));
            // Ids without a remark are left out rather than mapped to null. A duplicate id in the
            // list is written once.
            for (Long attention : attentions) {
                if (allRemarks.containsKey(attention)) {
                    remarks.put(attention, allRemarks.get(attention));
                }
            }
            return remarks;
        } catch (DataAccessException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in dao attentions remarks", e.getClass().getName(), e);
            throw new IllegalStateException(
                    "currently all backed resources(redis cache and database) of Attentions Remark Service are dead");
        }
    }

    /**
     * Returns one remark, or null when none exists. It uses the same cache-then-DAO flow as the
     * batch lookup, and a miss refills the cache with the user's whole remark map.
     */
    @Override
    public String getAttentionRemark(@Nonnull Long user, @Nonnull Long attention) {
        checkNotNull(user, "user");
        checkNotNull(attention, "attention");

        boolean attentionRemarksRedisCacheCrashed = false;
        try {
            String remark = attentionRemarksRedisCache.getRemark(user, attention);
            if (remark != null) {
                // An empty string from the cache is returned as null, so callers see the same null
                // as for an absent remark. Only a null from the cache counts as a miss and falls
                // through to the DAO.
                return !remark.equals("") ? remark : null;
            }
        } catch (JedisException e) {
            attentionRemarksRedisCacheCrashed = true;
            ERROR_LOG.error("Unexpected Exception={} Caught in attentions remarks redis cache", e.getClass().getName(), e);
        }

        try {
            Map<Long, String> remarks = aliasesMapConverter.from(attentionRemarksAliasDao.aliases(new IdUser(user)));
            if (!attentionRemarksRedisCacheCrashed) {
                try {
                    if (!attentionRemarksRedisCache.setRemarks(user, remarks)) {
                        WARN_LOG.warn("Unexpected Failure Resulted from set Operation for User={} in attentions remarks redis cache", user);
                    }
                } catch (JedisException e) {
                    ERROR_LOG.error("Unexpected Exception={} Caught in attentions remarks redis cache", e.getClass().getName(), e);
                }
            }

            // If the attention has no alias in the DAO, this returns null.
            return remarks.get(attention);
        } catch (DataAccessException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in dao attentions remarks", e.getClass().getName(), e);
            throw new IllegalStateException(
                    "currently all backed resources(redis cache and database) of Attentions Remark Service are dead");
        }
    }

    /**
     * Sets or replaces one attention remark, writing to the DAO first and to the cache second. It
     * returns false only when the DAO step fails.
     */
    @Override
    public boolean updateAttentionRemark(@Nonnull Long user, @Nonnull Long attention, @Nonnull String newRemark, @Nullable Long timestamp) {
        checkNotNull(user, "user");
        checkNotNull(attention, "attention");
        checkNotNull(newRemark, "new remark");
        // Blank text is rejected as well as empty text. For example, "  " trims to "" and fails
        // with IllegalArgumentException before anything is written.
        checkArgument(!newRemark.trim().isEmpty(), "new remark must not be empty");

        // A null timestamp falls back to the current time from SecondTimer, and that millisecond
        // value is stored with the alias.
        Long updateTimestamp = timestamp != null ? timestamp : SecondTimer.currentTimeMillis();

        // If the DAO returns false or throws, the method returns before touching the cache, so the
        // cache never gets ahead of the DAO.
        try {
            if (!attentionRemarksAliasDao.addAlias(
                    Alias.aliasForWithTime(new IdUser(user), new IdUser(attention), newRemark, MillisecondsTime.time(updateTimestamp)))) {
                ERROR_LOG.error("Unexpected Failure Resulted from add Operation for User={} on New Alias={} for ATTENTION={} in dao attentions remarks", user, newRemark, attention);
                return false;
            }
        } catch (DataAccessException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in dao attentions remarks", e.getClass().getName(), e);
            return false;
        }

        // The cache is patched only after a successful DAO write. updateRemarksIfExists receives a
        // one-entry map and 600, and any cache trouble is logged without changing the true result.
        try {
            Map<Long, String> single = new HashMap<Long, String>(1);
            single.put(attention, newRemark);
            if (!attentionRemarksRedisCache.updateRemarksIfExists(
                    user, single, 600)) {
                WARN_LOG.warn("Unexpected Failure Resulted from set Operation for User={} in attentions remarks redis cache", user);
            }
        } catch (JedisException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in attentions remarks redis cache", e.getClass().getName(), e);
        }

        return true;
    }

    /**
     * Removes the remark for the (user, attention) pair from the DAO, then drops that entry from
     * the cache.
     */
    @Override
    public boolean deleteAttentionRemark(@Nonnull Long user, @Nonnull Long attention, @Nullable Long timestamp) {
        checkNotNull(user, "user");
        checkNotNull(attention, "attention");

        try {
            // A false result or a DataAccessException from the DAO returns false, and the cache is
            // left as it was.
            if (!attentionRemarksAliasDao.removeAlias(
                    Alias.aliasItem(new IdUser(user), new IdUser(attention)))) {
                ERROR_LOG.error("Unexpected Failure Resulted from add Operation for User={} and ATTENTION={} in dao attentions remarks", user, attention);
                return false;
            }
        } catch (DataAccessException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in dao attentions remarks", e.getClass().getName(), e);
            return false;
        }

        // The cache delete runs only after the DAO removal succeeded. Its failure only logs, and
        // the method still returns true.
        try {
            if (!attentionRemarksRedisCache.deleteRemarks(
                    user, Arrays.asList(attention), 600)) {
                WARN_LOG.warn("Unexpected Failure Resulted from del Operation for User={} in attentions remarks redis cache", user);
            }
        } catch (JedisException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in attentions remarks redis cache", e.getClass().getName(), e);
        }

        return true;
    }

    /**
     * Touches only the attention cache, never the DAO. A null remark deletes the cached entry, and
     * any other value goes through updateRemarksIfExists. Unlike updateAttentionRemark, the text
     * is not checked for blankness, and the cache calls' return values are ignored.
     */
    public void updateAttentionRemarksCache(@Nonnull Long user, @Nonnull Long attention, @Nullable String newRemark, @Nullable Long timestamp) {
        checkNotNull(user, "user");
        checkNotNull(attention, "attention");

        try {
            if (newRemark == null) {
	            	attentionRemarksRedisCache.deleteRemarks(
	                     user, Arrays.asList(attention), 600);
	        } else {
	            Map<Long, String> single = new HashMap<Long, String>(1);
	            single.put(attention, newRemark);
	            attentionRemarksRedisCache.updateRemarksIfExists(
	                    user,
	                    single,
	                    600);
	        }
        } catch (JedisException e) {
            // Cache exceptions are swallowed after logging, so callers get no signal that the
            // cache kept a stale value.
            ERROR_LOG.error("Unexpected Exception={} Caught in attentions remarks redis cache", e.getClass().getName(), e);
        }
    }

    /**
     * Fan counterpart of getSpecifiedAttentionRemarks. It uses the fan cache and fan DAO, with the
     * same miss handling, write-back rule and filtering of ids that have no remark.
     */
    public Map<Long, String> getSpecifiedFanRemarks(@Nonnull Long user, @Nonnull List<Long> followers) {
        checkNotNull(user, "user");
        checkNotNull(followers, "followers");

        boolean fanRemarksRedisCacheCrashed = false;
        try {
            Map<Long, String> remarks = fanRemarksRedisCache.getSpecifiedRemarks(user, followers);
            if (remarks != null) {
                return remarks;
            }
        } catch (JedisException e) {
            fanRemarksRedisCacheCrashed = true;
            ERROR_LOG.error("Unexpected Exception={} Caught in fans remarks redis cache", e.getClass().getName(), e);
        }

        try {
            Map<Long, String> allRemarks = aliasesMapConverter.from(fanRemarksAliasDao.aliases(new IdUser(user)));
            if (!fanRemarksRedisCacheCrashed) {
                try {
                    if (!fanRemarksRedisCache.setRemarks(user, allRemarks)) {
                        WARN_LOG.warn("Unexpected Failure Resulted from set Operation for User={} in fans remarks redis cache", user);
                    }
                } catch (JedisException e) {
                    ERROR_LOG.error("Unexpected Exception={} Caught in fans remarks redis cache", e.getClass().getName(), e);
                }
            }

            // As in the attention lookup, the capacity is min(10, count), and followers without a
            // remark are omitted.
            Map<Long, String> remarks = new HashMap<Long, String>(Math.min(10, followers.size()));
            for (Long follower : followers) {
                if (allRemarks.containsKey(follower)) {
                    remarks.put(follower, allRemarks.get(follower));
                }
            }
            return remarks;
        } catch (DataAccessException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in dao fans remarks", e.getClass().getName(), e);
            throw new IllegalStateException(
                    "currently all backed resources(redis cache and database) of Fans Remark Service are dead");
        }
    }

    /**
     * Single-follower lookup. An empty string from the cache becomes null, and a cache miss
     * reloads and re-caches the user's whole fan remark map from the DAO.
     */
    public String getFanRemark(@Nonnull Long user, @Nonnull Long follower) {
        checkNotNull(user, "user");
        checkNotNull(follower, "follower");

        boolean fanRemarksRedisCacheCrashed = false;
        try {
            String remark = fanRemarksRedisCache.getRemark(user, follower);
            if (remark != null) {
                return !remark.equals("") ? remark : null;
            }
        } catch (JedisException e) {
            fanRemarksRedisCacheCrashed = true;
            ERROR_LOG.error("Unexpected Exception={} Caught in fans remarks redis cache", e.getClass().getName(), e);
        }

        try {
            Map<Long, String> remarks = aliasesMapConverter.from(fanRemarksAliasDao.aliases(new IdUser(user)));
            if (!fanRemarksRedisCacheCrashed) {
                try {
                    if (!fanRemarksRedisCache.setRemarks(user, remarks)) {
                        WARN_LOG.warn("Unexpected Failure Resulted from set Operation for User={} in fans remarks redis cache", user);
                    }
                } catch (JedisException e) {
                    ERROR_LOG.error("Unexpected Exception={} Caught in fans remarks redis cache", e.getClass().getName(), e);
                }
            }

            return remarks.get(follower);
        } catch (DataAccessException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in dao fans remarks", e.getClass().getName(), e);
            throw new IllegalStateException(
                    "currently all backed resources(redis cache and database) of Fans Remark Service are dead");
        }
    }

    /**
     * Passes a null timestamp, so the overload below stamps the alias with the current time.
     */
    public boolean updateFanRemark(@Nonnull Long user, @Nonnull Long follower, @Nonnull String newRemark) {
        return updateFanRemark(user, follower, newRemark, null);
    }

    /**
     * Fan counterpart of updateAttentionRemark, with the same blank-text check, DAO-first order
     * and cache patch after success.
     */
    public boolean updateFanRemark(@Nonnull Long user, @Nonnull Long follower, @Nonnull String newRemark, @Nullable Long timestamp) {
        checkNotNull(user, "user");
        checkNotNull(follower, "follower");
        checkNotNull(newRemark, "new remark");
        checkArgument(!newRemark.trim().isEmpty(), "new remark must not be empty");
        
        Long updateTimestamp = timestamp != null ? timestamp : SecondTimer.currentTimeMillis();

        try {
            if (!fanRemarksAliasDao.addAlias(
                    Alias.aliasForWithTime(new IdUser(user), new IdUser(follower), newRemark, MillisecondsTime.time(updateTimestamp)))) {
                ERROR_LOG.error("Unexpected Failure Resulted from add Operation for User={} on New Alias={} for FOLLOWER={} in dao fans remarks", user, newRemark, follower);
                return false;
            }
        } catch (DataAccessException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in dao fans remarks", e.getClass().getName(), e);
            return false;
        }

        try {
            Map<Long, String> single = new HashMap<Long, String>(1);
            single.put(follower, newRemark);
            if (!fanRemarksRedisCache.updateRemarksIfExists(
                    user, single, 600)) {
                WARN_LOG.warn("Unexpected Failure Resulted from set Operation for User={} in fans remarks redis cache", user);
            }
        } catch (JedisException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in fans remarks redis cache", e.getClass().getName(), e);
        }

        return true;
    }

    /**
     * Passes a null timestamp to the three-argument overload.
     */
    public boolean deleteFanRemark(@Nonnull Long user, @Nonnull Long follower) {
        return deleteFanRemark(user, follower, null);
    }

    /**
     * Removes the fan remark from the DAO and then from the fan cache. The return value reflects
     * only the DAO step.
     */
    public boolean deleteFanRemark(@Nonnull Long user, @Nonnull Long follower, @Nullable Long timestamp) {
        checkNotNull(user, "user");
        checkNotNull(follower, "follower");

        try {
            if (!fanRemarksAliasDao.removeAlias(
                    Alias.aliasItem(new IdUser(user), new IdUser(follower)))) {
                ERROR_LOG.error("Unexpected Failure Resulted from add Operation for User={} and FOLLOWER={} in dao fans remarks", user, follower);
                return false;
            }
        } catch (DataAccessException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in dao fans remarks", e.getClass().getName(), e);
            return false;
        }

        try {
            if (!fanRemarksRedisCache.deleteRemarks(
                    user, Arrays.asList(follower), 600)) {
                WARN_LOG.warn("Unexpected Failure Resulted from del Operation for User={} in fans remarks redis cache", user);
            }
        } catch (JedisException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in fans remarks redis cache", e.getClass().getName(), e);
        }

        return true;
    }

    /**
     * Passes a null timestamp to the four-argument overload.
     */
    public void updateFanRemarksCache(@Nonnull Long user, @Nonnull Long follower, @Nullable String newRemark) {
        updateFanRemarksCache(user, follower, newRemark, null);
    }

    /**
     * Cache-only fan update. Null deletes the cached entry, and any other value is written only
     * through updateRemarksIfExists.
     */
    public void updateFanRemarksCache(@Nonnull Long user, @Nonnull Long follower, @Nullable String newRemark, @Nullable Long timestamp) {
        checkNotNull(user, "user");
        checkNotNull(follower, "follower");

        try {
            if (newRemark == null) {
	            	fanRemarksRedisCache.deleteRemarks(
	                     user, Arrays.asList(follower), 600);
	        } else {
	            Map<Long, String> single = new HashMap<Long, String>(1);
	            single.put(follower, newRemark);
	            fanRemarksRedisCache.updateRemarksIfExists(
	                    user,
	                    single,
	                    600);
	        }
        } catch (JedisException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in fans remarks redis cache", e.getClass().getName(), e);
        }
    }

    /**
     * Nones counterpart of the batch lookup. Only the none cache and none DAO are consulted, and a
     * DAO failure after the cache gives no answer becomes IllegalStateException.
     */
    public Map<Long, String> getSpecifiedNoneRemarks(@Nonnull Long user, @Nonnull List<Long> nones) {
        checkNotNull(user, "user");
        checkNotNull(nones, "nones");

        boolean noneRemarksRedisCacheCrashed = false;
        try {
            Map<Long, String> remarks = noneRemarksRedisCache.getSpecifiedRemarks(user, nones);
            if (remarks != null) {
                return remarks;
            }
        } catch (JedisException e) {
            noneRemarksRedisCacheCrashed = true;
            ERROR_LOG.error("Unexpected Exception={} Caught in nones remarks redis cache", e.getClass().getName(), e);
        }

        try {
            Map<Long, String> allRemarks = aliasesMapConverter.from(noneRemarksAliasDao.aliases(new IdUser(user)));
            if (!noneRemarksRedisCacheCrashed) {
                try {
                    if (!noneRemarksRedisCache.setRemarks(user, allRemarks)) {
                        WARN_LOG.warn("Unexpected Failure Resulted from set Operation for User={} in nones remarks redis cache", user);
                    }
                } catch (JedisException e) {
                    ERROR_LOG.error("Unexpected Exception={} Caught in nones remarks redis cache", e.getClass().getName(), e);
                }
            }

            // The capacity is min(10, nones.size()), and ids without a remark are left out of the
            // result.
            Map<Long, String> remarks = new HashMap<Long, String>(Math.min(10, nones.size()));
            for (Long none : nones) {
                if (allRemarks.containsKey(none)) {
                    remarks.put(none, allRemarks.get(none));
                }
            }
            return remarks;
        } catch (DataAccessException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in dao nones remarks", e.getClass().getName(), e);
            throw new IllegalStateException(
                    "currently all backed resources(redis cache and database) of Nones Remark Service are dead");
        }
    }

    /**
     * Single-target none lookup. Empty text from the cache maps to null, and a cache miss refills
     * the none cache unless the cache threw.
     */
    public String getNoneRemark(@Nonnull Long user, @Nonnull Long none) {
        checkNotNull(user, "user");
        checkNotNull(none, "none");

        boolean noneRemarksRedisCacheCrashed = false;
        try {
            String remark = noneRemarksRedisCache.getRemark(user, none);
            if (remark != null) {
                return !remark.equals("") ? remark : null;
            }
        } catch (JedisException e) {
            noneRemarksRedisCacheCrashed = true;
            ERROR_LOG.error("Unexpected Exception={} Caught in nones remarks redis cache", e.getClass().getName(), e);
        }

        try {
            Map<Long, String> remarks = aliasesMapConverter.from(noneRemarksAliasDao.aliases(new IdUser(user)));
            if (!noneRemarksRedisCacheCrashed) {
                try {
                    if (!noneRemarksRedisCache.setRemarks(user, remarks)) {
                        WARN_LOG.warn("Unexpected Failure Resulted from set Operation for User={} in nones remarks redis cache", user);
                    }
                } catch (JedisException e) {
                    ERROR_LOG.error("Unexpected Exception={} Caught in nones remarks redis cache", e.getClass().getName(), e);
                }
            }

            return remarks.get(none);
        } catch (DataAccessException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in dao nones remarks", e.getClass().getName(), e);
            throw new IllegalStateException(
                    "currently all backed resources(redis cache and database) of Nones Remark Service are dead");
        }
    }

    /**
     * Writes a non-blank none remark to the DAO with the given or current time, then patches the
     * none cache, returning false only on DAO failure.
     */
    public boolean updateNoneRemark(@Nonnull Long user, @Nonnull Long none, @Nonnull String newRemark, @Nullable Long timestamp) {
        checkNotNull(user, "user");
        checkNotNull(none, "none");
        checkNotNull(newRemark, "new remark");
        checkArgument(!newRemark.trim().isEmpty(), "new remark must not be empty");

        Long updateTimestamp =timestamp != null ? timestamp : SecondTimer.currentTimeMillis();

        try {
            if (!noneRemarksAliasDao.addAlias(
                    Alias.aliasForWithTime(new IdUser(user), new IdUser(none), newRemark, MillisecondsTime.time(updateTimestamp)))) {
                ERROR_LOG.error("Unexpected Failure Resulted from add Operation for User={} on New Alias={} for NONE={} in dao nones remarks", user, newRemark, none);
                return false;
            }
        } catch (DataAccessException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in dao nones remarks", e.getClass().getName(), e);
            return false;
        }

        try {
            Map<Long, String> single = new HashMap<Long, String>(1);
            single.put(none, newRemark);
            if (!noneRemarksRedisCache.updateRemarksIfExists(
                    user, single, 600)) {
                WARN_LOG.warn("Unexpected Failure Resulted from set Operation for User={} in nones remarks redis cache", user);
            }
        } catch (JedisException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in nones remarks redis cache", e.getClass().getName(), e);
        }

        return true;
    }

    /**
     * Deletes the none remark from the DAO, then from the none cache. Cache failures are logged
     * and do not change the true result.
     */
    public boolean deleteNoneRemark(@Nonnull Long user, @Nonnull Long none, @Nullable Long timestamp) {
        checkNotNull(user, "user");
        checkNotNull(none, "none");

        try {
            if (!noneRemarksAliasDao.removeAlias(
                    Alias.aliasItem(new IdUser(user), new IdUser(none)))) {
                ERROR_LOG.error("Unexpected Failure Resulted from add Operation for User={} and NONE={} in dao nones remarks", user, none);
                return false;
            }
        } catch (DataAccessException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in dao nones remarks", e.getClass().getName(), e);
            return false;
        }

        try {
            if (!noneRemarksRedisCache.deleteRemarks(
                    user, Arrays.asList(none), 600)) {
                WARN_LOG.warn("Unexpected Failure Resulted from del Operation for User={} in nones remarks redis cache", user);
            }
        } catch (JedisException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in nones remarks redis cache", e.getClass().getName(), e);
        }

        return true;
    }
    
    /**
     * Cache-only none update, with the same rules as the attention and fan versions: null deletes
     * and any other value updates if present.
     */
    public void updateNoneRemarksCache(@Nonnull Long user, @Nonnull Long none, @Nullable String newRemark, @Nullable Long timestamp) {
        checkNotNull(user, "user");
        checkNotNull(none, "none");

        try {
            if (newRemark == null) {
	            	 noneRemarksRedisCache.deleteRemarks(
	                     user, Arrays.asList(none), 600);
	        } else {
	            Map<Long, String> single = new HashMap<Long, String>(1);
	            single.put(none, newRemark);
	            noneRemarksRedisCache.updateRemarksIfExists(
	                    user,
	                    single,
	                    600);
	        }
        } catch (JedisException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in nones remarks redis cache", e.getClass().getName(), e);
        }
    }

    /**
     * checkNotNull returns its argument, so a null dependency fails here with NullPointerException
     * during wiring instead of at the first request.
     */
    public void setAttentionRemarksRedisCache(RemarkRedisCache attentionRemarksRedisCache) {
        this.attentionRemarksRedisCache = checkNotNull(attentionRemarksRedisCache, "attention remarks redis cache");
    }

    /**
     * Same null check for the fan cache, which every fan read and write uses.
     */
    public void setFanRemarksRedisCache(RemarkRedisCache fanRemarksRedisCache) {
        this.fanRemarksRedisCache = checkNotNull(fanRemarksRedisCache, "fan remarks redis cache");
    }

    /**
     * Same null check for the none cache.
     */
    public void setNoneRemarksRedisCache(RemarkRedisCache noneRemarksRedisCache) {
        this.noneRemarksRedisCache = checkNotNull(noneRemarksRedisCache, "none remarks redis cache");
    }

    /**
     * Null check for the attention DAO, which every attention write and every attention read miss
     * needs.
     */
    public void setAttentionRemarksAliasDao(AliasDao attentionRemarksAliasDao) {
        this.attentionRemarksAliasDao = checkNotNull(attentionRemarksAliasDao, "attention remarks dao");
    }

    /**
     * Null check for the fan DAO.
     */
    public void setFanRemarksAliasDao(AliasDao fanRemarksAliasDao) {
        this.fanRemarksAliasDao = checkNotNull(fanRemarksAliasDao, "fan remarks dao");
    }

    /**
     * Null check for the none DAO.
     */
    public void setNoneRemarksAliasDao(AliasDao noneRemarksAliasDao) {
        this.noneRemarksAliasDao = checkNotNull(noneRemarksAliasDao, "none remarks dao");
    }
}
