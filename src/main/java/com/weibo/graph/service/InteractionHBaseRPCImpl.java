/*
 * Reads a user's interaction records from a key list keyed by the user id's bytes and turns each
 * stored value into an ActionRecomm inside one Interaction. The key list service is injected
 * through the setter and must be set before getInteractionByCount runs.
 */
package com.weibo.graph.service;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.Util;
import cn.galvevio.api.data.keylist.KeyListServiceImpl;
import cn.galvevio.api.data.model.ActionRecomm;
import cn.galvevio.api.data.model.Interaction;
import cn.galvevio.api.data.model.InteractionPBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InteractionHBaseRPCImpl implements InteractionHBaseRPC {

    private KeyListServiceImpl involveKeyListServiceforaction;
    
    public Interaction getInteraction(long uid) {
        return null;
    }

    @Override
    public Interaction getInteractionByCount(long uid, int count) {
        Interaction action = new Interaction();
        List<Map.Entry<byte[], byte[]>> list = null;
        // Reads entries from position 0 up to count; only the values are used, the keys are
        // ignored.
        list = involveKeyListServiceforaction.range(Util.toBytes(uid), 0, count);
        // No entries gives null rather than an empty Interaction, so callers must check for null.
        if (list == null || list.size() == 0)
            return null;
        ApiLogger.info("get interaction from HBase");
        List<ActionRecomm> ats = new ArrayList<ActionRecomm>(list.size());
        for (Map.Entry<byte[], byte[]> element : list) {
            // Each value is parsed in list order, so the recommendation list keeps the order of
            // the range.
            ActionRecomm at = InteractionPBUtil.parseAcionFromPB(element.getValue());
            ats.add(at);
        }
        action.setUid(uid);
        action.setRecommList(ats);
        return action;
    }

    public void setInvolveKeyListServiceforaction(
            KeyListServiceImpl involveKeyListServiceforaction) {
        this.involveKeyListServiceforaction = involveKeyListServiceforaction;
    }

}
