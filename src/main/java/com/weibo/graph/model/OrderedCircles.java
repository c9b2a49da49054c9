/*
 * Collects circle ids in the order they are added and exposes them as an individual target. A
 * factory creates the empty list, each order() call appends one id, and object(), iteration and
 * toString() read that same list back in insertion order.
 */
package com.weibo.graph.model;

import com.google.common.base.Preconditions;
import com.weibo.graph.stream.events.Target;
import com.weibo.graph.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class OrderedCircles implements Target, Iterable<Long> {
	private List<Long> circles;

	/**
	 * The 5 is only the initial capacity of the backing list, not a limit; the list grows past it.
	 */
	public static final OrderedCircles individual() {
		return new OrderedCircles(5);
	}

	public static final OrderedCircles individual(final int totalCircles) {
		return new OrderedCircles(totalCircles);
	}

	private OrderedCircles(final int totalCircles) {
		// Zero is accepted; a negative count throws IllegalArgumentException.
		Preconditions.checkArgument(totalCircles >= 0, "totalCircles must >= 0");
		this.circles = new ArrayList<Long>(totalCircles);
	}

	/**
	 * Duplicates are not checked, so ordering the same circle twice stores its id twice.
	 */
	public OrderedCircles order(final Circle circle) {
		circles.add(Preconditions.checkNotNull(circle, "circle must not be null").id());
		return this;
	}

	public OrderedCircles order(final Long circle) {
		circles.add(Preconditions.checkNotNull(circle, "circle must not be null"));
		return this;
	}

	@Override
	public List<Long> object() {
		// Read-only view over the live list, so ids ordered later still show up in it.
		return Collections.unmodifiableList(circles);
	}

	@Override
	public final Iterator<Long> iterator() {
		return circles.iterator();
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this).add("order", object()).toString();
	}

	@Override
	public boolean isIndividual() {
		return true;
	}
}
