package cn.galvevio.api.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The newbie guide: the uids going through it get the guide account (newBieUID) among their
 * followers. Both are settings (graph.properties), given through the instance setters, which write
 * the static state every caller reads.
 */
public class UserRegulationCheck {

    public static volatile long newBieUID;

    private static volatile Set<Long> newbieGuideUids = Collections.emptySet();

    public static boolean checkUserNewbieGuide(long uid) {
        return newBieUID > 0 && newbieGuideUids.contains(uid);
    }

    public void setNewBieUID(long uid) {
        newBieUID = uid;
    }

    /**
     * A comma list of uids; blank entries are skipped.
     */
    public void setNewbieGuideUids(String uids) {
        Set<Long> parsed = new HashSet<Long>();
        for (String uid : uids.split(",")) {
            if (!uid.trim().isEmpty()) {
                parsed.add(Long.parseLong(uid.trim()));
            }
        }
        newbieGuideUids = parsed;
    }
}
