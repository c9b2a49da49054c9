/*
 * Answers, for each user id, whether a percentage-of-users gate is open, and also builds cache
 * keys and holds cache suffix and expiry constants. Twelve percentage switches share one static
 * set, and turning any of them on first turns every one off, so normally at most one is active.
 * getSwitchRange reads the highest enabled percentage, and checkUidState compares a uid's
 * remainder mod 100 against it, with a fixed set of uids always admitted. The static initializer
 * also publishes each switch by name into GraphSwitchFactory.switches.
 */
package cn.galvevio.api.util;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.data.switching.GraphSwitch;
import cn.galvevio.api.data.switching.GraphSwitchFactory;
import cn.galvevio.api.data.switching.InternalSwitch;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.ArrayUtils;

public class FriendAttentionUtil {
    
    private static final int range = 7145;
	/**
	 * These uids are admitted by checkUidState whatever the active percentage is; the set is
	 * filled in the static block.
	 */
	private static Set<Long> uids = new HashSet<Long>(); 

    /**
     * Holds every group switch and is scanned by GraphSwitchForGroup.switchOn. It must exist
     * before the static block adds to it, and its place above that block guarantees this.
     */
    private static Set<InternalSwitch> switches = new HashSet<InternalSwitch>();

    /**
     * Each switch enables the new cache for the given percentage of users;
     * switching one on turns all the others off.
     */
    private static final GraphSwitch userNewRedisCache10 = new GraphSwitchForGroup(
            "userNewRedisCache10", new AtomicBoolean(false));
    
    private static final GraphSwitch userNewRedisCache20 = new GraphSwitchForGroup(
            "userNewRedisCache20", new AtomicBoolean(false));
    
    private static final GraphSwitch userNewRedisCache25 = new GraphSwitchForGroup(
            "userNewRedisCache25", new AtomicBoolean(false));
    
    private static final GraphSwitch userNewRedisCache30 = new GraphSwitchForGroup(
            "userNewRedisCache30", new AtomicBoolean(false));
    
    private static final GraphSwitch userNewRedisCache35 = new GraphSwitchForGroup(
            "userNewRedisCache35", new AtomicBoolean(false));

    private static final GraphSwitch userNewRedisCache40 = new GraphSwitchForGroup(
            "userNewRedisCache40", new AtomicBoolean(false));
    
    private static final GraphSwitch userNewRedisCache50 = new GraphSwitchForGroup(
            "userNewRedisCache50", new AtomicBoolean(false));
    
    private static final GraphSwitch userNewRedisCache60= new GraphSwitchForGroup(
            "userNewRedisCache60", new AtomicBoolean(false));

    private static final GraphSwitch userNewRedisCache70 = new GraphSwitchForGroup(
            "userNewRedisCache70", new AtomicBoolean(false));
    
    private static final GraphSwitch userNewRedisCache80 = new GraphSwitchForGroup(
            "userNewRedisCache80", new AtomicBoolean(false));
    
    private static final GraphSwitch userNewRedisCache90 = new GraphSwitchForGroup(
            "userNewRedisCache90", new AtomicBoolean(false));
    
    private static final GraphSwitch userNewRedisCache100 = new GraphSwitchForGroup(
            "userNewRedisCache100", new AtomicBoolean(false));
    
    /**
     * Holds one flag for each final digit 0 to 9, set by setSUFFIX_NUMBER_ENABLE; within this
     * class an entry only ever changes from false to true.
     */
    private static final boolean[] SUFFIX_NUMBER_ENABLE = {false, false, false, 
            false, false, false, false, false, false, false};
    

    static {
        // Adding a switch to this set is what lets other switches reach it; a switch left out here
        // would stay on when another one is switched on.
        switches.add(userNewRedisCache10);
        switches.add(userNewRedisCache20);
        switches.add(userNewRedisCache25);
        switches.add(userNewRedisCache30);
        switches.add(userNewRedisCache35);
        switches.add(userNewRedisCache40);
        switches.add(userNewRedisCache50);
        switches.add(userNewRedisCache60);
        switches.add(userNewRedisCache70);
        switches.add(userNewRedisCache80);
        switches.add(userNewRedisCache90);
        switches.add(userNewRedisCache100);
        // Each switch is also exposed in GraphSwitchFactory.switches under the same name it was
        // constructed with.
        GraphSwitchFactory.switches.put("userNewRedisCache10", userNewRedisCache10);
        GraphSwitchFactory.switches.put("userNewRedisCache20", userNewRedisCache20);
        GraphSwitchFactory.switches.put("userNewRedisCache25", userNewRedisCache25);
        GraphSwitchFactory.switches.put("userNewRedisCache30", userNewRedisCache30);
        GraphSwitchFactory.switches.put("userNewRedisCache35", userNewRedisCache35);
        GraphSwitchFactory.switches.put("userNewRedisCache40", userNewRedisCache40);
        GraphSwitchFactory.switches.put("userNewRedisCache50", userNewRedisCache50);
        GraphSwitchFactory.switches.put("userNewRedisCache60", userNewRedisCache60);
        GraphSwitchFactory.switches.put("userNewRedisCache70", userNewRedisCache70);
        GraphSwitchFactory.switches.put("userNewRedisCache80", userNewRedisCache80);
        GraphSwitchFactory.switches.put("userNewRedisCache90", userNewRedisCache90);
        GraphSwitchFactory.switches.put("userNewRedisCache100", userNewRedisCache100);
        
        
        uids.add(1704647391L);
        uids.add(1312995017L);
        uids.add(1243233955L);
    }

