package cn.galvevio.api.data.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The uids a user's followings followed lately, by followed uid: hot ones (followed by more than
 * two of them) and cool ones.
 */
public class AttentionDynamicModel {

    public Map<Long, AttentionModel> hotAttention = new HashMap<Long, AttentionModel>();

    public Map<Long, AttentionModel> coolAttention = new HashMap<Long, AttentionModel>();
}
