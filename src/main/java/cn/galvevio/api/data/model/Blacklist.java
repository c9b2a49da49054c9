package cn.galvevio.api.data.model;

import java.io.Serializable;

/**
 * One block of a user's blacklist as the API shows it: the blocked uid, the block type and the
 * time of the block in seconds.
 */
public class Blacklist implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long fromuid;
    private final long touid;
    private final int type;
    private final int addtime;

    public Blacklist(long fromuid, long touid, int type, int addtime) {
        this.fromuid = fromuid;
        this.touid = touid;
        this.type = type;
        this.addtime = addtime;
    }

    public long getFromuid() {
        return fromuid;
    }

    public long getTouid() {
        return touid;
    }

    public int getType() {
        return type;
    }

    /**
     * @return the time of the block in seconds
     */
    public int getAddtime() {
        return addtime;
    }
}
