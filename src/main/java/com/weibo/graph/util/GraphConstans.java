/*
 * Holds shared constants for the graph service: durations, app ids, IPv4 bounds, follower limits,
 * feed and page type codes, user kinds and recommendation type lists. All are fixed except
 * PAGE_GROUP_TYPE, which is looked up when the class is initialized.
 */
package com.weibo.graph.util;

import cn.galvevio.api.data.util.ObjectTypeMapping;

import java.util.Date;

public final class GraphConstans {
    /**
     * Same instant as SINA_WEIBO_MILESTONE_SECONDS, in milliseconds: 1250208000 × 1000.
     */
    public final static long SINA_WEIBO_MILESTONE = 1250208000000L; //08/14/2009 00:00 UTC
    public final static long SINA_WEIBO_MILESTONE_SECONDS = 1250208000L; //08/14/2009 00:00 UTC
    public final static int FIFTEEN_DAYS_AS_SECONDS = 15 * 24 * 3600; //15 days as seconds
    /**
     * These Date values stand for durations, each holding its span as milliseconds from the epoch.
     * For example, 15 days is 15 × 24 × 3600 = 1,296,000 s, which is 1,296,000,000 ms.
     */
    public final static Date FIFTEEN_DAYS = new Date(1000L * FIFTEEN_DAYS_AS_SECONDS);
    public final static Date RECOVERY_TIME = new Date(3600 * 1000L);
    public final static Date ONE_DAY = new Date(24 * 3600L * 1000L);
    public final static Date THREE_DAY = new Date(72 * 3600L * 1000L);
    public final static Date TWELVE_HOURS = new Date(12 * 3600L * 1000L);
    public final static int TEN_MINUTES_AS_SECONDS = 10 * 60; //ten minutes
    public final static Date TEN_MINUTES = new Date(10 * 60L * 1000L);
    public final static int TWENTY_MINUTES_AS_SECONDS = 20 * 60; //twenty minutes
    public final static Date TWENTY_MINUTES = new Date(20 * 60L * 1000L);
    public final static long ONE_HUNDRED_MILIS_TIMESTAMP = 100;
    
    public final static int SINA_WEIBO_MAINSITE_APPID = 174;
    
    public final static int SINA_WEIBO_UNASSIGNED_APPID = -1;
    
    public final static String TEST_CACHE_KEY = "#test#";
    
    public static final long IP_LONG_RANGE_START = 0L;
    /**
     * An IPv4 address read as an unsigned 32-bit number runs from 0 to 2^32 − 1.
     */
    public static final long IP_LONG_RANGE_STOP = 4294967295L;
    public static final long LOOPBACK_IP = 2130706433L;
    public static final String LOOPBACK_IP_STRING = "127.0.0.1";
    public static final int LOCAL_PORT = 8080;
    
    public final static int FOLLOWERS_VERSION = 3;
    
    public final static int FOLLOWERS_LEVEL1_UPPER_LIMIT = 400;
    public final static int FOLLOWERS_LEVEL2_UPPER_LIMIT = 5000;
    /**
     * Sits 100 above FOLLOWERS_LEVEL2_UPPER_LIMIT.
     */
    public final static int FOLLOWERS_LEVEL2_UPPER_LIMIT_ESCORT = 5100;
    
    //1 为新鲜事类型
    public final static int FEED_FILTER = 1; 
    public final static int BOTH_FRIEND_FEED_FILTER = 3; //互为好友的好友的公开微博
    public final static int BOTH_FRIEND_FEED_REV_FILTER = 4; //互为好友的好友的私有微博
    public final static int BOTH_FRIEND_FEED_BE_REV_FILTER = 5;//我关注的人 关注的人的公开微博
    public final static int PAGE_TOPIC_FEED_FILTER = 6;//页面关注产生的公开微博
    public final static int PAGE_ALL_TYPE = 0; //页面全部类型
    public final static int PAGE_TOPIC_TYPE = 1; //页面topic 话题类型
    public final static int PAGE_WEBPAGE_TYPE = 15; //页面网页类型
    /**
     * 0x000000ff is 255.
     */
    public final static int PAGE_STATUS_TYPE = 0x000000ff; //页面微博类型
    /**
     * Being set by a method call, this is not a compile-time constant, so it cannot serve as a
     * switch case label.
     */
    public final static int PAGE_GROUP_TYPE = ObjectTypeMapping.getObjectType("group");; //页面组类型

    
    /**
     * get_object_uuid timeout value
     */
    public final static long GET_OBJECT_UUID_TIMEOUT = 100; //milisecond
    
    /**
     * Largest 10-digit and 13-digit numbers, bounding timestamps in seconds and in milliseconds.
     */
    public final static long MAX_SECOND_TIMESTAMP = 9999999999L;
    public final static long MAX_MILLISECOND_TIMESTAMP = 9999999999999L;
    
    /**
     * the timeout related to API operation, 2 seconds
     */
    public final static int API_TIMEOUT_TIME = 2 * 1000;
    
    /**
     * 小虾米护航推荐类型
     */
    public final static int[] RECOMM_ARR =  {2,6,7,8,9,10,11,13,15,16,17,18,19,21,22,23,24,26,27,28,29,30,31,32,35,36};
    public final static int[] ASSEMBLED_ONLY_RECOMM_ARR =  {1,14,25};

    public static final int MAX_NEW_USER = 70;
    public static final int MIN_NEW_USER = 35;
    public static final int URANK_NEW_USER = 5;
    public final static int USERKIND_NEW_0 = 0;
    public final static int USERKIND_OLD = 1;
    public final static int USERKIND_NEW_1 = 2;
}
