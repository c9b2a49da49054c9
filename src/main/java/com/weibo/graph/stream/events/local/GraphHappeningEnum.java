/*
 * Enumerates the kinds of graph-relation change events. Each constant carries a fixed integer code
 * from 0 to 5 and a lowercase descriptive name, and answers four predicates: insertion,
 * modification, deletion and user-defined. INSERT, DELETE and UPDATE each answer true to exactly
 * one of the three change predicates and false to isUserDefined. NOOP, SCRUTINIZE and MANIPULATE
 * answer false to all three and true to isUserDefined. valueOf(int) and valueOfDescriptiveName
 * turn stored codes and names back into constants and return null when nothing matches.
 */
package com.weibo.graph.stream.events.local;

import com.weibo.graph.stream.events.Happening;
import com.weibo.graph.util.GenericUtil;
import com.weibo.graph.util.Objects;

/**
 * 图数据关系变更事件;
 */
public enum GraphHappeningEnum implements Happening {

	/**
	 * 无操作;
	 */
	NOOP(0) {
		public String descriptiveName() {
			return NOOP_DESCRIPTIVE_NAME;
		}
		public boolean isInsertion() {
			return false;
		}
		public boolean isModification() {
			return false;
		}
		public boolean isDeletion() {
			return false;
		}
		// NOOP counts as user-defined even though it reports no insertion, modification or
		// deletion.
		public boolean isUserDefined() {
			return true;
		}
	},
	/**
	 * 插入;
	 */
	INSERT(1) {
		public String descriptiveName() {
			return INSERT_DESCRIPTIVE_NAME;
		}
		public boolean isInsertion() {
			return true;
		}
		public boolean isModification() {
			return false;
		}
		public boolean isDeletion() {
			return false;
		}
		public boolean isUserDefined() {
			return false;
		}
	},
	/**
	 * 删除;
	 */
	DELETE(2) {
		public String descriptiveName() {
			return DELETE_DESCRIPTIVE_NAME;
		}
		public boolean isInsertion() {
			return false;
		}
		public boolean isModification() {
			return false;
		}
		public boolean isDeletion() {
			return true;
		}
		public boolean isUserDefined() {
			return false;
		}
	},
	/**
	 * 更新;
	 */
	UPDATE(3) {
		public String descriptiveName() {
			return UPDATE_DESCRIPTIVE_NAME;
		}
		public boolean isInsertion() {
			return false;
		}
		public boolean isModification() {
			return true;
		}
		public boolean isDeletion() {
			return false;
		}
		public boolean isUserDefined() {
			return false;
		}
	},
	/**
	 * 浏览;
	 */
	SCRUTINIZE(4) {
		public String descriptiveName() {
			return SCRUTINIZE_DESCRIPTIVE_NAME;
		}
		public boolean isInsertion() {
			return false;
		}
		public boolean isModification() {
			return false;
		}
		public boolean isDeletion() {
			return false;
		}
		public boolean isUserDefined() {
			return true;
		}
	},
	/**
	 * 操作;
	 */
	MANIPULATE(5) {
		public String descriptiveName() {
			return MANIPULATE_DESCRIPTIVE_NAME;
		}
		public boolean isInsertion() {
			return false;
		}
		public boolean isModification() {
			return false;
		}
		public boolean isDeletion() {
			return false;
		}
		public boolean isUserDefined() {
			return true;
		}
	}

 	;
	/**
	 * These strings are compile-time constants, so the constant bodies above can read them even
	 * though enum constants are initialised before other static fields.
	 */
	private static final String NOOP_DESCRIPTIVE_NAME ="noop";
	private static final String INSERT_DESCRIPTIVE_NAME ="insert";
	private static final String DELETE_DESCRIPTIVE_NAME ="delete";
	private static final String UPDATE_DESCRIPTIVE_NAME ="update";
	private static final String SCRUTINIZE_DESCRIPTIVE_NAME ="scrutinize";
	private static final String MANIPULATE_DESCRIPTIVE_NAME ="manipulate";
	/**
	 * Integer code of the constant; each constant has a distinct code, and valueOf(int) maps the
	 * code back.
	 */
	private final int value;

	private GraphHappeningEnum(int v) {
		this.value = v;
	}

	public final int value() {
		return value;
	}

	/**
	 * Overloads the generated valueOf(String). Any code outside 0..5 falls through the switch and
	 * returns null, so valueOf(6) gives null and callers must check.
	 */
	public static GraphHappeningEnum valueOf(int value) {
		switch (value) {
			case 0:
				return NOOP;
			case 1:
				return INSERT;
			case 2:
				return DELETE;
			case 3:
				return UPDATE;
			case 4:
				return SCRUTINIZE;
			case 5:
				return MANIPULATE;
		}
		return null;
	}
	
	/**
	 * The name goes through GenericUtil.checkNotNull first, and its result is compared with
	 * String.equals. Matching is exact and case-sensitive, so "Insert" or " insert" returns null.
	 */
	public static GraphHappeningEnum valueOfDescriptiveName(String descriptiveName) {
		String innerName =GenericUtil.checkNotNull(descriptiveName,"descriptiveName must not be null");
		
		if (NOOP_DESCRIPTIVE_NAME.equals(innerName)) {
			return NOOP;
		}
		if (INSERT_DESCRIPTIVE_NAME.equals(innerName)) {
			return INSERT;
		}
		if (DELETE_DESCRIPTIVE_NAME.equals(innerName)) {
			return DELETE;
		}
		if (UPDATE_DESCRIPTIVE_NAME.equals(innerName)) {
			return UPDATE;
		}
		if (SCRUTINIZE_DESCRIPTIVE_NAME.equals(innerName)) {
			return SCRUTINIZE;
		}
		if (MANIPULATE_DESCRIPTIVE_NAME.equals(innerName)) {
			return MANIPULATE;
		}
		return null;
	}
	
	/**
	 * Every constant overrides this with its own constant string.
	 */
	public abstract String descriptiveName();

	@Override
	public String toString() {
		// super.toString() is Enum's, giving the constant name such as INSERT, which is shown
		// beside its integer code.
		return Objects.toStringHelper(this).add("happening", super.toString())
				.add("value", value).toString();
	}
}
