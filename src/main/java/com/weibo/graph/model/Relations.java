package com.weibo.graph.model;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Objects;
import com.google.common.collect.ForwardingList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.Nullable;

/**
 * List of relations that all belong to one source user. Inserting null or a relation of another
 * source throws. As in {@link Aliases}, remove, indexOf, lastIndexOf, contains and containsAll also
 * accept a Long target id or an IdUser, which match the relations with that target.
 */
public abstract class Relations<E extends Relation> extends ForwardingList<E> implements Serializable {

    private static final long serialVersionUID = 6339185318386926473L;

    private final IdUser source;
    private final ArrayList<E> delegate;

    protected Relations(IdUser source, int initialCapacity) {
        this.source = checkNotNull(source, "source must not be null");
        this.delegate = new ArrayList<E>(initialCapacity);
    }

    public IdUser source() {
        return source;
    }

    @Override
    public void add(int index, E element) {
        checkArgument(checkNotNull(element, "adding element must not be null").source().equals(source),
            "adding element must belong to source %s, but actually it belongs to %s", source.userId(), element.source().userId());
        super.add(index, element);
    }

    @Override
    public boolean add(E element) {
        return standardAdd(element);
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        return standardAddAll(collection);
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> elements) {
        return standardAddAll(index, elements);
    }

    @Override
    public E set(int index, E element) {
        checkArgument(checkNotNull(element, "setting element must not be null").source().equals(source),
            "setting element must belong to source %s, but actually it belongs to %s", source.userId(), element.source().userId());
        return super.set(index, element);
    }

    /**
     * The target a Long id or an IdUser stands for, or null for any other object.
     */
    @Nullable
    private static IdUser targetOf(@Nullable Object object) {
        if (object instanceof Long) {
            return new IdUser((Long) object);
        }
        if (object instanceof IdUser) {
            return (IdUser) object;
        }
        return null;
    }

    @Override
    public boolean remove(Object object) {
        // remove(42L) drops the first relation whose target is user 42. An int argument selects
        // remove(int) instead and removes by position.
        int index = indexOf(object);
        if (index < 0) {
            return false;
        }
        remove(index);
        return true;
    }

    @Override
    public int indexOf(Object element) {
        IdUser target = targetOf(element);
        if (target == null) {
            return standardIndexOf(element);
        }
        for (int i = 0; i < delegate.size(); i++) {
            if (delegate.get(i).target().equals(target)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int lastIndexOf(Object element) {
        IdUser target = targetOf(element);
        if (target == null) {
            return standardLastIndexOf(element);
        }
        for (int i = delegate.size() - 1; i >= 0; i--) {
            if (delegate.get(i).target().equals(target)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean contains(Object object) {
        return indexOf(object) >= 0;
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return standardContainsAll(collection);
    }

    @Override
    public List<E> subList(int fromIndex, int toIndex) {
        return standardSubList(fromIndex, toIndex);
    }

    @Override
    public Iterator<E> iterator() {
        return standardIterator();
    }

    @Override
    public ListIterator<E> listIterator() {
        return standardListIterator();
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        return standardListIterator(index);
    }

    @Override
    protected List<E> delegate() {
        return delegate;
    }

    /**
     * Compared as plain lists, element by element; the source is not compared.
     */
    @Override
    public boolean equals(@Nullable Object object) {
        return object == this || standardEquals(object);
    }

    @Override
    public int hashCode() {
        return standardHashCode();
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
            .add("source", source.userId())
            .add("size", size())
            .add("targets", delegate)
            .toString();
    }
}
