/*
 * Serializable holder for one page of account timeline cards, together with the user ids that
 * still need info and remark lookups, paging bounds, a cursor and a growth figure; fields are
 * public and also reachable through plain getters and setters.
 */
package com.weibo.graph.model;

import cn.galvevio.api.data.model.AccountTimelineCardModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AccountTimelineResultModel implements Serializable {

    private static final long serialVersionUID = -1913316471594967218L;

    /**
     * Collections start empty rather than null, so callers can add to them directly; the setters
     * store the given collection itself, not a copy.
     */
    public List<AccountTimelineCardModel> cardList = new ArrayList<>();
    public Set<Long> userForInfo = new HashSet<>();
    public Set<Long> userForRemark = new HashSet<>();
    /**
     * Numeric fields start at -1 until set, and nextCursor starts null.
     */
    public long maxId = -1;
    public long minId = -1;
    public String nextCursor;
    public int growth = -1;

    /**
     * Returns the live list, so changes made by the caller show up in this model.
     */
    public List<AccountTimelineCardModel> getCardList() {
        return cardList;
    }

    public void setCardList(List<AccountTimelineCardModel> cardList) {
        this.cardList = cardList;
    }

    public Set<Long> getUserForInfo() {
        return userForInfo;
    }

    public void setUserForInfo(Set<Long> userForInfo) {
        this.userForInfo = userForInfo;
    }

    public Set<Long> getUserForRemark() {
        return userForRemark;
    }

    public void setUserForRemark(Set<Long> userForRemark) {
        this.userForRemark = userForRemark;
    }

    public long getMaxId() {
        return maxId;
    }

    public void setMaxId(long maxId) {
        this.maxId = maxId;
    }

    public long getMinId() {
        return minId;
    }

    public void setMinId(long minId) {
        this.minId = minId;
    }

    public String getNextCursor() {
        return nextCursor;
    }

    public void setNextCursor(String nextCursor) {
        this.nextCursor = nextCursor;
    }

    public int getGrowth() {
        return growth;
    }

    public void setGrowth(int growth) {
        this.growth = growth;
    }
}
