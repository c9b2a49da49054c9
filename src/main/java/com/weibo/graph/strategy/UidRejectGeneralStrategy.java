/*
 * Rejects a user when a roster set of element type E contains it. Subclasses choose how a JSON
 * primitive becomes an E, and they may override matches to map the user first.
 * onManipulationReceived handles "add", "del" and "reset" by converting the whole "roster" array
 * with convertJsonPrimitive and only then changing the set through the synchronized helpers; it
 * also answers "show" and "help".
 */
package com.weibo.graph.strategy;

import com.google.common.base.Objects;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * @param <E> generic type, can be uid or table sequence.
 *
 * <p><b>NON-THREADSAFE</b>.</p>
 */
public abstract class UidRejectGeneralStrategy<E> extends StrategyInboundManipulationAdapter<JsonElement> implements UidRejectStrategy {
    protected final Set<E> roster;

    public UidRejectGeneralStrategy(@Nonnull Collection<E> collection) {
        super(JsonElement.class);
        // Copies the collection, so later changes by the caller do not reach the roster.
        this.roster = Sets.newHashSet(checkNotNull(collection, "collection"));
    }

    protected boolean matches(@Nullable Object user) {
        // contains uses equals, so the user must be the same boxed type as E: with E = Long, an
        // Integer 5 does not match 5L.
        return roster.contains(user);
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    @Override
    public boolean reject(Object user) {
        // Delegates to matches, so a subclass that overrides matches, as the table-sequence
        // strategy does, changes what is rejected.
        return matches(user);
    }

    private synchronized void addToRoster(E element) {
        // Null elements are never stored.
        if (element != null) {
            roster.add(element);
        }
    }

    private synchronized void removeFromRoster(E element) {
        roster.remove(element);
    }

    private synchronized void replaceRoster(List<E> elements) {
        roster.clear();
        for (E element : elements) {
            if (element != null) {
                roster.add(element);
            }
        }
    }

    /**
     * Called once per array element; it may return null, and such nulls are skipped when the
     * roster is changed but still appear in the reply.
     */
    protected abstract E convertJsonPrimitive(@Nonnull JsonPrimitive jsonPrimitive);

    @Override
    public void onManipulationReceived(SocketAddress manipulator, Object manipulation,
                                       ManipulationResponse response) throws Exception {
        if (acceptManipulation(manipulation)) {
            final JsonObject command = ((JsonElement) manipulation).getAsJsonObject();
            final String action = command.get("act").getAsString();
            // An unrecognised act matches no branch and leaves the response unset.
            if (action.equals("add")) {
                final JsonArray ids = command.get("roster").getAsJsonArray();
                List<E> ss = new ArrayList<E>(ids.size());
                // Conversion finishes before any change, so a conversion that throws aborts the
                // command with the roster untouched.
                for (JsonElement e : ids) {
                    final JsonPrimitive p = e.getAsJsonPrimitive();
                    ss.add(convertJsonPrimitive(p));
                }

                // Each element takes the lock separately, so a concurrent reader can see part of a
                // batch.
                for (E e : ss) {
                    if (e != null) {
                        addToRoster(e);
                    }
                }

                response.setResponse("added all the new elements=" + ss);
            } else if (action.equals("del")) {
                final JsonArray ids = command.get("roster").getAsJsonArray();
                List<E> ss = new ArrayList<E>(ids.size());
                for (JsonElement e : ids) {
                    final JsonPrimitive p = e.getAsJsonPrimitive();
                    ss.add(convertJsonPrimitive(p));
                }

                for (E e : ss) {
                    if (e != null) {
                        removeFromRoster(e);
                    }
                }

                response.setResponse("deleted all the old elements=" + ss);
            } else if (action.equals("reset")) {
                final JsonArray ids = command.get("roster").getAsJsonArray();
                List<E> ss = new ArrayList<E>(ids.size());
                for (JsonElement e : ids) {
                    final JsonPrimitive p = e.getAsJsonPrimitive();
                    ss.add(convertJsonPrimitive(p));
                }

                // Clearing and refilling happen in one synchronized call.
                replaceRoster(ss);

                response.setResponse("reset the roster to " + ss);
            } else if (action.equals("show")) {
                response.setResponse(toString());
            } else if (action.equals("help")) {
                response.setResponse(helpInfo());
            }
        }
    }

    @Override
    public String helpInfo() {
        StringBuilder stringBuilder = new StringBuilder(64);
        stringBuilder.append("class=").append(this.getClass().getName()).append(',').append(' ');
        stringBuilder.append("manipulation=").append("{\"act\":\"add/del/reset/show/help\", \"roster\":[id1, id2, ...]}");
        return stringBuilder.toString();
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("roster", roster)
                .toString();
    }
}
