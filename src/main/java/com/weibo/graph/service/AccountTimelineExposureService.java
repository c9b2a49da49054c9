package com.weibo.graph.service;

import com.weibo.graph.model.ExposureUsers;

import java.util.Date;

/**
 * The users already shown in a user's account timeline.
 */
public interface AccountTimelineExposureService {

    ExposureUsers getExposureUsers(long uid);

    boolean setExposureUsers(long uid, ExposureUsers exposureUsers);

    boolean setExposureUsers(long uid, ExposureUsers exposureUsers, Date expireTime);

    boolean delAllExposureUsers(long uid);
}
