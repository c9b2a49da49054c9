/*
 * Keeps each user's follower list in a key-list store, one row per followed user and one column
 * per follower. The column key is built from the inverted follow time and the follower uid, so
 * reads come back newest first. addFan and delFans write and remove those columns, and the four
 * read methods fetch a slice of the row and decode each column key back into a follow time and a
 * uid. A short-lived marker cache, keyed by the follower and followed pair, is shared by addFan
 * and delFans: addFan skips the store write while a marker is present and sets one after a
 * successful write, and delFans clears it after a successful delete.
 */
package cn.galvevio.api.data.service.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.data.keylist.Entity;
import cn.galvevio.api.data.keylist.KeyListServiceImpl;
import cn.galvevio.api.data.keylist.KeyListStorageRPCService;
import cn.galvevio.api.data.service.FansHbaseRPC;
import cn.galvevio.api.user.UserAttentions;
import cn.galvevio.api.user.UserFriendShipAttributes;
import cn.galvevio.api.user.UserFriendShipCarrier;
import cn.galvevio.api.util.HbaseUtil;

import com.weibo.api.commons.memcache.CacheAble;
import com.weibo.api.motan.config.ProtocolConfig;
import com.weibo.api.motan.config.RefererConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.ArrayUtils;

public class FansHbaseRPCImpl implements FansHbaseRPC {

    /**
     * Store client for the fans rows; every write, delete and range read in this class goes
     * through it, so it must be injected before any of them is called.
     */
    private KeyListServiceImpl involveKeyListService;
        
    /**
     * Marker cache for recently added follower pairs; a hit makes addFan skip the write, and
     * delFans removes the marker so a re-follow can be written again at once.
     */
    private CacheAble<byte[]> fansFilterMC;
    
    /**
     * 300000 milliseconds, used to build the expiry passed when addFan sets a marker.
     */
    public static final int TEMP_EXPIRE_TIME_OF_CACHE = 5 * 60 * 1000; //5分钟（毫秒单位）

    //关系类型,Hbase，memcache服务都需要相应的扩充
    private String keyType = ".fans";
	
    public void setInvolveKeyListService(KeyListServiceImpl involveKeyListService) {
		this.involveKeyListService = involveKeyListService;
	}

	public void setFansFilterMC(CacheAble<byte[]> fansFilterMC) {
		this.fansFilterMC = fansFilterMC;
	}

    /*
     * 由于hbase的字节序是从小到大的，存储fans hbase时,在column的addtime应该/从新计算 
     * Long.MAX_VALUE - addtime ,
     */

    /**
     * 添加粉丝
     * 
     * @param fromUid 关注源
     * @param toUid 被关注者
     * @param time 关注的时间
     * @param appId App的id
     * @param ip ip
     */
    @Override
    public boolean addFan(long fromUid, long toUid, long time, int appId, long ip) {
        // 存储之前先判断是否在缓存中
        String key = createFilterMcKey(fromUid, toUid);
        boolean isAdd = false;
        // A cached marker means this pair was written within the expiry window, so the store write
        // is skipped and the call still reports success.
        isAdd = isFansInFilterMc(key);
		
        if (!isAdd) {
            byte[] rowKey = HbaseUtil.getHBaseRowKey(toUid);            		            		
            // Inverting the time makes newer follows give smaller column keys: time 2000 gives
            // Long.MAX_VALUE - 2000, which sorts before Long.MAX_VALUE - 1000 for time 1000. The
            // readers undo this by subtracting the first long of the key from Long.MAX_VALUE.
            byte[] column = HbaseUtil.getByte(Long.MAX_VALUE - time, fromUid);
            byte[] value = HbaseUtil.getByteInt(appId, ip);

            ApiLogger.info("addfans to hbase : fromuid = " + fromUid + " toUid" + toUid + "time :" + time);
            boolean result = false;
            // Only a successful store write sets the marker; a false result returns false with no
            // marker, so a retry attempts the write again.
            result = involveKeyListService.add(rowKey, column, value);
            if (!result) {
                ApiLogger.warn("addfans to hbase error : fromuid = " + fromUid + " toUid" + toUid + " time = " + time
                        + " rowkey = " + rowKey + " column = " + column + " value = " + value);
                return false;
            } else {
                //放入缓存内
                fansFilterMC.set(key, "1".getBytes(), new Date(
                        FansHbaseRPCImpl.TEMP_EXPIRE_TIME_OF_CACHE));
            }
        } else {

            ApiLogger.info("addfans to hbase Repeat  : fromuid = " + fromUid + " toUid" + toUid + "time :" + time);
        }

        // Reached both after a fresh write and after a skipped duplicate, so true does not tell
        // the caller which of the two happened.
        return true;
    }

