package cn.galvevio.api.data.model;

import java.io.Serializable;

/**
 * One card of an account-timeline result (AccountTimelineResultModel.cardList); it travels with the
 * serialized result.
 */
public class AccountTimelineCardModel implements Serializable {

    private static final long serialVersionUID = 1L;
}