    static class GraphSwitchForGroup extends GraphSwitch {

        public GraphSwitchForGroup(String name, AtomicBoolean alternation) {
            super(name, alternation);
        }

        @Override
        public void switchOn() {
        	// Turns off every switch in the set, this one included, and only then turns this one
        	// on. For example, with 30 enabled, switching on 50 leaves only 50 enabled.
        	for (InternalSwitch gs : switches) {
                gs.switchOff();
            }
        	super.switchOn();
        }

    }

    /**
     * Appends the type directly to the decimal key with no separator; for example, 123 and
     * ".fdult" give "123.fdult".
     */
    public static String getCacheKey(long rawKey, String type) {
        return rawKey + type;
    }

    /**
     * Returns null, not an empty array, when rawKeys is null or empty; otherwise it returns one
     * key per raw key, in the same order.
     */
    public static String[] getCacheMultiKey(long[] rawKeys, String type) {
        String[] rst = null;
        if (ArrayUtils.isNotEmpty(rawKeys)) {
            rst = new String[rawKeys.length];
            int i = 0;
            for (long rkey : rawKeys) {
                rst[i++] = getCacheKey(rkey, type);
            }
        }
        return rst;
    }

    /**
     * Checks from the largest percentage down and returns the first enabled one, so if two
     * switches were ever on together, the larger wins. With none enabled it returns 0, which
     * admits only the listed uids.
     */
    public static final int getSwitchRange() {
        int switchRange = 0;
        
        if (userNewRedisCache100.isEnabled()) {
            return 100;
        }
        
        if (userNewRedisCache90.isEnabled()) {
            return 90;
        }
        
        if (userNewRedisCache80.isEnabled()) {
            return 80;
        }
        
        if (userNewRedisCache70.isEnabled()) {
            return 70;
        }
        
        if (userNewRedisCache60.isEnabled()) {
            return 60;
        }
        
        if (userNewRedisCache50.isEnabled()) {
            return 50;
        }
        
        if (userNewRedisCache40.isEnabled()) {
            return 40;
        }
        
        if (userNewRedisCache35.isEnabled()) {
            return 35;
        }
        
        if (userNewRedisCache30.isEnabled()) {
            return 30;
        }
        
        if (userNewRedisCache25.isEnabled()) {
            return 25;
        }
        
        if (userNewRedisCache20.isEnabled()) {
            return 20;
        }
        
        if (userNewRedisCache10.isEnabled()) {
            return 10;
        }
        
        return switchRange;
    }
    
    /**
     * Admits a uid when its remainder mod 100 is below the active range, or when the uid is in
     * uids. For example, with range 30, uid 123 gives 23, so it is admitted; uid 145 gives 45, so
     * it is admitted only if listed. A negative uid gives a negative remainder, so it is admitted
     * even at range 0.
     */
    public static final boolean checkUidState(long uid) {
        boolean result = false;
        int range = getSwitchRange();
        long uidMod  = uid % 100;

        if (uidMod >= range) {
            if (uids == null || !uids.contains(uid)) {
                return result;
            } 
        }
        
        return true;
    }
    
    public void setSUFFIX_NUMBER_ENABLE(String s) {

        // Wrapping the input in commas makes each digit match only as a whole comma-separated
        // token. For example, "1,3" becomes ",1,3," and enables indices 1 and 3, while the tokens
        // "13" and " 3" enable nothing.
        try {
            //尾号使能
            s = "," + s + ",";
            for (int i = 0; i < 10; i ++) { 
                if (s.indexOf("," + i + ",") >= 0) {
                    SUFFIX_NUMBER_ENABLE[i] = true;
                }
            }     
        } catch (Exception e) {
            ApiLogger.error("NewGraph set SUFFIX_NUMBER(尾号)出错：" + s);
        }
        // Logs the resulting flags on every call, including after the catch branch has run.
        ApiLogger.error("NewGraph set SUFFIX_NUMBER(尾号):" + Arrays.toString(SUFFIX_NUMBER_ENABLE));
    }
    public void setUSE_ATTENTION_DB_READ( boolean b) {}
    
    public static final String FRIEND_ULTIMATE_SUFFIX = ".fdult";
    public static final String FRIEND_ATTENTION_CACHE_SUFFIX = ".faftc";
    public static final String WEEK_FRIEND_ATTENTION_CACHE_SUFFIX = ".wfa";
    public static final String ACCOUNT_TIMELINE_MARK_CACHE_SUFFIX = ".atlm";
    public static final int ACCOUNT_TIMELINE_EXPIRE_TIME_OP_CACHE = 86400000;
    public static final int WEEK_EXPIRE_TIME_OP_CACHE = 604800000;
    public static final int TEMP_EXPIRE_TIME_OF_CACHE = 300000;

    public static void main(String[] args) {
    	checkUidState(18l);
    }
    
}
