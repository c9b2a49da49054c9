/*
 * Converts between the graph's Blocks model and a BlacklistWrapper paired with its source user,
 * removing repeated targets on both paths. from() removes duplicates from the Blocks it is given,
 * editing it in place before copying. to() removes them from the Blocks it builds.
 */
package com.weibo.graph.service.unit;

import static cn.galvevio.api.commons.util.SecondTimer.currentTimeSeconds;
import static com.google.common.base.Preconditions.checkNotNull;

import cn.galvevio.api.data.model.Blacklist;
import cn.galvevio.api.data.model.BlacklistWrapper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.weibo.graph.model.Block;
import com.weibo.graph.model.Blocks;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.stream.events.local.MillisecondsTime;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import reactor.tuple.Tuple;
import reactor.tuple.Tuple2;

public class BlacklistWrapperConverter implements
    ObjectToObjectConvertable<Blocks, Tuple2<IdUser, BlacklistWrapper>> {

    @Override
    public Tuple2<IdUser, BlacklistWrapper> from(Blocks value) throws ClassCastException {
        removePossibleDuplicateBlocks(checkNotNull(value));
        List<Blacklist> blacklists = Lists.newArrayListWithCapacity(value.size());
        for (Block b : value) {
            // Only the target id and time are filled; the other two fields are zero. A block with
            // no time takes the current time in seconds.
            blacklists.add(new Blacklist(0, b.target()
                .userId(), 0, b.time() != null ? b.time()
                .seconds()
                .intValue() : currentTimeSeconds()));
        }
        return Tuple.of(value.source(), new BlacklistWrapper(blacklists));
    }

    @Override
    public Blocks to(Tuple2<IdUser, BlacklistWrapper> value) throws ClassCastException {
        int n
            = checkNotNull(checkNotNull(value).getT2()
            .getBlacklists()).size();
        // An empty blacklist maps to the dedicated empty Blocks for the source instead of a sized
        // one.
        if (n == 0) {
            return Blocks.emptyBlocksForSource(value.getT1());
        } else {
            IdUser source = value.getT1();
            Blocks blocks = Blocks.forSource(source, n);
            for (Blacklist blacklist : value.getT2()
                .getBlacklists()) {
                blocks.add(Block.blockFor(source, new IdUser(blacklist.getTouid()),
                                          MillisecondsTime.convertAndTimeSeconds(blacklist.getAddtime())));
            }
            removePossibleDuplicateBlocks(blocks);
            return blocks;
        }
    }

    /**
     * Keeps the first block for each target and removes later ones through the iterator; targets
     * 5, 7, 5 become 5, 7. The Blocks iterator must support remove.
     */
    private void removePossibleDuplicateBlocks(Blocks blocks) {
        Set<IdUser> targets = Sets.newHashSetWithExpectedSize(blocks.size());
        for (Iterator<Block> iterator = blocks.iterator(); iterator.hasNext();) {
            Block target = iterator.next();
            if (targets.contains(target.target())) {
                iterator.remove();
            } else {
                targets.add(target.target());
            }
        }
    }
}
