/*
 * Exercises the account-timeline services from the shared context against memcached. It covers
 * exposure users filtered by age, the smart flag, read record and feed info, the expiry of the
 * smart entry, and the status quality factor with the hourly sets of updated uids. User ids are
 * random in [1,000,000, 2^50), so each run works on fresh keys. The last test builds its own
 * service over an AccountTimelineMemcached subclass whose first getCas stores a competing set and
 * reports a miss, to show that checkAndAddUid keeps both uids.
 */
package com.weibo.graph.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.data.model.FeedAccountTimelineInfo;
import cn.vika.memcached.CasValue;

import com.weibo.api.commons.memcache.CacheAble;
import com.weibo.graph.GraphContextSupport;
import com.weibo.graph.memcache.AccountTimelineMemcached;
import com.weibo.graph.model.AccountReadRec;
import com.weibo.graph.model.AccountTimelineStatusQualityFactor;
import com.weibo.graph.model.ExposureUser;
import com.weibo.graph.model.ExposureUsers;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.stream.events.local.MillisecondsTime;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The account-timeline caches in memcached: exposure users, the smart timeline (flag,
 * read record, feed info) and the status quality factors with the hourly updated uids.
 */
public class AccountTimelineServiceTest extends GraphContextSupport {

    private static long uid() {
        // The lower bound of 1,000,000 also keeps these ids clear of the 1 to 100,001 values used
        // at the end of the quality-factor test.
        return ThreadLocalRandom.current().nextLong(1000000L, 1L << 50);
    }

    @Test
    public void exposureUsers() {
        AccountTimelineExposureService service = bean("accountTimelineExposureService", AccountTimelineExposureService.class);
        IdUser user = new IdUser(uid()), shown = new IdUser(uid()), longAgo = new IdUser(uid());
        long now = System.currentTimeMillis();
        ExposureUsers users = ExposureUsers.forSource(user, 2);
        users.add(ExposureUser.exposureItem(user, shown, MillisecondsTime.time(now)));
        // This user was shown eight days before now.
        users.add(ExposureUser.exposureItem(user, longAgo, MillisecondsTime.time(now - TimeUnit.DAYS.toMillis(8))));

        // users shown more than 7 days ago are dropped before storing
        assertTrue(service.setExposureUsers(user.userId(), users));
        ExposureUsers read = service.getExposureUsers(user.userId());
        // Of the two users added, only the one shown now survives storing.
        assertEquals(1, read.size());
        assertEquals(shown, read.toList().get(0).target());

        assertTrue(service.delAllExposureUsers(user.userId()));
        // After delete, the read gives an empty list rather than null.
        assertEquals(0, service.getExposureUsers(user.userId()).size());
    }

    @Test
    public void smartFlagReadRecordAndFeedInfo() {
        AccountTimelineSmartServiceImpl service = bean("accountTimelineSmartService", AccountTimelineSmartServiceImpl.class);
        long user = uid();
        assertNull(service.getAccountTimelineSmart(user));
        assertTrue(service.setAccountTimelineSmart(user, "smart:1"));
        assertEquals("smart:1", service.getAccountTimelineSmart(user));
        assertTrue(service.clearAccountTimelineSmart(user));
        assertNull(service.getAccountTimelineSmart(user));
        // An empty flag is refused, and the call returns false.
        assertFalse(service.setAccountTimelineSmart(user, ""));

        AccountReadRec record = new AccountReadRec(user);
        record.setMaxId(200);
        record.setMinId(100);
        assertTrue(service.setAccountReadRec(record));
        // a new min id keeps the max id read
        assertTrue(service.setAccountReadRec(user, 50));
        AccountReadRec read = service.getAccountReadRec(user);
        assertEquals(200, read.getMaxId());
        // The record now pairs the earlier max id 200 with the new min id 50.
        assertEquals(50, read.getMinId());
        // without a record the max id is now, in seconds
        long other = uid();
        // With nothing stored, the read still returns a record, whose max id is 0.
        assertEquals(0, service.getAccountReadRec(other).getMaxId());
        assertTrue(service.setAccountReadRec(other, 7));
        // The five-second margin allows for the time between the write and this check.
        assertTrue(Math.abs(service.getAccountReadRec(other).getMaxId() - System.currentTimeMillis() / 1000) <= 5);
        record.setMinId(0);
        // A record whose min id is 0 is refused.
        assertFalse(service.setAccountReadRec(record));

        FeedAccountTimelineInfo info = new FeedAccountTimelineInfo();
        info.setMaxId(900);
        info.setMinId(300);
        assertTrue(service.setFeedAccountTimeline(user, info));
        FeedAccountTimelineInfo readInfo = service.getFeedAccountTimeline(user);
        assertEquals(900, readInfo.getMaxId());
        assertEquals(300, readInfo.getMinId());
        assertTrue(service.clearFeedAccountTimeline(user));
        // After clear, the feed info reads as null.
        assertNull(service.getFeedAccountTimeline(user));
    }

