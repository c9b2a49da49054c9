/*
 * Serves a user's interaction data either as JSON or as a map of ActionRecomm sets keyed by target
 * uid. Both reads look in memcached first, under different keys; on a miss, and only while
 * actionHbaseForRead is on, they call the HBase RPC for up to 200 entries and write the result
 * back. An RPC failure or a null result is cached as an Interaction carrying only the uid, for ten
 * minutes or one day, while real data is cached for three days. The timeline map is also gated by
 * its own switch.
 */
package com.weibo.graph.service;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.api.data.model.ActionRecomm;
import cn.galvevio.api.data.model.Interaction;
import cn.galvevio.api.data.model.InteractionPBUtil;
import cn.galvevio.api.data.storage.StorageAble;
import cn.galvevio.api.data.switching.InternalSwitch;
import cn.galvevio.api.data.switching.InternalSwitchFactory;

import com.weibo.api.commons.memcache.CacheAble;
import com.weibo.graph.util.GraphConstans;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActionFriendServiceImpl implements ActionFriendService {
    
    private static final InternalSwitch actionHbaseForRead =
            InternalSwitchFactory.getInstance("actionHbaseForRead", true);
    //关系热度for时间线
    private static final InternalSwitch ACTION_FOR_ACCOUNT_TIMELINE_SWITCHER =
    		InternalSwitchFactory.getInstance("graph.actionFriendService.actionForAccountTimelineSwitcher", true);
    
    /**
     * Count passed to getInteractionByCount on every cache miss.
     */
    public static final int action_tid_count = 200;
    private CacheAble<byte[]> interactionMemCache;
    
    private InteractionHBaseRPC interactionHBaseRPC;

    
    /**
     * The uid is set again on each returned Interaction, both after a fetch and after a cache hit,
     * so the JSON carries the requested uid whatever the stored bytes hold.
     */
    @Override
    public String getActionRecomm(long uid){
    	String recommNewKey = StorageAble.getCacheKey(uid, StorageAble.Type.friendlist_recommend);
		Interaction interaction= doGetActionFromMemcached(interactionMemCache, recommNewKey);
		if(interaction==null){
			if(actionHbaseForRead.isEnabled()){
				Interaction action =new Interaction();
				action.setUid(uid);
				try {
					interaction= interactionHBaseRPC.getInteractionByCount(uid,action_tid_count );
				} catch (Exception e) {
					// Caching the uid-only Interaction for ten minutes spaces out calls to a
					// failing backend; if it parses back non-null, later calls within that window
					// are answered from cache.
					doSetActionToMemcached(interactionMemCache,recommNewKey, action,GraphConstans.TEN_MINUTES);//cache "action" to memcached
					return this.toEmptyJson(uid);
				}
				//对于有关系的数据
				if(interaction!=null){
					doSetActionToMemcached(interactionMemCache,recommNewKey, interaction, GraphConstans.THREE_DAY);//cache "action" to memcached
					interaction.setUid(uid);
					return interaction.toJson();
				}else{//对于行为数为0的用户设置过期时间为一天
					doSetActionToMemcached(interactionMemCache,recommNewKey, action, GraphConstans.ONE_DAY);//cache "action" to memcached
					return this.toEmptyJson(uid);
				}
			}else{
				 return this.toEmptyJson(uid);
			}
		}else{
        interaction.setUid(uid);
        return interaction.toJson();
        }
    }
    
    /**
     * Returns an empty immutable map, never null, when the switch is off, the backend is disabled
     * or throws, or no data exists; only a real Interaction yields a mutable grouped map.
     */
    @Override
    public Map<Long,Set<ActionRecomm>> getActionForTimeLine(long uid){
    	/*
    	 * 时间线关系热度总开关
    	 */
    	if(!ACTION_FOR_ACCOUNT_TIMELINE_SWITCHER.isEnabled()) return Collections.<Long,Set<ActionRecomm>> emptyMap();
    	String actionNewKey = StorageAble.getCacheKey(uid, StorageAble.Type.friendlist_interaction);
		Interaction action = doGetActionFromMemcached(interactionMemCache, actionNewKey);
		if (action == null) {
			if (actionHbaseForRead.isEnabled()) {
				Interaction at = new Interaction();
				at.setUid(uid);
				try {
				    action= interactionHBaseRPC.getInteractionByCount(uid,action_tid_count );
				} catch (Exception e) {
					doSetActionToMemcached(interactionMemCache, actionNewKey, at,GraphConstans.TEN_MINUTES);// cache "action" to memcached
					return Collections.<Long,Set<ActionRecomm>> emptyMap();//不为null
				}
				if(action!=null){
					doSetActionToMemcached(interactionMemCache, actionNewKey,action, GraphConstans.THREE_DAY);
					return getPartAction(action);
				}else{//对于行为数为0的用户设置过期时间为一天
					doSetActionToMemcached(interactionMemCache,actionNewKey,at,GraphConstans.ONE_DAY);//cache "action" to memcached
					return Collections.<Long,Set<ActionRecomm>>emptyMap();//不为null
				}
			} else {
				return Collections.<Long,Set<ActionRecomm>>emptyMap();//不为null
			}
		} else {
			action.setUid(uid);
			return getPartAction(action);
		}
    }
    
    /**
     * 
     * @param actionMemCache
     * @param actionKey
     * @return 缓存中的Interaction,未命中或解析失败返回null
     */
    private Interaction doGetActionFromMemcached(CacheAble<byte[]> actionMemCache, String actionKey) {
        if(null == actionMemCache || null == actionKey)
        	return null;
        // The bytes are parsed as protobuf; bytes that parse to null count as a miss just like an
        // absent key, so the caller goes on to HBase.
        byte[] data = (byte[]) actionMemCache.get(actionKey);
        Interaction action=null;
        boolean missed = true;
        if (null != data) {
        	action = InteractionPBUtil.parseFromPB(data);
            if (action != null) {
            	ApiLogger.info("get interaction from mc");
                missed = false;
            }
        }
        if (!missed) {
            return action;
        } else {
            return null;
        }
    }
    private boolean doSetActionToMemcached(CacheAble<byte[]> actionMemCache,String actionNewKey, Interaction interaction, Date exptime){
	// Returns false without writing only when the cache or key is null, or when interaction and
	// expiry are both null.
	if (null == actionMemCache || null == actionNewKey || (null == interaction&&exptime==null))
	    return false;
		boolean succ = false;
		byte[] recommbyte = InteractionPBUtil.toPB(interaction);
		succ = actionMemCache.set(actionNewKey, recommbyte, exptime);
		return succ;
    }

    /**
     * 将关系热度<Interaction>转化为<Map<Long,Set<ActionRecomm>>>的形式
     */
    private static Map<Long,Set<ActionRecomm>> getPartAction(Interaction action){
    	// Groups entries by to_uid in first-seen order through the LinkedHashMap, copying only
    	// to_uid, link and action type into new ActionRecomm objects. For entries whose to_uid
    	// values are 5, 7, 5, key 5 gets the first and third copies and key 7 the second, subject
    	// to the set's own equality check.
    	if(action==null) return Collections.<Long,Set<ActionRecomm>>emptyMap();
    	Map<Long,Set<ActionRecomm>> actionMap=new LinkedHashMap<Long,Set<ActionRecomm>> ();
    	List<ActionRecomm> actionsOld=action.getRecommList();		
    	for(int i=0;i<actionsOld.size();i++){
    		ActionRecomm atOld=actionsOld.get(i);
    		ActionRecomm at=new ActionRecomm();
			at.setTo_uid(atOld.getTo_uid());
			at.setLink(atOld.getLink());
			at.setAction_Type(atOld.getAction_Type());
			if(actionMap.containsKey(atOld.getTo_uid())){
				actionMap.get(atOld.getTo_uid()).add(at);
			}else{
				Set<ActionRecomm> atSet=new HashSet<ActionRecomm>();
				atSet.add(at);
				actionMap.put(atOld.getTo_uid(), atSet);
			}
		}
    	return actionMap;
    }
    /**
     * Builds the fallback answer for every miss path of getActionRecomm: the uid plus an
     * interaction entry of [].
     */
    public static String toEmptyJson(long uid) {
        JsonBuilder builder = new JsonBuilder();
        builder.append("uid", uid);
        builder.append("interaction", "[]");
        return builder.flip().toString();
    }
    
 public void setInteractionMemCache(CacheAble<byte[]> interactionMemCache) {
        this.interactionMemCache = interactionMemCache;
    }

    public void setInteractionHBaseRPC(InteractionHBaseRPC interactionHBaseRPC) {
        this.interactionHBaseRPC = interactionHBaseRPC;
    }
}
