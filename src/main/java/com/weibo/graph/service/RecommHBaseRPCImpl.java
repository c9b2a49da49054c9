/*
 * Reads a user's recommendation bridges from a key-list store keyed by the user id as bytes,
 * parsing each stored value as a protobuf-encoded bridge into a Recommended for that user.
 */
package com.weibo.graph.service;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.Util;
import cn.galvevio.api.data.keylist.KeyListServiceImpl;
import cn.galvevio.api.data.model.Recommended;
import cn.galvevio.api.data.model.RecommendedPBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecommHBaseRPCImpl implements RecommendHBaseRPC {

    /**
     * Key-list store queried by getRecommendByCount; injected through the setter.
     */
    private KeyListServiceImpl involveKeyListServiceforrecomm;

    public Recommended getRecommend(long uid) {
        return null;
    }

    @Override
    public Recommended getRecommendByCount(long uid, int count) {
        Recommended recomm = new Recommended();
        List<Map.Entry<byte[], byte[]>> list = null;
        // The uid is turned into a byte key by Util.toBytes and the range is asked for with start
        // 0 and the caller's count.
        list = involveKeyListServiceforrecomm.range(Util.toBytes(uid), 0, count);
        
        // A null or empty range yields null rather than an empty Recommended.
        if(list==null
                || list.size()==0){
            return null;
        }else{
            ApiLogger.info("get recomm from HBase");
            List<Recommended.Bridge> bridges = new ArrayList<Recommended.Bridge>(list.size());
            // Entry keys are ignored; bridges keep the order of the returned list.
            for (Map.Entry<byte[], byte[]> element : list) {
                Recommended.Bridge bri = RecommendedPBUtil.parseBridgeFromPB(element.getValue());
                bridges.add(bri);
            }
            recomm.setUid(uid);
            recomm.setBridge(bridges);
        }
        return recomm;
    }

    public boolean addRecommend(long uid, String recommed) {
        return false;
    }

    public boolean delRecommend(long uid) {
        return false;
    }
    
    public KeyListServiceImpl getInvolveKeyListServiceforrecomm() {
        return involveKeyListServiceforrecomm;
    }

    public void setInvolveKeyListServiceforrecomm(
            KeyListServiceImpl involveKeyListServiceforrecomm) {
        this.involveKeyListServiceforrecomm = involveKeyListServiceforrecomm;
    }

}
