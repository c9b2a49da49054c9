/*
 * Carries a user's blocks as one serializable value; the list is kept as passed, not copied, so
 * later changes to it show through.
 */
package cn.galvevio.api.data.model;

import java.io.Serializable;
import java.util.List;

/**
 * A user's blacklist, newest block first.
 */
public class BlacklistWrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<Blacklist> blacklists;

    public BlacklistWrapper(List<Blacklist> blacklists) {
        this.blacklists = blacklists;
    }

    public List<Blacklist> getBlacklists() {
        return blacklists;
    }
}
