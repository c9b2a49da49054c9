/*
 * Keeps the aliases one source user has set, as a list that refuses any alias from another source.
 * Additions and replacements are checked in add(int, Alias) and set, and the standard Guava
 * helpers route the other write paths through them. Lookups by remove, indexOf, lastIndexOf and
 * contains also accept a target as a Long id or an IdUser, turning it into a bare Alias probe that
 * matches on source and target alone. toJSON nests each alias's own JSON under a single source.
 */
package com.weibo.graph.model;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.weibo.graph.model.Alias.aliasItem;

import com.google.common.base.Objects;
import com.google.common.collect.ForwardingList;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.weibo.graph.stream.messages.local.GsonConfigurer;
import com.weibo.graph.util.serialization.JSONable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.Nullable;

public class Aliases extends ForwardingList<Alias> implements JSONable, Serializable, Iterable<Alias> {

    private static final long serialVersionUID = 1612695359738603710L;

    /**
     * Every element's source must equal this user.
     */
    private final IdUser source;
    private final ArrayList<Alias> delegate;

    private final static Gson gson = new GsonConfigurer()
        .serializeNulls()
        .create();

    public final static Aliases forSource(IdUser source) {
        return new Aliases(checkNotNull(source, "source must not be null"));
    }

    public final static Aliases forSource(IdUser source, int initialCapacity) {
        return new Aliases(checkNotNull(source, "source must not be null"), initialCapacity);
    }

    public final static Aliases emptyAliasesForSource(IdUser source) {
        return new Aliases(checkNotNull(source, "source must not be null"), 0);
    }

    private Aliases(IdUser source) {
        // Default capacity of 10; emptyAliasesForSource starts at 0 instead.
        this(source, 10);
    }

    private Aliases(IdUser source, int initialCapacity) {
        this.source = checkNotNull(source, "source must not be null");
        delegate = new ArrayList<Alias>(initialCapacity);
    }

    @Override
    public void add(int index, Alias element) {
        // A null element throws NullPointerException, and one from another source throws
        // IllegalArgumentException naming both user ids.
        checkArgument(checkNotNull(element, "adding element must not be null").source().equals(source),
            "adding alias must belong to source %s, but actually it belongs to %s", source.userId(), element.source().userId());
        super.add(index, element);
    }

    @Override
    public boolean add(Alias element) {
        // standardAdd appends by calling add(size(), element), so the source check above applies.
        return standardAdd(element);
    }

    @Override
    public boolean addAll(Collection<? extends Alias> collection) {
        return standardAddAll(collection);
    }

    @Override
    public Alias set(int index, Alias element) {
        checkArgument(checkNotNull(element, "setting element must not be null").source().equals(source),
            "setting alias must belong to source %s, but actually it belongs to %s", source.userId(), element.source().userId());
        return super.set(index, element);
    }

    @Override
    public boolean remove(Object object) {
        // A Long such as 42 becomes the probe source->42 with null text and time, so the first
        // alias to user 42 is removed whatever its text; any other object, null included, goes to
        // the plain list remove.
        Alias anAlias = null;
        if (object != null && (object instanceof Alias) == false) {
            if (object instanceof Long) {
                anAlias = aliasItem(source, new IdUser((Long)object));
            } else if (object instanceof IdUser) {
                anAlias = aliasItem(source, (IdUser)object);
            }
        }
        return anAlias != null ?
               super.remove(anAlias) :
               super.remove(object);
    }

    @Override
    public int indexOf(Object element) {
        // Same conversion as remove, so indexOf(42L) returns the position of the first alias
        // targeting user 42, or -1.
        Alias anAlias = null;
        if (element != null && (element instanceof Alias) == false) {
            if (element instanceof Long) {
                anAlias = aliasItem(source, new IdUser((Long)element));
            } else if (element instanceof IdUser) {
                anAlias = aliasItem(source, (IdUser)element);
            }
        }
        return anAlias != null ?
               standardIndexOf(anAlias) :
               standardIndexOf(element);
    }

    @Override
    public boolean contains(Object object) {
        // Goes through indexOf, so ids and IdUser values are found too.
        return indexOf(object) >= 0;
    }

    @Override
    public int lastIndexOf(Object element) {
        Alias anAlias = null;
        if (element != null && (element instanceof Alias) == false) {
            if (element instanceof Long) {
                anAlias = aliasItem(source, new IdUser((Long)element));
            } else if (element instanceof IdUser) {
                anAlias = aliasItem(source, (IdUser)element);
            }
        }
        return anAlias != null?
            standardLastIndexOf(anAlias) :
            standardLastIndexOf(element);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        // Each element is tested through contains, so ids, IdUser values and aliases can be mixed;
        // an empty collection gives true.
        for (Object it : collection) {
            if (contains(it) == false) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean addAll(int index, Collection<? extends Alias> elements) {
        return standardAddAll(index, elements);
    }

    @Override
    public List<Alias> subList(int fromIndex, int toIndex) {
        // The sub-list view is built on this list, so writes through it reach the overridden
        // methods.
        return standardSubList(fromIndex, toIndex);
    }

    @Override
    public Iterator<Alias> iterator() {
        return standardIterator();
    }

    @Override
    public ListIterator<Alias> listIterator() {
        return standardListIterator();
    }

    @Override
    public ListIterator<Alias> listIterator(int index) {
        return standardListIterator(index);
    }

    @Override
    protected List<Alias> delegate() {
        return delegate;
    }

    public IdUser source() {
        return source;
    }

    @Override
    public boolean equals(@Nullable Object object) {
        // Compares elements in order with any List, as List.equals requires; the source field is
        // not compared, so two empty lists for different users are equal.
        return object == this || standardEquals(object);
    }

    @Override
    public int hashCode() {
        return standardHashCode();
    }

    @Override
    public String toJSON() {
        // Each alias is serialized and parsed back into a JsonObject so it can sit in the targets
        // array, giving {"source":1,"targets":[{"source":1,"target":2,...}]}.
        JsonObject o = new JsonObject();
        o.addProperty("source", source.userId());

        JsonArray aliases = new JsonArray();
        for (Alias p : delegate) {
            aliases.add(gson.fromJson(p.toJSON(), JsonObject.class));
        }
        o.add("targets", aliases);

        return gson.toJson(o);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
            .add("source", source)
            .add("size", size())
            .add("targets", delegate)
            .toString();
    }
}
