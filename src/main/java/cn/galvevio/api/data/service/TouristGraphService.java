package cn.galvevio.api.data.service;

import java.util.List;

/**
 * The follow graph of tourists (visitors with a 13 digit id and no account).
 */
public interface TouristGraphService {

    /**
     * @return the uids the tourist follows, newest first; empty when none
     */
    List<Long> getTouristAttentions(long tourist);
}
