/*
 * Wraps one xUtils DbUtils behind a static instance that init creates and getInstance returns, so
 * getInstance gives null until init runs, and a second init replaces the first. The instance
 * methods pass straight through to that DbUtils, and the two config methods return this so calls
 * can be chained. The static helpers take a DbUtils argument instead, so schema code that holds
 * only the raw DbUtils can check for tables and columns and add missing columns; addColumn builds
 * on isTableExist, isColumnExist and buildSql.
 */
package com.jaltavel.callcenter.db;

import android.content.Context;
import android.database.Cursor;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.ColumnDbType;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.jaltavel.callcenter.utils.Utils;

import java.util.List;

public class CcDbUtils {

    private DbUtils mDbUtils;

    private static CcDbUtils mInstance = null;

    /**
     * Passing a version together with the shared UpgradeListener lets DbUtils hand version changes
     * to that listener.
     */
    private CcDbUtils(Context context, String dbName, int dbVersion) {
        mDbUtils = DbUtils.create(context, dbName, dbVersion, UpgradeListener.getInstance());
    }

    /**
     * No version is given, so no upgrade listener is attached.
     */
    private CcDbUtils(Context context, String dbName) {
        mDbUtils = DbUtils.create(context, dbName);
    }

    public static void init(Context context, String dbName, int dbVersion) {
        mInstance = new CcDbUtils(context, dbName, dbVersion);
    }

    public static void init(Context context, String dbName) {
        mInstance = new CcDbUtils(context, dbName);
    }

    public CcDbUtils configAllowTransaction(boolean allowTransaction) {
        mDbUtils.configAllowTransaction(allowTransaction);
        return this;
    }

    public CcDbUtils configDebug(boolean debug) {
        mDbUtils.configDebug(debug);
        return this;
    }

    public <T> List<T> findAll(Selector selector) throws DbException {
        return mDbUtils.findAll(selector);
    }

    public void execNonQuery(String sql) throws DbException {
        mDbUtils.execNonQuery(sql);
    }

    public void deleteById(Class<?> entityType, Object idValue) throws DbException {
        mDbUtils.deleteById(entityType, idValue);
    }

    public boolean saveBindingId(Object entity) throws DbException {
        return mDbUtils.saveBindingId(entity);
    }

    public void update(Object entity, String... updateColumnNames) throws DbException {
        mDbUtils.update(entity, updateColumnNames);
    }

    public <T> T findFirst(Selector selector) throws DbException {
        return mDbUtils.findFirst(selector);
    }

    public <T> T findById(Class<T> entityType, Object idValue) throws DbException {
        return mDbUtils.findById(entityType, idValue);
    }

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return mDbUtils.findAll(entityType);
    }

    public void updateAll(List<?> entities, String... updateColumnNames) throws DbException {
        mDbUtils.updateAll(entities, updateColumnNames);
    }

    /**
     * Checks for the table first, so dropping a table that is absent does nothing; a DbException
     * is printed and swallowed, and the caller gets no sign of it.
     */
    public void dropTable(Class<?> entityType) {
        try {
            if (mDbUtils.tableIsExist(entityType))
                mDbUtils.dropTable(entityType);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches sqlite_master rows named tableName whose stored CREATE text contains columnName
     * anywhere, so the answer comes from a text match on the schema and not from a column list;
     * any matching row gives true, and a failed query gives false.
     */
    public static boolean isColumnExist(DbUtils db, String tableName, String columnName) {
        boolean ret = false;
        Cursor cursor = null;
        String sql = "select * from sqlite_master where name ='" + tableName + "' and sql like '%"
                + columnName + "%'";
        try {
            cursor = db.execQuery(sql);
            if (cursor != null && cursor.moveToFirst()) {
                ret = true;
            } else {
                ret = false;
            }
        } catch (Exception e) {
            // a failed query counts as "column not found"
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return ret;
    }

    /**
     * Reads the integer in the first column of the first row, so sql must be a query whose first
     * column is numeric, such as a COUNT; no rows or a DbException give 0.
     */
    public static int getCount(DbUtils db, String sql) {
        Cursor cursor = null;
        int ret = 0;
        try {
            cursor = db.execQuery(sql);
            if (cursor.moveToNext()) {
                ret = cursor.getInt(0);
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return ret;
    }

    /**
     * Counts sqlite_master entries of type table with exactly this name; any count above 0 means
     * the table exists.
     */
    public static boolean isTableExist(DbUtils db, String tableName) {
        String sql = "SELECT COUNT(*) AS c FROM sqlite_master WHERE type='table' AND name='"
                + tableName + "'";
        return getCount(db, sql) > 0;
    }

    /**
     * Starts from one space and puts a space before every part, so empty parts still leave spaces:
     * ("TEXT", "", "", "NOT NULL") gives "  TEXT   NOT NULL", which SQLite accepts. A null array
     * gives " ".
     */
    private static String buildSql(String... sqls) {
        String sql = " ";

        if (sqls != null) {
            for (String temp : sqls) {
                sql += " " + temp;
            }
        }
        return sql;
    }

    /**
     * Returns true both when nothing needs doing (missing table, column already present) and when
     * the ALTER succeeds; only a failed ALTER gives false. The do-while(false) runs once and
     * serves as a block that break can leave early.
     */
    public static boolean addColumn(DbUtils db, String tableName, String columnName,
            ColumnDbType columnType, String defaultValue, boolean unique, boolean notNull) {
        boolean ret = true;
        do {
            if (!isTableExist(db, tableName)) {
                break;
            }

            if (isColumnExist(db, tableName, columnName)) {
                break;
            }
            String type = columnType.toString();
            String defaultV = "";
            if (Utils.isNotNull(defaultValue)) {
                // defaultValue is inserted verbatim, so text defaults must carry their own SQL
                // quotes.
                defaultV = "default " + defaultValue;
            }
            String tmpUnique = "";
            if (unique) {
                tmpUnique = "UNIQUE";
            }
            String tempNotNull = "";
            if (notNull) {
                tempNotNull = "NOT NULL";
            }

            // Example: table "t", column "c", TEXT, default "'x'", notNull true gives "ALTER TABLE
            // t ADD COLUMN c  TEXT default 'x'  NOT NULL".
            String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName
                    + buildSql(type, defaultV, tmpUnique, tempNotNull);
            // ret is cleared just before the ALTER, so only a thrown DbException leaves it false.
            ret = false;
            try {
                db.execNonQuery(sql);
                ret = true;
            } catch (DbException e) {
                e.printStackTrace();
            }
        } while (false);
        return ret;
    }

    public static boolean addColumn(DbUtils db, String tableName, String columnName,
            ColumnDbType columnType, String defaultValue) {
        return addColumn(db, tableName, columnName, columnType, defaultValue, false, false);
    }

    public static CcDbUtils getInstance() {
        return mInstance;
    }
}