    /**
     * 删除fans
     * 
     * @param fromUid 删除的fans
     * @param toUid 取消fans的uid
     * @param time 关注时间
     */
    @Override
    public boolean delFans(final long fromUid, final long toUid, final long time) {
        byte[] rowKey = HbaseUtil.getHBaseRowKey(toUid);
        // The column must be rebuilt from the same time the follow was added with; a different
        // time names a different column than the one addFan wrote.
        byte[] column = HbaseUtil.getByte(Long.MAX_VALUE - time, fromUid);

        ApiLogger.info("delfans to hbase : fromuid = " + fromUid + " toUid" + toUid + "time :" + time);
        boolean result = false;

        // The marker is dropped only after the store confirms the delete; if the delete fails, the
        // marker stays and a re-add within its window is still skipped.
        result = involveKeyListService.delete(rowKey, column);
        if (!result) {
            ApiLogger.warn("delfans to hbase error : fromuid = " + fromUid + " toUid" + toUid + " time = " + time
                    + " rowkey = " + rowKey + " column = " + column);
        } else {
            //当从hbase中删除数据后，才需要在缓存中删除相应的数据
            String key = createFilterMcKey(fromUid, toUid);
            fansFilterMC.delete(key);
            
        }
        return result;
    }

    /*
     * 从index开始取count个粉丝，失败时最多重试3次
     */
    @Override
    public UserAttentions getFansByCount(long uid, int index, int count) {
        byte[] rowKey = HbaseUtil.getHBaseRowKey(uid);

        List<Map.Entry<byte[], byte[]>> list = null;
        // Up to three attempts: only a thrown exception triggers another try, and any returned
        // value, null included, ends the loop.
        for (int i = 0; i < 3; i++) {
            try {
                list = involveKeyListService.range(rowKey, index, count);
            } catch (Exception e) {
                ApiLogger.warn("getFansByCount Exception : fromuid = " + uid);
                continue;
            }
            break;
        }
        // Null when all three attempts threw or the store returned null; an empty list instead
        // yields an empty result with count 0.
        if (list == null) {

            return null;
        }
        UserAttentions userAttentions = new UserAttentions();
        long uids[] = new long[list.size()];
        long times[] = new long[list.size()];

        int elementIndex = 0;
        for (Entry<byte[], byte[]> element : list) {

            // Each column key holds two longs, the inverted follow time and then the follower uid,
            // read in that order.
            ByteBuffer bbf = ByteBuffer.wrap(element.getKey());

            // Undoes the inversion from addFan: a stored Long.MAX_VALUE - 1500 gives back 1500.
            times[elementIndex] = Long.MAX_VALUE - bbf.getLong();
            uids[elementIndex] = bbf.getLong();
            elementIndex++;
        }

        userAttentions.setAddTimes(times);
        userAttentions.setAttentions(uids);
        userAttentions.setCount(uids.length);
        userAttentions.setUid(uid);
        return userAttentions;
    }

