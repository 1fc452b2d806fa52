// Stands in for xUtils 2 (com.lidroid.xutils.db.sqlite.ColumnDbType).
package com.lidroid.xutils.db.sqlite;

/**
 * SQLite column types; toString gives the type as written in SQL.
 */
public enum ColumnDbType {
	INTEGER("INTEGER"), REAL("REAL"), TEXT("TEXT"), BLOB("BLOB");

	private final String value;

	ColumnDbType(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
