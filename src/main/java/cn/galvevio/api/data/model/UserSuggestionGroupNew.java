package cn.galvevio.api.data.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The names of the groups suggested to a user.
 */
public class UserSuggestionGroupNew {

    private final List<String> groups = new ArrayList<String>();

    public List<String> getGroups() {
        return groups;
    }
}