    @Override
    public UserFriendShipCarrier getFansBetweenAddtimes(long id, long newTime, long oldTime, int offset,
            int count) {

        // Only a negative count is replaced by 5000; a count of 0 is passed on unchanged.
        if (count < 0) {
            count = 5000;//默认的请求返回值
        }

        byte[] rowKey = HbaseUtil.getHBaseRowKey(id);
        // Because times are inverted, the newer bound gives the lower column key: newTime 2000 and
        // oldTime 1000 give Long.MAX_VALUE - 2000 and Long.MAX_VALUE - 1000. A uid of 0 puts each
        // bound at the start of its time's columns.
        byte[] lowColKey = HbaseUtil.getByte(Long.MAX_VALUE - newTime, 0L);
        byte[] highColKey = HbaseUtil.getByte(Long.MAX_VALUE - oldTime, 0L);

        List<UserFriendShipAttributes> fans = new ArrayList<UserFriendShipAttributes>();
        UserFriendShipCarrier carrier = new UserFriendShipCarrier(id, UserFriendShipCarrier.CarrierType.follower);
        carrier.setFactor(0.0);

        List<Map.Entry<byte[], byte[]>> list = null;
        try {
            // Single attempt with no retry; an exception is logged, the list stays null and an
            // empty carrier with count 0 is returned.
            list = involveKeyListService.range(rowKey, lowColKey, highColKey, offset, count);
        } catch (Exception e) {
            ApiLogger.error(e);
        }
        
        //兼容不同格式的appid数据
        if (list != null) {
            for (Entry<byte[], byte[]> element : list) {
                ByteBuffer bbf = ByteBuffer.wrap(element.getKey());
                ByteBuffer bbfvalue = ByteBuffer.wrap(element.getValue());
                long addTime = Long.MAX_VALUE - bbf.getLong();
                long uid = bbf.getLong();
                int appId = 0;
                // A 16-byte value holds the app id as a long in its first eight bytes and is
                // narrowed to int; any other length is read as an int from its first four bytes.
                if (element.getValue().length == 16) {//appid以long存储
                    appId = (int) bbfvalue.getLong();                    
                } else {
                    try {
                        appId = bbfvalue.getInt();//获取appid
                    } catch (Exception e) {
                        ApiLogger.warn(String.format("hbase get appid error, uid=%d", uid), e);
                        // getInt throws when the value has fewer than four bytes; the entry is
                        // then kept with app id 174 rather than dropped.
                        appId = 174;
                    }
                }
                UserFriendShipAttributes usa = new UserFriendShipAttributes(uid, appId, addTime);
                fans.add(usa);
            }
        }
        carrier.setCount(fans.size());
        carrier.setToUidsAttributes(fans.toArray(new UserFriendShipAttributes[0]));

        return carrier;
    }

    @Override
    public UserFriendShipCarrier getFansAttributes(long id) {
        byte[] rowKey = HbaseUtil.getHBaseRowKey(id);

        List<UserFriendShipAttributes> fans = new ArrayList<UserFriendShipAttributes>();
        UserFriendShipCarrier carrier = new UserFriendShipCarrier(id, UserFriendShipCarrier.CarrierType.follower);
        carrier.setFactor(0.0);

        List<Map.Entry<byte[], byte[]>> list = null;
        for (int i = 0; i < 3; i++) {
            try {
                // Reads a fixed window of the first 5000 columns with the same three-attempt rule
                // as getFansByCount, so followers beyond that window are not returned.
                list = involveKeyListService.range(rowKey, 0, 5000);
            } catch (Exception e) {
                ApiLogger.warn("getFansByCount Exception : fromuid = " + id);
                continue;
            }
            break;
        }
        
        //同上
        if (list != null) {
            for (Entry<byte[], byte[]> element : list) {
                ByteBuffer bbf = ByteBuffer.wrap(element.getKey());
                ByteBuffer bbfvalue = ByteBuffer.wrap(element.getValue());
                long addTime = Long.MAX_VALUE - bbf.getLong();
                long uid = bbf.getLong();
                int appId = 0;
                if (element.getValue().length == 16) {
                    appId = (int) bbfvalue.getLong();                    
                } else {
                    try {
                        appId = bbfvalue.getInt();
                    } catch (Exception e) {
                        ApiLogger.warn(String.format("hbase get appid error, uid=%d", uid), e);
                        appId = 174;
                    }
                }
                UserFriendShipAttributes usa = new UserFriendShipAttributes(uid, appId, addTime);
                fans.add(usa);
            }
        }
        // Reached even when every attempt failed, giving an empty carrier with count 0 where
        // getFansByCount returns null.
        carrier.setCount(fans.size());
        carrier.setToUidsAttributes(fans.toArray(new UserFriendShipAttributes[0]));

        return carrier;
    }

