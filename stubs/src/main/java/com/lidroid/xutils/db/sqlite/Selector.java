// Stands in for xUtils 2 (com.lidroid.xutils.db.sqlite.Selector).
package com.lidroid.xutils.db.sqlite;

/**
 * A query of one entity table for DbUtils.findAll/findFirst:
 * from(Class).where(col, op, value).and(..).orderBy(col[, desc]).limit(n).
 */
public class Selector {
	private final Class<?> entityType;
	private WhereBuilder whereBuilder;
	private final StringBuilder orderBy = new StringBuilder();
	private int limit = 0;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String columnName, String op, Object value) {
		whereBuilder = WhereBuilder.b(columnName, op, value);
		return this;
	}

	public Selector and(String columnName, String op, Object value) {
		if (whereBuilder == null) {
			whereBuilder = WhereBuilder.b(columnName, op, value);
		} else {
			whereBuilder.and(columnName, op, value);
		}
		return this;
	}

	public Selector orderBy(String columnName) {
		return orderBy(columnName, false);
	}

	public Selector orderBy(String columnName, boolean desc) {
		if (orderBy.length() > 0) {
			orderBy.append(", ");
		}
		orderBy.append('"').append(columnName).append('"').append(desc ? " DESC" : " ASC");
		return this;
	}

	public Selector limit(int limit) {
		this.limit = limit;
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	/** null when no where was given. */
	public WhereBuilder getWhereBuilder() {
		return whereBuilder;
	}

	/** The ORDER BY terms without the keyword; empty when none. */
	public String getOrderBy() {
		return orderBy.toString();
	}

	/** 0 when no limit was given. */
	public int getLimit() {
		return limit;
	}
}
