/*
 * Converts AccountTimelineStatusQualityFactor to and from its protobuf message. toPB serializes
 * the message built by toPBObject, and parseFromPB parses bytes and maps them back through
 * toObject. Failures are not thrown: an object that cannot be mapped serializes to an empty byte
 * array, and null or unparseable bytes give null after a warning.
 */
package com.weibo.graph.model.pbutil;

import cn.galvevio.api.commons.util.ApiLogger;

import com.google.protobuf.InvalidProtocolBufferException;
import com.weibo.api.common.protobuf.AccountTimelineStatusQualityFactorWrap;
import com.weibo.graph.model.AccountTimelineStatusQualityFactor;

public class AccountTimelineStatusQualityFactorPBUtil {

	/**
	 * One shared zero-length array, returned in place of null when there is nothing to serialize.
	 */
	private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	private AccountTimelineStatusQualityFactorPBUtil() {
	}

	public static byte[] toPB(AccountTimelineStatusQualityFactor object) {
		AccountTimelineStatusQualityFactorWrap.AccountTimelineStatusQualityFactor factorWarp = toPBObject(object);
		if (factorWarp == null) {
			return EMPTY_BYTE_ARRAY;
		} else {
			return factorWarp.toByteArray();
		}
	}

	public static AccountTimelineStatusQualityFactorWrap.AccountTimelineStatusQualityFactor toPBObject(AccountTimelineStatusQualityFactor object) {
		AccountTimelineStatusQualityFactorWrap.AccountTimelineStatusQualityFactor.Builder builder =
				AccountTimelineStatusQualityFactorWrap.AccountTimelineStatusQualityFactor.newBuilder();

		// A factor with either id list null is treated like a null factor, so toPB yields empty
		// bytes; parsing those bytes back gives a message with default fields rather than null.
		if (object== null || object.getVideoStatusIds() == null || object.getHeadlineStatusIds() == null) {
			return null;
		}

		builder.setUid(object.getUid());
		builder.addAllVideoStatusIds(object.getVideoStatusIds());
		builder.addAllHeadlineStatusIds(object.getHeadlineStatusIds());

		return builder.build();
	}

	public static AccountTimelineStatusQualityFactor parseFromPB(byte[] bytes) {
		if (bytes != null) {
			try {
				AccountTimelineStatusQualityFactorWrap.AccountTimelineStatusQualityFactor factorWrap =
						AccountTimelineStatusQualityFactorWrap.AccountTimelineStatusQualityFactor.parseFrom(bytes);
				return toObject(factorWrap);
			} catch (InvalidProtocolBufferException e) {
				ApiLogger.warn("unexpected protobuf msg: ", e);
			}
		}
		return null;
	}

	public static AccountTimelineStatusQualityFactor toObject(AccountTimelineStatusQualityFactorWrap.AccountTimelineStatusQualityFactor factorWarp) {
		if (factorWarp == null) {
			return null;
		}

		// The uid is copied first, then both id lists are rebuilt one id at a time in message
		// order. The count checks only skip loops that would run zero times.
		AccountTimelineStatusQualityFactor factor = new AccountTimelineStatusQualityFactor(factorWarp.getUid());

		if (factorWarp.getVideoStatusIdsCount() > 0) {
			for (int i=0; i<factorWarp.getVideoStatusIdsCount(); i++) {
				factor.addVideoStatusId(factorWarp.getVideoStatusIds(i));
			}
		}

		if (factorWarp.getHeadlineStatusIdsCount() > 0) {
			for (int i=0; i<factorWarp.getHeadlineStatusIdsCount(); i++) {
				factor.addHeadlineStatusId(factorWarp.getHeadlineStatusIds(i));
			}
		}

		return factor;
	}

}
