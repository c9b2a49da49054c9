/*
 * Keeps named strategies in a concurrent map and tells registered listeners whenever a
 * StrategyManipulator is added or removed. add stores a plain strategy with putIfAbsent, then
 * notifies listeners, and takes the entry back out if one of them throws. A StrategySet is
 * flattened recursively into dotted names built by name(). A listener added later is first
 * replayed every manipulator already present. Reads return a copied name list, sorted unmodifiable
 * manipulator maps, or an unmodifiable view of the live map.
 */
package com.weibo.graph.strategy;

import cn.galvevio.api.data.logging.InternalLogger;
import cn.galvevio.api.data.logging.InternalLoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GraphStrategyRegistry implements StrategyRegistry {
    private static final InternalLogger LOGGER = InternalLoggerFactory.getInstance(GraphStrategyRegistry.class);
    /**
     * Constructs a map to be used as the container for the strategies. This map must support
     * concurrent access.
     *
     * @return a map for the strategies
     */
    protected ConcurrentHashMap<String, Strategy> buildMap() {
        return new ConcurrentHashMap<String, Strategy>();
    }

    /**
     * Set by calling the overridable buildMap() from the field initializer, which runs before any
     * subclass constructor body, so an override must not rely on subclass fields.
     */
    private final ConcurrentHashMap<String, Strategy> strategies = buildMap();
    /**
     * Copy-on-write list: each notification loop iterates a snapshot, so adding a listener while
     * another thread notifies neither blocks nor throws ConcurrentModificationException.
     */
    private final List<StrategyRegistryListener> listeners = new CopyOnWriteArrayList<StrategyRegistryListener>();

    /**
     * Concatenates elements to form a dotted name, eliding any null values or empty strings.
     *
     * @param name  the first element of the name
     * @param names the remaining elements of the name
     * @return {@code name} and {@code names} concatenated by periods
     */
    public static String name(String name, String... names) {
        final StringBuilder string = new StringBuilder(32);
        string.append(checkNotNull(name, "name must not be null"));
        // Null or empty elements are skipped without adding a dot, so name("a", null, "", "b")
        // gives "a.b"; a null first element throws instead.
        for (String n : names) {
            if (n != null && !n.isEmpty()) {
                string.append('.').append(n);
            }
        }
        return string.toString();
    }

    /**
     * Concatenates a class name and elements to form a dotted name, eliding any null values or
     * empty strings.
     *
     * @param klass the first element of the name
     * @param names the remaining elements of the name
     * @return {@code klass} and {@code names} concatenated by periods
     */
    public static String name(Class<?> klass, String... names) {
        checkNotNull(klass, "clazz must not be null");
        final Package pack = klass.getPackage();
        final String prefix;
        if (pack != null) {
            // Cuts the package name and its trailing dot: com.x.Foo gives Foo, and a nested class
            // com.x.Foo$Bar keeps Foo$Bar.
            prefix = klass.getName().substring((pack.getName().length() + 1));
        } else {
            prefix = klass.getName();
        }
        return name(prefix, names);
    }

    @Override
    public List<String> names() {
        final List<String> names = new ArrayList<String>();
        // Copies the keys, so the list does not change with later registrations; its order is the
        // map's iteration order, which is unspecified.
        for (String s : strategies.keySet()) {
            names.add(s);
        }
        return names;
    }

    @Override
    public Strategy get(String name) {
        return strategies.get(checkNotNull(name, "name must not be null"));
    }

    @Override
    public SortedMap<String, StrategyManipulator> getManipulators() {
        return getManipulators(StrategyFilter.ALL);
    }

    @Override
    public SortedMap<String, StrategyManipulator> getManipulators(StrategyFilter filter) {
        checkNotNull(filter, "filter must not be null");
        final TreeMap<String, StrategyManipulator> ss = new TreeMap<String, StrategyManipulator>();
        for (Map.Entry<String, Strategy> entry : strategies.entrySet()) {
            // The short-circuit means only StrategyManipulator instances reach the filter; the
            // TreeMap orders the result by name.
            if (StrategyManipulator.class.isInstance(entry.getValue()) && filter.matches(entry.getKey(), entry.getValue())) {
                ss.put(entry.getKey(), (StrategyManipulator) entry.getValue());
            }
        }
        return Collections.unmodifiableSortedMap(ss);
    }

    @Override
    public StrategyRegistry add(String name, Strategy strategy) {
        // a StrategySet is added member by member
        checkNotNull(name, "name must not be null");
        checkNotNull(strategy, "strategy must not be null");

        // A StrategySet is never stored under its own name; only its leaf members are registered.
        if (strategy instanceof StrategySet) {
            addStrategySet(name, (StrategySet) strategy);
        } else {
            // putIfAbsent checks and inserts in one atomic step, so of two racing adds of one name
            // exactly one wins. The other gets IllegalArgumentException, and the existing entry is
            // untouched.
            final Strategy result = strategies.putIfAbsent(name, strategy);
            if (result != null) {
                throw new IllegalArgumentException("A strategy named " + name + " already exists");
            }
            // Listeners are told only after the strategy is in the map. A listener that rejects it
            // (throws) takes it out again, so the name stays free for a retry.
            try {
                onStrategyAdded(name, strategy);
            } catch (RuntimeException e) {
                strategies.remove(name, strategy);
                throw e;
            }
        }
        return this;
    }

    private void addStrategySet(String prefix, StrategySet set) {
        // Each key extends the prefix with a dot, and nested sets recurse, so prefix "a" with
        // member "b" holding a set with member "c" registers "a.b.c". Leaves go through add, so a
        // duplicate or a rejecting listener throws midway and leaves earlier members registered.
        for (Map.Entry<String, Strategy> entry : set.strategies().entrySet()) {
            if (entry.getValue() instanceof StrategySet) {
                final String name = name(prefix, entry.getKey());
                addStrategySet(name, (StrategySet) entry.getValue());
            } else {
                add(name(prefix, entry.getKey()), entry.getValue());
            }
        }
    }

    @Override
    public Strategy remove(String name) {
        // Listeners hear of the removal only when an entry existed; an unknown name returns null
        // without any notification.
        final Strategy strategy = strategies.remove(checkNotNull(name, "name must not be null"));
        if (strategy != null) {
            onStrategyRemoved(name, strategy);
            return strategy;
        }
        return null;
    }

    @Override
    public Iterator<Map.Entry<String, Strategy>> iterator() {
        // Iterates the unmodifiable view, so Iterator.remove throws UnsupportedOperationException.
        return strategies().entrySet().iterator();
    }

    @Override
    public Map<String, Strategy> strategies() {
        return Collections.unmodifiableMap(strategies);
    }

    @Override
    public StrategyRegistry removeMatching(StrategyFilter filter) {
        checkNotNull(filter, "filter must not be null");
        // The filter sees every strategy, not only manipulators. Removing while iterating works
        // because ConcurrentHashMap iterators never throw ConcurrentModificationException, and
        // each removal goes through remove() so listeners are told.
        for (Map.Entry<String, Strategy> entry : strategies.entrySet()) {
            if (filter.matches(entry.getKey(), entry.getValue())) {
                remove(entry.getKey());
            }
        }
        return this;
    }

    @Override
    public StrategyRegistry addListener(StrategyRegistryListener listener) {
        // The listener is registered before the replay, so one that throws while being replayed
        // the existing manipulators stays in the list while the exception reaches the caller.
        listeners.add(checkNotNull(listener, "listener must not be null"));
        for (Map.Entry<String, Strategy> entry : strategies().entrySet()) {
            notifyListenerOfAddedStrategy(listener, entry.getKey(), entry.getValue());
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    private <S extends Strategy> SortedMap<String, S> getStrategies(Class<S> klass, StrategyFilter filter) {
        final TreeMap<String, S> strategies = new TreeMap<String, S>();
        for (Map.Entry<String, Strategy> entry : this.strategies.entrySet()) {
            if (klass.isInstance(entry.getValue()) && filter.matches(entry.getKey(), entry.getValue())) {
                strategies.put(entry.getKey(), (S) entry.getValue());
            }
        }
        return Collections.unmodifiableSortedMap(strategies);
    }

    private void onStrategyAdded(String name, Strategy strategy) {
        // Stops at the first listener that throws, so later listeners are not called, and earlier
        // ones are not told when add then takes the entry back out.
        for (StrategyRegistryListener listener : listeners) {
            notifyListenerOfAddedStrategy(listener, name, strategy);
        }
    }

    private void notifyListenerOfAddedStrategy(StrategyRegistryListener listener, String name, Strategy strategy) {
        // Strategies that are not StrategyManipulator produce no add or remove events.
        if (checkNotNull(strategy, "strategy must not be null") instanceof StrategyManipulator) {
            checkNotNull(listener, "listener must not be null")
                    .onManipulatedStrategyAdded(checkNotNull(name, "name must not be null"), (StrategyManipulator) strategy);
        }
    }

    private void onStrategyRemoved(String name, Strategy strategy) {
        for (StrategyRegistryListener listener : listeners) {
            notifyListenerOfRemovedStrategy(listener, name, strategy);
        }
    }

    private void notifyListenerOfRemovedStrategy(StrategyRegistryListener listener, String name, Strategy strategy) {
        if (checkNotNull(strategy, "strategy must not be null") instanceof StrategyManipulator) {
            checkNotNull(listener, "listener must not be null")
                    .onManipulatedStrategyRemoved(checkNotNull(name, "name must not be null"));
        }
    }
}
