/*
 * Turns a set of Long ids into comma-separated decimal text as UTF-8 bytes and parses it back;
 * here from() produces bytes and to() reads them.
 */
package com.weibo.graph.service.unit;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.weibo.graph.util.CharsetUtil;

import java.util.HashSet;
import java.util.Set;

public class GroupSourceGroupsConverter
    implements ObjectToObjectConvertable<Set<Long>, byte[]> {

    @Override
    public byte[] from(Set<Long> value) throws ClassCastException {
        return Joiner.on(',')
            .join(checkNotNull(value, "Set<Long> value"))
            .getBytes(CharsetUtil.UTF_8);
    }

    @Override
    public Set<Long> to(byte[] value) throws ClassCastException {
        Set<Long> result = new HashSet<Long>();
        // Empty pieces are skipped, so empty bytes give an empty set; a non-numeric piece throws
        // NumberFormatException.
        for (String i : Splitter.on(",").omitEmptyStrings()
            .split(new String(checkNotNull(value, "bytes value"), CharsetUtil.UTF_8))) {
            result.add(Long.valueOf(i));
        }
        return result;
    }
}
