// Stands in for xUtils 2 (com.lidroid.xutils.DbUtils): a small ORM over android.database.sqlite.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Finder;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One SQLite database of entities. An entity class maps to the table of its @Table; its @Id
 * field (auto-increment int/long, column "id" unless named) and its @Column fields, its own and
 * its superclasses', are the columns. A @Foreign field is stored as the referenced entity's
 * column value; @Transient, @Finder and unannotated fields are not stored. A table is created on
 * the first save, then its execAfterTableCreated SQL runs. Finders return null while the table
 * does not exist. Values go into SQL as bound parameters; booleans are stored as 1/0.
 */
public class DbUtils {
	private static final String TAG = "DbUtils";

	/** One instance per database file. */
	private static final Map<String, DbUtils> daoMap = new HashMap<String, DbUtils>();

	private static final Map<Class<?>, TableInfo> tableInfos = new HashMap<Class<?>, TableInfo>();

	private final SQLiteDatabase database;
	private boolean debug = false;
	private boolean allowTransaction = false;

	public interface DbUpgradeListener {
		void onUpgrade(DbUtils db, int oldVersion, int newVersion);
	}

	private DbUtils(SQLiteDatabase database) {
		this.database = database;
	}

	public static DbUtils create(Context context, String dbName) {
		return create(context, dbName, 1, null);
	}

	/**
	 * Opens (or creates) the database. When an existing database has another version, the
	 * listener's onUpgrade runs (without a listener every table is dropped); the new version is
	 * then stored.
	 */
	public static DbUtils create(Context context, String dbName, int dbVersion, DbUpgradeListener dbUpgradeListener) {
		DbUtils dao;
		synchronized (daoMap) {
			String key = context.getDatabasePath(dbName).getAbsolutePath();
			dao = daoMap.get(key);
			if (dao == null || !dao.database.isOpen()) {
				dao = new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
				daoMap.put(key, dao);
			}
		}
		synchronized (dao) {
			int oldVersion = dao.database.getVersion();
			if (oldVersion != dbVersion) {
				if (oldVersion != 0) {
					if (dbUpgradeListener != null) {
						dbUpgradeListener.onUpgrade(dao, oldVersion, dbVersion);
					} else {
						dao.dropAllTables();
					}
				}
				dao.database.setVersion(dbVersion);
			}
		}
		return dao;
	}

	public DbUtils configDebug(boolean debug) {
		this.debug = debug;
		return this;
	}

	public DbUtils configAllowTransaction(boolean allowTransaction) {
		this.allowTransaction = allowTransaction;
		return this;
	}

	// ---- save / update / delete

	/** Inserts the entity (creating its table if needed) and sets its id field. */
	public boolean saveBindingId(Object entity) throws DbException {
		createTableIfNotExist(entity.getClass());
		return insert(entity);
	}

	public void saveBindingIdAll(List<?> entities) throws DbException {
		if (entities == null || entities.isEmpty()) {
			return;
		}
		beginTransaction();
		try {
			Set<Class<?>> created = new HashSet<Class<?>>();
			for (Object entity : entities) {
				if (created.add(entity.getClass())) {
					createTableIfNotExist(entity.getClass());
				}
				if (!insert(entity)) {
					throw new DbException("saveBindingId failed for " + entity);
				}
			}
			setTransactionSuccessful();
		} finally {
			endTransaction();
		}
	}

	/**
	 * Updates the row of the entity's id: the named columns, or every column when none are named.
	 * Does nothing while the table does not exist.
	 */
	public void update(Object entity, String... updateColumnNames) throws DbException {
		if (!tableIsExist(entity.getClass())) {
			return;
		}
		updateRow(entity, updateColumnNames);
	}

	public void updateAll(List<?> entities, String... updateColumnNames) throws DbException {
		if (entities == null || entities.isEmpty() || !tableIsExist(entities.get(0).getClass())) {
			return;
		}
		beginTransaction();
		try {
			for (Object entity : entities) {
				updateRow(entity, updateColumnNames);
			}
			setTransactionSuccessful();
		} finally {
			endTransaction();
		}
	}

	public void deleteById(Class<?> entityType, Object idValue) throws DbException {
		if (!tableIsExist(entityType)) {
			return;
		}
		TableInfo info = tableInfo(entityType);
		List<Object> args = new ArrayList<Object>();
		args.add(idValue);
		executeStatement("DELETE FROM " + quote(info.tableName) + " WHERE " + quote(info.id.name) + "=?", args, false);
	}

