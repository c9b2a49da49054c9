/*
 * Stores one serialized UserIntimacy per user in a master/slave sharded Redis, under the key uid +
 * ".in". The shard is chosen from the bare uid string, while the stored key carries the suffix.
 * Reads go to a reader server, and writes and deletes go to a writer server. Each method checks
 * that its server is present and alive before using it, and turns any exception into a logged
 * failure value.
 */
package com.weibo.graph.redis;

import cn.galvevio.api.commons.redis.balancer.JedisMSServer;
import cn.galvevio.api.commons.util.ApiLogger;

import com.weibo.api.common.jedis.JedisMSShardingSupport;
import com.weibo.graph.model.UserIntimacy;
import com.weibo.graph.model.pbutil.IntimacyPBUtil;

import javax.annotation.Resource;

public class UserIntimacyStorage {
    private static final String SUFFIX_TAG = ".in";
    
    @Resource(name = "userIntimacyShardingSupport")
    private JedisMSShardingSupport userIntimacyShardingSupport;
    
    
    /**
     * A missing server, a dead server, an absent or empty value, or any exception all fall through
     * to a freshly constructed UserIntimacy.
     */
    public  UserIntimacy getUserIntimacy(long uid) {
    	String uidStr = String.valueOf(uid);
    	JedisMSServer server = userIntimacyShardingSupport.getReader(uidStr);
        try {
            if ( (server != null) && server.isAlive()) {
            	byte[] dataTag = server.get(getkeyWithSuffix(uidStr).getBytes());
                if (dataTag != null && dataTag.length > 0) {
                	UserIntimacy userIntimacy = IntimacyPBUtil.parseFromPB(dataTag);
                	return userIntimacy;
                }
            }
        } catch (Exception e) {
            ApiLogger.error(String.format("getIntimacy error uid: %s ", uid), e);
        }
        return new UserIntimacy();
    }
    
    
    
    public  boolean setUserIntimacy(long uid, UserIntimacy  userIntimacy) {
        // A uid of 0 or below, or an intimacy that reports itself invalid, is rejected before any
        // server is picked.
        if(uid<1 ||!userIntimacy.isValid()){
            return false;
        }
    	String key = String.valueOf(uid);
        JedisMSServer server = userIntimacyShardingSupport.getWriter(key);
        try {
            if ( server==null || !server.isAlive()) 
                return false;
            key = getkeyWithSuffix(key);
            boolean result = server.set(key, IntimacyPBUtil.toPB(userIntimacy));
            return result;
        } catch (Exception e) {
            ApiLogger.error(String.format("setIntimacy error uid=%d, e=%s", uid, e.getMessage()));
        }
        return false;
    }
    
    public boolean delUserIntimacy(long uid) {
        if(uid<1){
            // Unlike setUserIntimacy, a uid below 1 is an error here rather than a false return.
            throw new IllegalArgumentException(String.format("method delUserIntimacy param uid is illegal, expect uid > 0, but get uid=%d", uid));
        }
        String key = String.valueOf(uid);
        JedisMSServer server = userIntimacyShardingSupport.getWriter(key);
        try {
            if ( server==null || !server.isAlive()) 
                return false;
            key = getkeyWithSuffix(key);
            Long result = server.del(key);
            // DEL returns the number of keys removed, so true means the key existed and was
            // removed; a null reply counts as failure.
            return result!= null? result>0:false;
        } catch (Exception e) {
            ApiLogger.error(String.format("delUserIntimacy error uid=%d, e=%s", uid, e.getMessage()));
        }
        return false;
    }
    
    
    protected String getkeyWithSuffix(String uid){
        return uid+SUFFIX_TAG;
    }
    
	public void setUserIntimacyShardingSupport(
			JedisMSShardingSupport userIntimacyShardingSupport) {
		this.userIntimacyShardingSupport = userIntimacyShardingSupport;
	}
    
    
}
