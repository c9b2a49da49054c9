/*
 * Permits a Long uid only when it is in a roster set copied from the constructor argument, and
 * edits that set through JSON "add", "del" and "reset" commands carrying a "roster" array. Every
 * read and write of the set synchronizes on the set object itself, so permit, the command handlers
 * and toString share one lock.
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

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Following {@link com.weibo.graph.strategy.UidPermitByLastDigitStrategy}, one can go ahead to create the strategy differently.
 */
@Strategy.Sharable
public class UidPermitByRosterStrategy extends StrategyInboundManipulationAdapter<JsonElement> implements UidPermitStrategy {
    private final Set<Long> roster;

    public UidPermitByRosterStrategy(Collection<Long> roster) {
        roster = checkNotNull(roster, "roster must not be null");
        // Copies the elements, so later changes to the caller's collection do not reach the
        // roster.
        this.roster = Sets.newHashSet(roster.iterator());
    }

    public void addUserToRoster(Long user) {
        // A null user throws NullPointerException before the lock is taken.
        final Long thisUser = checkNotNull(user, "user must not be null");
        synchronized (roster) {
            roster.add(thisUser);
        }
    }

    @Override
    public boolean permit(Object user) {
        // Checked first because a set of Longs never contains another boxed type: an Integer 5 is
        // refused even when 5L is listed.
        if (!(user instanceof Long)) {
            return false;
        }
        synchronized (roster) {
            return roster.contains(user);
        }
    }

    @Override
    public void onManipulationReceived(SocketAddress manipulator, Object manipulation,
                                       ManipulationResponse response) throws Exception {
        if (acceptManipulation(manipulation)) {
            final JsonObject command = ((JsonElement) manipulation).getAsJsonObject();
            final String action = command.get("act").getAsString();
            // An unrecognised act matches no branch and leaves the response unset.
            if (action.equals("add")) {
                final JsonArray ids = command.get("roster").getAsJsonArray();
                // All ids are converted before the lock is taken, so an element getAsLong cannot
                // parse, such as "abc", throws NumberFormatException and aborts the command with
                // the roster unchanged.
                List<Long> ss = new ArrayList<Long>(ids.size());
                for (JsonElement e : ids) {
                    JsonPrimitive p = e.getAsJsonPrimitive();
                    ss.add(p.getAsLong());
                }

                synchronized (roster) {
                    roster.addAll(ss);
                }

                // The reply echoes the requested ids, not the resulting roster.
                response.setResponse("added all the new ids=" + ss);
            } else if (action.equals("del")) {
                final JsonArray ids = command.get("roster").getAsJsonArray();
                List<Long> ss = new ArrayList<Long>(ids.size());
                for (JsonElement e : ids) {
                    JsonPrimitive p = e.getAsJsonPrimitive();
                    ss.add(p.getAsLong());
                }

                synchronized (roster) {
                    roster.removeAll(ss);
                }

                response.setResponse("deleted all the old ids=" + ss);
            } else if (action.equals("reset")) {
                final JsonArray ids = command.get("roster").getAsJsonArray();
                List<Long> ss = new ArrayList<Long>(ids.size());
                for (JsonElement e : ids) {
                    JsonPrimitive p = e.getAsJsonPrimitive();
                    ss.add(p.getAsLong());
                }

                synchronized (roster) {
                    // Clear and refill under one lock, so permit never observes the empty roster
                    // in between.
                    roster.clear();
                    roster.addAll(ss);
                }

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
        // Locks the roster so the set is not changed while it is being printed.
        synchronized (roster) {
            return Objects.toStringHelper(this).add("roster", roster)
                    .toString();
        }
    }
}
