package cn.galvevio.api.data.service.impl;

import static org.junit.Assert.assertEquals;

import cn.galvevio.api.data.model.Pair;
import cn.galvevio.api.data.service.FriendService;
import cn.galvevio.api.data.service.RemarkSuggestionsService;

import com.google.common.collect.ImmutableMap;
import com.weibo.graph.GraphContextSupport;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * Remark suggestions from the remarks that mutual friends (made through FriendServiceImpl)
 * give a friend; cached in memcached.
 */
public class RemarkSuggestionsServiceImplTest extends GraphContextSupport {

    private final FriendServiceImpl friends = bean("friendService", FriendServiceImpl.class);
    private final long now = System.currentTimeMillis() / 1000;

    private static long uid() {
        return ThreadLocalRandom.current().nextLong(1000000000L, 900000000000L);
    }

    private void mutual(long user, long... others) {
        friends.createAttentions(user, others, 1, "10.0.0.1", now);
        for (long other : others) {
            friends.createAttention(other, user, 1, "10.0.0.1", now);
        }
    }

    /**
     * user and friend share the mutual friends a, b, c; two of them remark friend "Freddy", one
     * "Fred"; stranger is a mutual friend of user only. Returns {user, friend, stranger}.
     */
    private long[] circle() {
        long user = uid(), friend = uid(), stranger = uid(), a = uid(), b = uid(), c = uid();
        mutual(user, friend, a, b, c, stranger);
        mutual(friend, a, b, c);
        friends.addRemark(a, friend, "Freddy", now);
        friends.addRemark(b, friend, " Freddy", now);
        friends.addRemark(c, friend, "Fred", now);
        return new long[] { user, friend, stranger };
    }

    /**
     * The lookups wait 20 ms each: the first ones, on cold caches, may miss some.
     */
    private static String suggestions(RemarkSuggestionsService service, long user, long... fuids) {
        String text = null;
        for (int i = 0; i < 5; i++) {
            text = "";
            List<Pair<Long, String>> result = service.getUserRemarkSuggestionsMcq(user, fuids, 2);
            for (Pair<Long, String> pair : result) {
                text += pair + ";";
            }
            if (result.size() == 1 && "Freddy".equals(result.get(0).getSecond())) {
                break;
            }
        }
        return text;
    }

    @Test
    public void suggestsTheRemarkOfMutualFriends() {
        RemarkSuggestionsService service = bean("remarkSuggestionsService", RemarkSuggestionsService.class);
        long[] circle = circle();
        long user = circle[0], friend = circle[1], stranger = circle[2];

        // stranger shares no mutual friend with user
        assertEquals(friend + "=Freddy;", suggestions(service, user, stranger, friend));
        // "Freddy" is given twice only
        assertEquals(null, service.resolveMostAccurateAliasForUserByIterationgBiFriends(friend, 3));

        service.setUserRemarkSuggestionToMc(String.valueOf(friend), "Freddy");
        assertEquals(ImmutableMap.of(friend + ".rms", "Freddy"),
                service.getUserRemarkSuggestionFromMC(user, new long[] { friend, stranger }));
    }

    @Test
    public void aFailedLookupKeepsTheOthersInPlace() {
        final long[] circle = circle();
        // the lookup of stranger fails; friend's result must stay paired with friend
        final FriendService real = friends;
        FriendService failing = (FriendService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { FriendService.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("getBothFriends") && circle[2] == (Long) args[0]) {
                            throw new IllegalStateException("lookup failed");
                        }
                        try {
                            return method.invoke(real, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
        RemarkSuggestionsServiceImpl service = new RemarkSuggestionsServiceImpl();
        service.setFriendService(failing);

        assertEquals(circle[1] + "=Freddy;", suggestions(service, circle[0], circle[2], circle[1]));
    }
}
