package cn.galvevio.api.util;

import cn.galvevio.api.commons.util.Util;
import cn.galvevio.api.user.PageAttentions;
import cn.galvevio.api.user.UserAttentions;

import com.weibo.platform.commons.switcher.Switcher;
import com.weibo.platform.commons.switcher.SwitcherManager;
import com.weibo.platform.commons.switcher.SwitcherManagerFactoryLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helpers of the follow graph: degradation switches, and turning DAO maps into lists, newest
 * first.
 */
public class GraphUtil {

    /**
     * When open, following counts and checks answer 0 or empty without touching any store.
     */
    public static final Switcher checkFriendsDegradation;

    /**
     * When open, follower checks answer empty without touching any store.
     */
    public static final Switcher checkFollowersDegradation;

    static {
        SwitcherManager manager = SwitcherManagerFactoryLoader.getSwitcherManagerFactory().getSwitcherManager();
        checkFriendsDegradation = manager.registerSwitcher("graph.checkFriendsDegradation.switcher", false);
        checkFollowersDegradation = manager.registerSwitcher("graph.checkFollowersDegradation.switcher", false);
    }

    /**
     * The uid's list from a map of uid to add time, newest first (the smaller uid first at equal
     * times); lastAddtime is the newest add time. A null map, a failed read, gives the shared
     * {@link UserAttentions#INVALID_REINFORCED_USERATTENTIONS}.
     */
    public static UserAttentions wrapAnUserAttentionsWithMap(long uid, Map<Long, Long> attentions) {
        if (attentions == null) {
            return UserAttentions.INVALID_REINFORCED_USERATTENTIONS;
        }
        List<Map.Entry<Long, Long>> entries = new ArrayList<Map.Entry<Long, Long>>(attentions.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<Long, Long>>() {
            @Override
            public int compare(Map.Entry<Long, Long> one, Map.Entry<Long, Long> other) {
                int byTime = Long.compare(other.getValue(), one.getValue());
                return byTime != 0 ? byTime : Long.compare(one.getKey(), other.getKey());
            }
        });
        long[] uids = new long[entries.size()];
        long[] addTimes = new long[entries.size()];
        for (int i = 0; i < uids.length; i++) {
            uids[i] = entries.get(i).getKey();
            addTimes[i] = entries.get(i).getValue();
        }
        return new UserAttentions(uid, uids, addTimes, uids.length, addTimes.length > 0 ? addTimes[0] : 0L);
    }

    /**
     * The uid's page list from a map of page id to [type, add time], newest first; null for a
     * null map.
     */
    public static PageAttentions wrapAnPageAttentionsWithMap(long uid, Map<Long, List<Long>> attentions) {
        if (attentions == null) {
            return null;
        }
        List<Map.Entry<Long, List<Long>>> entries = new ArrayList<Map.Entry<Long, List<Long>>>(attentions.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<Long, List<Long>>>() {
            @Override
            public int compare(Map.Entry<Long, List<Long>> one, Map.Entry<Long, List<Long>> other) {
                int byTime = Long.compare(other.getValue().get(1), one.getValue().get(1));
                return byTime != 0 ? byTime : Long.compare(one.getKey(), other.getKey());
            }
        });
        long[] ids = new long[entries.size()];
        long[] addTimes = new long[entries.size()];
        int[] types = new int[entries.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = entries.get(i).getKey();
            types[i] = entries.get(i).getValue().get(0).intValue();
            addTimes[i] = entries.get(i).getValue().get(1);
        }
        PageAttentions pageAttentions = new PageAttentions();
        pageAttentions.setUid(uid);
        pageAttentions.setAttentions(ids);
        pageAttentions.setAddTimes(addTimes);
        pageAttentions.setTypes(types);
        pageAttentions.setCount(ids.length);
        pageAttentions.setLastAddtime(addTimes.length > 0 ? addTimes[0] : 0L);
        return pageAttentions;
    }

    /**
     * The positive ids, each once, in their first order.
     */
    public static Set<Long> getRealIds(long[] ids) {
        Set<Long> result = new LinkedHashSet<Long>();
        if (ids != null) {
            for (long id : ids) {
                if (id > 0) {
                    result.add(id);
                }
            }
        }
        return result;
    }

    /**
     * A user id, as opposed to the id of a page or other node.
     */
    public static boolean isUid(long id) {
        return id > 0 && !Util.isNodeId(id);
    }
}
