/*
 * Keeps one state slot per key, each slot an atomic reference, in a map that is created lazily on
 * the first lookup. state returns the existing slot for a key, or creates and stores a new one
 * while holding the map's lock. Each slot keeps a link to the map and deletes its own entry when
 * cleared through remove or getAndRemove. After that, the next state call for the key makes a
 * fresh slot, and the old one is detached.
 */
package com.weibo.graph.util;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class DefaultStateMap implements StateMap {
    
    /**
     * Lets the map field change from null exactly once, so concurrent first calls all end up with
     * a single map.
     */
    private static final AtomicReferenceFieldUpdater<DefaultStateMap, Map> updater = AtomicReferenceFieldUpdater.newUpdater(DefaultStateMap.class, Map.class, "map");

    private volatile Map<StateKey<?>, State<?>> map;
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public <T> State<T> state(StateKey<T> key) {
        Map<StateKey<?>, State<?>> thisMap = map;
        if (thisMap == null) {
            // IdentityHashMap compares keys by reference, so two distinct StateKey objects never
            // share a slot.
            thisMap = new IdentityHashMap<StateKey<?>, State<?>>(2);
            // Losing the race means another thread installed its map first, so the field is reread
            // and that map is used.
            if (!updater.compareAndSet(this, null, thisMap)) {
                thisMap = map;
            }
        }
        
        synchronized (thisMap) {
            // The unchecked cast holds because a slot is only ever stored under the StateKey of
            // its own type.
            final State<T> state = (State<T>) thisMap.get(key);
            if (null != state) {
                return state;
            }
            
            final State<T> newState = new DefaultState(thisMap, key);
            thisMap.put(key, newState);
            return newState;
        }
    }
    
    private static final class DefaultState<T> extends AtomicReference<T> implements State<T> {

        private static final long serialVersionUID = 8387742465475895851L;
        
        private final Map<StateKey<?>, State<?>> map;
        private final StateKey<T> key;
        
        private DefaultState(Map<StateKey<?>, State<?>> map, StateKey<T> key) {
            this.map = map;
            this.key = key;
        }
        
        @Override
        public StateKey<T> key() {
            return this.key;
        }

        @Override
        public T setIfAbsent(T value) {
            // The loop is needed because compareAndSet also fails when a value is present. In that
            // case the old value is returned. If the value was cleared between the two reads, the
            // loop retries. Null means this call stored the value.
            while (!compareAndSet(null, value)) {
                final T old = get();
                if (null != old) {
                    return old;
                }
            }
            
            return null;
        }
        
        @Override
        public T getAndRemove() {
            final T oldValue = getAndSet(null);
            doRemove();
            return oldValue;
        }

        @Override
        public void remove() {
            set(null);
            doRemove();
        }
        
        private void doRemove() {
            synchronized (map) {
                map.remove(key);
            }
        }
    }
}
