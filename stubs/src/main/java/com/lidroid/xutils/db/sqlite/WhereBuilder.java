// Stands in for xUtils 2 (com.lidroid.xutils.db.sqlite.WhereBuilder).
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A WHERE clause of "column op ?" terms joined with AND. Values are kept apart as bind arguments;
 * a boolean binds as 1/0, a null value with = or != becomes IS NULL / IS NOT NULL.
 */
public class WhereBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> args = new ArrayList<Object>();

	private WhereBuilder() {
	}

	public static WhereBuilder b(String columnName, String op, Object value) {
		WhereBuilder result = new WhereBuilder();
		result.append(null, columnName, op, value);
		return result;
	}

	public WhereBuilder and(String columnName, String op, Object value) {
		append(sql.length() == 0 ? null : "AND", columnName, op, value);
		return this;
	}

	private void append(String conj, String columnName, String op, Object value) {
		if (conj != null) {
			sql.append(' ').append(conj).append(' ');
		}
		sql.append('"').append(columnName).append('"');
		String o = op.trim();
		if (value == null && ("=".equals(o) || "==".equals(o))) {
			sql.append(" IS NULL");
		} else if (value == null && ("!=".equals(o) || "<>".equals(o))) {
			sql.append(" IS NOT NULL");
		} else {
			sql.append(' ').append(o).append(" ?");
			if (value instanceof Boolean) {
				value = ((Boolean) value) ? 1 : 0;
			}
			args.add(value);
		}
	}

	/** The clause without the WHERE keyword, with ? for each value. */
	public String getWhereSql() {
		return sql.toString();
	}

	/** The values for the ? of getWhereSql, in order. */
	public List<Object> getBindArgs() {
		return Collections.unmodifiableList(args);
	}

	@Override
	public String toString() {
		return getWhereSql();
	}
}
