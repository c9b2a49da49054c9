package cn.galvevio.api.data.model;

import java.io.Serializable;

/**
 * A group as the group source answers it: its id and name.
 */
public class GroupModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private String name;

    public GroupModel(long id) {
        this.id = id;
    }

    public GroupModel(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