    /**
     * 得到用户的粉丝，带标志位的查询
     * 
     * @param uid 用户id
     * @param count 数量
     * @param result 查询结果,长度1表示要查询存在，长度为0表示不要求重复性验证
     * @return 粉丝的uid列表
     */
    @Override
    public long[] getFansUidByCount(long uid, int index, int count, boolean[] result) {
        ApiLogger.info("get fans fromhbase : fromuid = " + uid);

        byte[] rowKey = HbaseUtil.getHBaseRowKey(uid);
        // Called once with no retry and no catch, so an exception from the store reaches the
        // caller.
        List<Map.Entry<byte[], byte[]>> list = involveKeyListService.range(rowKey, index, count);

        if (list == null) {
            return new long[0];
        }

        List<Long> idList = new ArrayList<Long>();
        
        for (Entry<byte[], byte[]> element : list) {

            ByteBuffer bbf = ByteBuffer.wrap(element.getKey());
            // Skips the inverted follow time; only the uid is kept.
            bbf.getLong();
            long id = bbf.getLong();
            // Keeps the first occurrence of each uid in row order; List.contains scans the whole
            // list, so the cost grows with the square of the row length.
            if (!idList.contains(id)) {
                idList.add(id);
            } else {
                // result[0] is only ever set to false here, never to true, so the caller seeds it
                // and reads false as a sign that a duplicate was seen; an empty array skips the
                // flag, and the array must not be null once a duplicate appears.
                if (result.length == 1) { 
                    result[0] = false;
                }
                
                ApiLogger.info("get fans fromhbase : fromuid = " + uid + "result =" + result);

            }
        }
        
        return ArrayUtils.toPrimitive(idList.toArray(new Long[0]));
    }
    
	/**
	 * A missing cache counts as not present, so addFan goes on to the store write.
	 */
	private boolean isFansInFilterMc(String key) {
		// 检查缓存中是否已存在
		boolean isAdd = false;
		if (fansFilterMC != null) {
			byte[] data = fansFilterMC.get(key);
			if (data != null) {
				isAdd = true;
			}

		}
		return isAdd;
	}
	
	private String createFilterMcKey(long fromUid,long toUid){
		
		 // The separator keeps pairs apart: fromUid 12 and toUid 345 give "12_345.fans".
		 return Long.toString(fromUid) + "_" + Long.toString(toUid) + keyType;
	}
    
    /**
     * Manual check: builds an RPC referer to the key-list store, reads 30 columns of one fixed row
     * from a fixed table, prints only whether a list came back, and exits the JVM explicitly.
     */
    public static void main(String[] args){
    	RefererConfig<KeyListStorageRPCService> referer = new RefererConfig<KeyListStorageRPCService>();
	
		referer.setInterface(KeyListStorageRPCService.class);
		referer.setGroup("test-rpc");
		referer.setVersion("1.0");
		referer.setRequestTimeout(1000);
		// the key-list store's address: -Dgraph.keylist.host and -Dgraph.keylist.port, else 127.0.0.1:6379 as in graph.properties
		referer.setDirectUrl(System.getProperty("graph.keylist.host", "127.0.0.1") + ":" + Integer.getInteger("graph.keylist.port", 6379));
		
		ProtocolConfig protocol = new ProtocolConfig();
		protocol.setId("motan");
		protocol.setName("motan");
		
		referer.setProtocol(protocol);
		KeyListStorageRPCService service = (KeyListStorageRPCService)referer.getRef();
		
		
		List<Entity> list = service.range("WB_GRAPH_FANS_WIDE", HbaseUtil.getHBaseRowKey(1520208002L), 0, 30);
		if(list != null){
			System.out.println("list");
		} else{
			System.out.println("list is null");
		}
		System.out.println("--1end--");
		System.exit(0);
		
    }
    

}
