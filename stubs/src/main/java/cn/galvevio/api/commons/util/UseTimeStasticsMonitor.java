// Stand-in for the maker's cn.galvevio.api.commons.util.UseTimeStasticsMonitor: times the steps
// of a call and logs the slow ones through ApiLogger.
package cn.galvevio.api.commons.util;

import java.util.LinkedList;

public class UseTimeStasticsMonitor {

    private final String name;

    public UseTimeStasticsMonitor(String name) {
        this.name = name;
    }

    /**
     * Starts timing a call; the list holds the start time and then one time per mark.
     */
    public LinkedList<Long> start(Object key, boolean debug) {
        LinkedList<Long> stamps = new LinkedList<Long>();
        stamps.add(System.currentTimeMillis());
        return stamps;
    }

    public void mark(LinkedList<Long> stamps, boolean debug) {
        if (stamps != null) {
            stamps.add(System.currentTimeMillis());
        }
    }

    /**
     * Ends the call: when it took more than slowMillis (or debug is set) the step times are logged.
     */
    public void end(LinkedList<Long> stamps, String info, boolean debug, boolean force, long slowMillis) {
        if (stamps == null || stamps.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        long total = now - stamps.getFirst();
        if (total > slowMillis || debug || force) {
            StringBuilder sb = new StringBuilder(64).append(name).append(' ').append(info)
                    .append(" total=").append(total).append("ms steps=");
            long last = stamps.getFirst();
            for (int i = 1; i < stamps.size(); i++) {
                sb.append(stamps.get(i) - last).append(',');
                last = stamps.get(i);
            }
            sb.append(now - last);
            ApiLogger.warn(sb);
        }
    }
}