    /**
     * The configured hours set the expiry of the smart timeline: beyond 30 days memcached reads the
     * expiry as a point in time (here long past), so the entry is gone at once.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void smartExpiryFollowsTheConfiguredHours() {
        // The service is built by hand so that changing the expiry hours does not touch the shared
        // bean.
        AccountTimelineSmartServiceImpl service = new AccountTimelineSmartServiceImpl();
        service.setMemCache(bean("graphMemcached", CacheAble.class));
        // 31 × 24 = 744 hours, or 2,678,400 seconds, which is above memcached's 30-day limit of
        // 2,592,000 seconds for relative expiry.
        service.setExptimeHours(31 * 24);
        long user = uid();
        assertTrue(service.setAccountTimelineSmart(user, "smart:1"));
        assertNull(service.getAccountTimelineSmart(user));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void qualityFactorAndHourlyUpdatedUids() {
        AccountTimelineStatusQualityFactorService service =
                bean("accountTimelineStatusQualityFactorService", AccountTimelineStatusQualityFactorService.class);
        long user = uid();
        // status ids carry their creation time in milliseconds above 22 bits
        long now = System.currentTimeMillis() << 22;
        // This id is two days old: it is dropped on set, while now + 1 and now + 2 are kept.
        long old = (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)) << 22;
        AccountTimelineStatusQualityFactor factor = new AccountTimelineStatusQualityFactor(user);
        factor.addVideoStatusId(now + 1);
        factor.addVideoStatusId(old);
        factor.addHeadlineStatusId(now + 2);
        assertTrue(service.setQualityFactor(factor));
        AccountTimelineStatusQualityFactor read = service.getQualityFactor(user);
        assertEquals(user, read.getUid());
        assertEquals(Arrays.asList(now + 1), read.getVideoStatusIds());
        assertEquals(Arrays.asList(now + 2), read.getHeadlineStatusIds());

        // only expired ids left: the factor is removed
        AccountTimelineStatusQualityFactor expired = new AccountTimelineStatusQualityFactor(user);
        expired.addHeadlineStatusId(old);
        assertTrue(service.setQualityFactor(expired));
        // With every id expired, the read gives an empty factor rather than null.
        assertTrue(service.getQualityFactor(user).isEmpty());

        // the uids join this hour's set (read this hour's and the last, in case the hour turned)
        long first = uid(), second = uid();
        assertTrue(service.checkAndAddUid(first));
        assertTrue(service.checkAndSetUpdatedUids(new HashSet<Long>(Arrays.asList(second))));
        Set<Long> updated = new HashSet<Long>(service.getUpdatedUids());
        // Taking the union with last hour's set keeps the check true if the hour turns between the
        // write and the read.
        updated.addAll(service.getLastUpdatedUids());
        assertTrue(updated.containsAll(Arrays.asList(first, second)));

        // another caller writes this hour's first set between our miss and our write: both stay
        final AccountTimelineStatusQualityFactorServiceImpl racing = new AccountTimelineStatusQualityFactorServiceImpl();
        final long other = uid(), mine = uid();
        AccountTimelineMemcached memcached = new AccountTimelineMemcached() {
            // The flag makes only the first getCas play the race; later calls reach memcached
            // normally.
            private boolean missed;

            @Override
            public CasValue<byte[]> getCas(String key) {
                if (missed) {
                    return super.getCas(key);
                }
                missed = true;
                set(key, racing.serializeUidSet(new HashSet<Long>(Arrays.asList(other))), new Date(3600000));
                // The service sees a miss even though the key now exists, so its own write meets
                // the set just stored; the check below shows that both uids end up in it.
                return null;
            }
        };
        // The subclass must use the same memcached client as the beans, so that getUpdatedUids
        // reads what it wrote.
        memcached.setAccountRecommMemcacheTemplate(bean("graphMemcached", CacheAble.class));
        racing.setAccountTimelineMemcached(memcached);
        assertTrue(racing.checkAndAddUid(mine));
        assertTrue(racing.getUpdatedUids().containsAll(Arrays.asList(other, mine)));

        // a set above 100,000 uids is not stored
        Set<Long> tooMany = new HashSet<Long>();
        // This builds 100,001 uids, one more than the 100,000 limit.
        for (long i = 1; i <= 100001; i++) {
            tooMany.add(i);
        }
        assertFalse(service.setUpdatedUids(tooMany));
        // The refused set leaves 100001 absent. No uid() value can be that small, so the check
        // cannot pass by chance.
        assertFalse(service.getUpdatedUids().contains(100001L));
    }
}
