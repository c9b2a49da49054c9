package cn.galvevio.api.data.model;

import java.io.Serializable;

/**
 * One block of a user's blacklist as the API shows it: the blocked uid and the time of the block
 * in seconds. The source uid and the block type it is built with are not kept: nothing reads them.
 */
public class Blacklist implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long touid;
    private final int addtime;

    public Blacklist(long fromuid, long touid, int type, int addtime) {
        this.touid = touid;
        this.addtime = addtime;
    }

    public long getTouid() {
        return touid;
    }

    /**
     * @return the time of the block in seconds
     */
    public int getAddtime() {
        return addtime;
    }
}
