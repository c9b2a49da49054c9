package cn.galvevio.api.data.service;

import java.util.List;
import java.util.Map;

/**
 * Remarks a user gives to the users he follows.
 */
public interface RemarkService {

    /**
     * @return the remarks of the given attentions; ids without a remark are left out
     */
    Map<Long, String> getSpecifiedAttentionRemarks(Long user, List<Long> attentions);

    /**
     * @return the remark, or null when there is none
     */
    String getAttentionRemark(Long user, Long attention);

    boolean updateAttentionRemark(Long user, Long attention, String newRemark, Long timestamp);

    boolean deleteAttentionRemark(Long user, Long attention, Long timestamp);
}