	public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
		if (!tableIsExist(entityType)) {
			return;
		}
		TableInfo info = tableInfo(entityType);
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(quote(info.tableName));
		List<Object> args = Collections.emptyList();
		if (whereBuilder != null && whereBuilder.getWhereSql().length() > 0) {
			sql.append(" WHERE ").append(whereBuilder.getWhereSql());
			args = whereBuilder.getBindArgs();
		}
		executeStatement(sql.toString(), args, false);
	}

	// ---- find

	@SuppressWarnings("unchecked")
	public <T> T findById(Class<T> entityType, Object idValue) throws DbException {
		if (!tableIsExist(entityType)) {
			return null;
		}
		TableInfo info = tableInfo(entityType);
		String sql = "SELECT * FROM " + quote(info.tableName) + " WHERE " + quote(info.id.name) + "=? LIMIT 1";
		List<Object> rows = query(entityType, info, sql, new String[] { String.valueOf(idValue) });
		return rows.isEmpty() ? null : (T) rows.get(0);
	}

	@SuppressWarnings("unchecked")
	public <T> T findFirst(Selector selector) throws DbException {
		List<Object> rows = select(selector, 1);
		return rows == null || rows.isEmpty() ? null : (T) rows.get(0);
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Selector selector) throws DbException {
		return (List<T>) select(selector, selector.getLimit());
	}

	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return findAll(Selector.from(entityType));
	}

	// ---- tables and raw SQL

	public boolean tableIsExist(Class<?> entityType) throws DbException {
		return tableExists(tableInfo(entityType).tableName);
	}

	public void dropTable(Class<?> entityType) throws DbException {
		execNonQuery("DROP TABLE " + quote(tableInfo(entityType).tableName));
	}

	public void execNonQuery(String sql) throws DbException {
		debugSql(sql);
		try {
			database.execSQL(sql);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	public Cursor execQuery(String sql) throws DbException {
		debugSql(sql);
		try {
			return database.rawQuery(sql, null);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	// ---- internals

	private void beginTransaction() {
		if (allowTransaction) {
			database.beginTransaction();
		}
	}

	private void setTransactionSuccessful() {
		if (allowTransaction) {
			database.setTransactionSuccessful();
		}
	}

	private void endTransaction() {
		if (allowTransaction) {
			database.endTransaction();
		}
	}

	private void debugSql(String sql) {
		if (debug) {
			Log.d(TAG, sql);
		}
	}

	private static String quote(String name) {
		return "\"" + name + "\"";
	}

	private boolean tableExists(String tableName) throws DbException {
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?",
					new String[] { tableName });
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} catch (SQLException e) {
			throw new DbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private synchronized void createTableIfNotExist(Class<?> entityType) throws DbException {
		TableInfo info = tableInfo(entityType);
		if (tableExists(info.tableName)) {
			return;
		}
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(info.tableName))
				.append(" (").append(quote(info.id.name)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (ColumnInfo column : info.columns) {
			sql.append(", ").append(quote(column.name)).append(' ').append(column.sqlType());
			if (column.defaultValue.length() > 0) {
				sql.append(" DEFAULT '").append(column.defaultValue.replace("'", "''")).append('\'');
			}
		}
		sql.append(')');
		execNonQuery(sql.toString());
		if (info.execAfterTableCreated.length() > 0) {
			execNonQuery(info.execAfterTableCreated);
		}
	}

	private void dropAllTables() {
		List<String> names = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'"
					+ " AND name<>'sqlite_sequence' AND name<>'android_metadata'", null);
			while (cursor.moveToNext()) {
				names.add(cursor.getString(0));
			}
			for (String name : names) {
				execNonQuery("DROP TABLE " + quote(name));
			}
		} catch (Exception e) {
			Log.e(TAG, "dropping tables failed", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private boolean insert(Object entity) throws DbException {
		TableInfo info = tableInfo(entity.getClass());
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(quote(info.tableName));
		List<Object> args = new ArrayList<Object>();
		if (info.columns.isEmpty()) {
			sql.append(" DEFAULT VALUES");
		} else {
			StringBuilder names = new StringBuilder();
			StringBuilder marks = new StringBuilder();
			for (ColumnInfo column : info.columns) {
				if (names.length() > 0) {
					names.append(',');
					marks.append(',');
				}
				names.append(quote(column.name));
				marks.append('?');
				args.add(columnValue(column, entity));
			}
			sql.append(" (").append(names).append(") VALUES (").append(marks).append(')');
		}
		long rowId = executeStatement(sql.toString(), args, true);
		if (rowId == -1) {
			return false;
		}
		Field idField = info.id.field;
		Class<?> type = idField.getType();
		try {
			if (type == int.class || type == Integer.class) {
				idField.set(entity, (int) rowId);
			} else {
				idField.set(entity, rowId);
			}
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
		return true;
	}

	private void updateRow(Object entity, String... updateColumnNames) throws DbException {
		TableInfo info = tableInfo(entity.getClass());
		Set<String> only = null;
		if (updateColumnNames != null && updateColumnNames.length > 0) {
			only = new HashSet<String>();
			for (String name : updateColumnNames) {
				only.add(name);
			}
		}
		StringBuilder sql = new StringBuilder("UPDATE ").append(quote(info.tableName)).append(" SET ");
		List<Object> args = new ArrayList<Object>();
		for (ColumnInfo column : info.columns) {
			if (only != null && !only.contains(column.name)) {
				continue;
			}
			if (!args.isEmpty()) {
				sql.append(',');
			}
			sql.append(quote(column.name)).append("=?");
			args.add(columnValue(column, entity));
		}
		if (args.isEmpty()) {
			return;
		}
		sql.append(" WHERE ").append(quote(info.id.name)).append("=?");
		args.add(columnValue(info.id, entity));
		executeStatement(sql.toString(), args, false);
	}

	/** Runs one statement with bound values; returns the new row id for an insert. */
	private long executeStatement(String sql, List<Object> args, boolean isInsert) throws DbException {
		debugSql(sql);
		SQLiteStatement statement = null;
		try {
			statement = database.compileStatement(sql);
			for (int i = 0; i < args.size(); i++) {
				bind(statement, i + 1, args.get(i));
			}
			if (isInsert) {
				return statement.executeInsert();
			}
			statement.executeUpdateDelete();
			return 0;
		} catch (SQLException e) {
			throw new DbException(e);
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
	}

	private static void bind(SQLiteProgram program, int index, Object value) {
		if (value == null) {
			program.bindNull(index);
		} else if (value instanceof Float || value instanceof Double) {
			program.bindDouble(index, ((Number) value).doubleValue());
		} else if (value instanceof Number) {
			program.bindLong(index, ((Number) value).longValue());
		} else {
			program.bindString(index, value.toString());
		}
	}

	private List<Object> select(Selector selector, int limit) throws DbException {
		Class<?> entityType = selector.getEntityType();
		if (!tableIsExist(entityType)) {
			return null;
		}
		TableInfo info = tableInfo(entityType);
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(quote(info.tableName));
		String[] args = null;
		WhereBuilder where = selector.getWhereBuilder();
		if (where != null && where.getWhereSql().length() > 0) {
			sql.append(" WHERE ").append(where.getWhereSql());
			List<Object> values = where.getBindArgs();
			args = new String[values.size()];
			for (int i = 0; i < args.length; i++) {
				args[i] = String.valueOf(values.get(i));
			}
		}
		if (selector.getOrderBy().length() > 0) {
			sql.append(" ORDER BY ").append(selector.getOrderBy());
		}
		if (limit > 0) {
			sql.append(" LIMIT ").append(limit);
		}
		return query(entityType, info, sql.toString(), args);
	}

	private List<Object> query(Class<?> entityType, TableInfo info, String sql, String[] args) throws DbException {
		debugSql(sql);
		List<Object> result = new ArrayList<Object>();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sql, args);
			while (cursor.moveToNext()) {
				result.add(fromCursor(entityType, info, cursor));
			}
		} catch (SQLException e) {
			throw new DbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	private static Object fromCursor(Class<?> entityType, TableInfo info, Cursor cursor) throws DbException {
		try {
			Constructor<?> constructor = entityType.getDeclaredConstructor();
			constructor.setAccessible(true);
			Object entity = constructor.newInstance();
			readColumn(entity, info.id, cursor);
			for (ColumnInfo column : info.columns) {
				// A @Foreign column is never read back in this stub, so the field keeps its
				// default value after a find; xUtils fills it with the referenced entity, loaded
				// from that entity's table.
				if (column.foreign == null) {
					readColumn(entity, column, cursor);
				}
			}
			return entity;
		} catch (Exception e) {
			throw new DbException("cannot build " + entityType.getName() + " from a row", e);
		}
	}

	private static void readColumn(Object entity, ColumnInfo column, Cursor cursor) throws IllegalAccessException {
		int index = cursor.getColumnIndex(column.name);
		if (index < 0 || cursor.isNull(index)) {
			return;
		}
		Field field = column.field;
		Class<?> type = field.getType();
		if (type == int.class || type == Integer.class) {
			field.set(entity, cursor.getInt(index));
		} else if (type == long.class || type == Long.class) {
			field.set(entity, cursor.getLong(index));
		} else if (type == boolean.class || type == Boolean.class) {
			field.set(entity, cursor.getInt(index) != 0);
		} else if (type == float.class || type == Float.class) {
			field.set(entity, cursor.getFloat(index));
		} else if (type == double.class || type == Double.class) {
			field.set(entity, cursor.getDouble(index));
		} else if (type == String.class) {
			field.set(entity, cursor.getString(index));
		}
	}

	/** The value to store for a column: booleans as 1/0, a @Foreign field as the referenced value. */
	private static Object columnValue(ColumnInfo column, Object entity) throws DbException {
		try {
			Object value = column.field.get(entity);
			if (column.foreign != null && value != null) {
				ColumnInfo referenced = tableInfo(value.getClass()).find(column.foreign);
				if (referenced == null) {
					throw new DbException("no column " + column.foreign + " in " + value.getClass().getName());
				}
				value = referenced.field.get(value);
			}
			if (value == null && column.defaultValue.length() > 0) {
				value = column.defaultValue;
			}
			if (value instanceof Boolean) {
				value = ((Boolean) value) ? 1 : 0;
			}
			return value;
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	private static String sqlType(Class<?> type) {
		if (type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == boolean.class || type == Boolean.class) {
			return "INTEGER";
		}
		if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
			return "REAL";
		}
		if (type == String.class) {
			return "TEXT";
		}
		return null;
	}

	private static TableInfo tableInfo(Class<?> entityType) throws DbException {
		synchronized (tableInfos) {
			TableInfo info = tableInfos.get(entityType);
			if (info == null) {
				info = new TableInfo(entityType);
				tableInfos.put(entityType, info);
			}
			return info;
		}
	}

	private static final class ColumnInfo {
		final Field field;
		final String name;
		final String defaultValue;
		/** For a @Foreign field: the column of the referenced entity whose value is stored. */
		final String foreign;

		ColumnInfo(Field field, String name, String defaultValue, String foreign) {
			this.field = field;
			this.name = name;
			this.defaultValue = defaultValue;
			this.foreign = foreign;
			field.setAccessible(true);
		}

		String sqlType() throws DbException {
			if (foreign != null) {
				ColumnInfo referenced = tableInfo(field.getType()).find(foreign);
				return referenced == null ? "INTEGER" : referenced.sqlType();
			}
			return DbUtils.sqlType(field.getType());
		}
	}

	private static final class TableInfo {
		final String tableName;
		final String execAfterTableCreated;
		ColumnInfo id;
		/** Every stored column except the id, superclass fields first. */
		final List<ColumnInfo> columns = new ArrayList<ColumnInfo>();

		TableInfo(Class<?> entityType) throws DbException {
			Table table = entityType.getAnnotation(Table.class);
			if (table != null && table.name().length() > 0) {
				tableName = table.name();
			} else {
				tableName = entityType.getName().replace('.', '_');
			}
			execAfterTableCreated = table == null ? "" : table.execAfterTableCreated().trim();

			List<Class<?>> hierarchy = new ArrayList<Class<?>>();
			for (Class<?> c = entityType; c != null && c != Object.class; c = c.getSuperclass()) {
				hierarchy.add(0, c);
			}
			for (Class<?> c : hierarchy) {
				for (Field field : c.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()
							|| field.getAnnotation(Transient.class) != null
							|| field.getAnnotation(Finder.class) != null) {
						continue;
					}
					Id idAnnotation = field.getAnnotation(Id.class);
					Column column = field.getAnnotation(Column.class);
					Foreign foreign = field.getAnnotation(Foreign.class);
					// A field with none of @Id, @Column or @Foreign is skipped here even when its
					// type could be stored; xUtils also maps such unannotated fields of a
					// supported type to columns.
					if (idAnnotation != null) {
						String name = idAnnotation.column().length() > 0 ? idAnnotation.column() : "id";
						Class<?> type = field.getType();
						// This stub accepts only int or long ids and always declares them INTEGER
						// PRIMARY KEY AUTOINCREMENT; xUtils also takes other id types, such as
						// String, whose value the caller sets.
						if (type != int.class && type != Integer.class && type != long.class && type != Long.class) {
							throw new DbException("@Id field " + field + " must be int or long");
						}
						id = new ColumnInfo(field, name, "", null);
					} else if (column != null) {
						// This stub supports only int, long, boolean, float, double and String
						// columns and throws for any other type; xUtils also converts further
						// types such as Date, short and byte[].
						if (sqlType(field.getType()) == null) {
							throw new DbException("unsupported column type of " + field);
						}
						String name = column.column().length() > 0 ? column.column() : field.getName();
						columns.add(new ColumnInfo(field, name, column.defaultValue(), null));
					} else if (foreign != null) {
						columns.add(new ColumnInfo(field, foreign.column(), "", foreign.foreign()));
					}
				}
			}
			// This stub throws when no field carries @Id; xUtils instead falls back to a field
			// named id or _id.
			if (id == null) {
				throw new DbException("no @Id field in " + entityType.getName());
			}
		}

		ColumnInfo find(String columnName) {
			if (id.name.equals(columnName)) {
				return id;
			}
			for (ColumnInfo column : columns) {
				if (column.name.equals(columnName) && column.foreign == null) {
					return column;
				}
			}
			return null;
		}
	}
}
