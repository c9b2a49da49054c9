/*
 * Maps UserIntimacy and its FriendIntimacy entries to and from the Intimacy protobuf message,
 * where user ids are carried as strings. toPB builds through toPbObject, which converts each entry
 * with toPbUscore. parseFromPB parses bytes and rebuilds through toObject, returning null for null
 * or unparseable bytes.
 */
package com.weibo.graph.model.pbutil;

import cn.galvevio.api.commons.util.ApiLogger;

import com.google.protobuf.InvalidProtocolBufferException;
import com.weibo.api.common.protobuf.IntimacyWrap;
import com.weibo.graph.model.UserIntimacy;
import com.weibo.graph.model.UserIntimacy.FriendIntimacy;

import java.util.ArrayList;
import java.util.List;

public class IntimacyPBUtil {
	public static byte[] toPB(UserIntimacy userIntimacy) {
		// A null userIntimacy still serializes, to a message with no fields set.
		return toPbObject(userIntimacy).toByteArray();
	}

	public static IntimacyWrap.Intimacy toPbObject(UserIntimacy userIntimacy) {
		IntimacyWrap.Intimacy.Builder builder = IntimacyWrap.Intimacy.newBuilder();
		List<IntimacyWrap.Intimacy.UScore> intimacyList = new ArrayList<IntimacyWrap.Intimacy.UScore>();
		if (userIntimacy != null) {
			List<FriendIntimacy> friendIntimacies = userIntimacy.getFriendIntimacies();
			if (friendIntimacies != null && friendIntimacies.size() > 0) {
				for (int i = 0; i < friendIntimacies.size(); i++) {
					intimacyList.add(toPbUscore(friendIntimacies.get(i)));
				}
			}
			// The uid is written as its decimal string; for example uid 42 becomes "42".
			builder.setFromId(String.valueOf(userIntimacy.getUid()));
			builder.addAllUser(intimacyList);
		}
		return builder.build();
	}

	/**
	 * A null message gives an empty FriendIntimacy, not null, unlike toObject.
	 */
	public static FriendIntimacy toFriendIntimacy(IntimacyWrap.Intimacy.UScore pb) {
		FriendIntimacy friendIntimacy = new FriendIntimacy();
		if (pb != null) {
			friendIntimacy.setUid(pb.getToUid());
			friendIntimacy.setWeight(pb.getWeight());
		}
		return friendIntimacy;
	}

	public static IntimacyWrap.Intimacy.UScore toPbUscore(FriendIntimacy fi) {
		IntimacyWrap.Intimacy.UScore.Builder builder = IntimacyWrap.Intimacy.UScore.newBuilder();
		// fi must not be null. A uid of zero or below leaves toUid unset, and a null weight leaves
		// weight unset, so those fields read back as protobuf defaults.
		if (fi.getUid() > 0L) {
			builder = builder.setToUid(String.valueOf(fi.getUid()));
		}
		if (fi.getWeight() != null) {
			builder = builder.setWeight(fi.getWeight());
		}
		return builder.build();
	}

	public static UserIntimacy parseFromPB(byte[] bytes) {
		if (bytes != null) {
			try {
				IntimacyWrap.Intimacy intimacy = IntimacyWrap.Intimacy.parseFrom(bytes);
				return toObject(intimacy);
			} catch (InvalidProtocolBufferException e) {
				ApiLogger.warn("unexpected protobuf msg: ", e);
			}
		}
		return null;
	}

	/**
	 * Entries are rebuilt in message order; a null message returns null.
	 */
	public static UserIntimacy toObject(IntimacyWrap.Intimacy pb) {
		UserIntimacy userIntimacy = new UserIntimacy();
		if (pb != null) {
			List<FriendIntimacy> fsList = new ArrayList<UserIntimacy.FriendIntimacy>(pb.getUserCount());
			for (int i = 0; i < pb.getUserCount(); i++) {
				FriendIntimacy us = new UserIntimacy.FriendIntimacy();
				IntimacyWrap.Intimacy.UScore fs = pb.getUser(i);
				us.setUid(fs.getToUid());
				us.setWeight(fs.getWeight());
				fsList.add(us);
			}
			userIntimacy.setUid(pb.getFromId());
			userIntimacy.setFriendIntimacies(fsList);
			return userIntimacy;
		} else {
			return null;
		}
	}
}
