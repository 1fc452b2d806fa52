/*
 * Wraps one xUtils DbUtils database behind a process-wide instance that init sets and getInstance
 * returns; getInstance gives null until init runs, and each init call replaces the instance. The
 * instance methods mostly pass straight through and leave DbException to the caller. The static
 * helpers work on any DbUtils handle: they look up tables and columns in sqlite_master and add a
 * missing column with ALTER TABLE, so an older schema can be patched in place. These helpers,
 * execQuery and dropTable catch database errors and signal them through their return value instead
 * of throwing.
 */
package com.jaltavel.contactcenter.db;

import android.content.Context;
import android.database.Cursor;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.ColumnDbType;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.jaltavel.contactcenter.utils.Utils;

import java.util.List;

public class CcDbUtils {
	private static CcDbUtils mInstance = null;
	private DbUtils mDbUtils;
	
	/**
	 * Passing a version and the shared UpgradeListener lets DbUtils hand the database and its old
	 * and new versions to that listener.
	 */
	private CcDbUtils(Context context, String dbName, int dbVersion) {
		mDbUtils = DbUtils.create(context, dbName, dbVersion, UpgradeListener.getInstance());
	}
	
	private CcDbUtils(Context context, String dbName) {
		mDbUtils = DbUtils.create(context, dbName);
	}
	
	public static void init(Context context, String dbName, int dbVersion) {
		mInstance = new CcDbUtils(context, dbName, dbVersion);
	}

	public static void init(Context context, String dbName) {
		mInstance = new CcDbUtils(context, dbName);
	}
	
	/**
	 * Both config methods return this so they can be chained, as in
	 * getInstance().configDebug(true).configAllowTransaction(true).
	 */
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

	/**
	 * Returns null instead of throwing when DbUtils reports a DbException, so callers must check
	 * for null, and they must close any cursor they get.
	 */
	public Cursor execQuery(String sql)  {
		Cursor cursor = null;
		try {
			cursor = mDbUtils.execQuery(sql);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return cursor;
	}
	
	public void deleteById(Class<?> entityType, Object idValue) throws DbException {
		mDbUtils.deleteById(entityType, idValue);
	}

	public boolean saveBindingId(Object entity) throws DbException {
		return mDbUtils.saveBindingId(entity);
	}

	public void saveBindingIdAll(List<?> entities) throws DbException {
		mDbUtils.saveBindingIdAll(entities);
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
	 * Checking existence first makes dropping a table that was never created a no-op.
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
	 * Returns true when sqlite_master has an entry named tableName whose stored CREATE text
	 * contains columnName anywhere, through a LIKE '%name%' substring match. No matching row, a
	 * null cursor or any exception gives false, and the cursor is closed in every case.
	 */
	public static boolean isColumnExist(DbUtils db, String tableName,  
			String columnName)  
	{  
		boolean result = false;
		Cursor cursor = null;  
		String sql = "select * from sqlite_master where name ='" + tableName + 
				"' and sql like '%" + columnName + "%'";
		try  
		{  
			cursor = db.execQuery(sql); 
			if (cursor != null && cursor.moveToFirst()) 
			{  
				result = true;  
			}  
			else 
			{  
				result = false;  
			}  
		} 
		catch (Exception e)  
		{  
			
		} 
		finally  
		{  
			if(null != cursor && !cursor.isClosed())  
			{  
				cursor.close();  
			}  
		}  
		return result;  
	}  

	/**
	 * Expects a number in the first column, such as COUNT(*), and returns the first row's value,
	 * or 0 when there is no row or the query throws DbException.
	 */
	public static int getCount(DbUtils db, String sql)  
	{  
		Cursor cursor=null;  
		int count=0;  
		try {  
			cursor = db.execQuery(sql);  
			if(cursor.moveToNext()){  
				count = cursor.getInt(0);  
			}  
		} catch (DbException e) {  
			e.printStackTrace();  
		}finally{  
			if(null != cursor && !cursor.isClosed())  
			{  
				cursor.close();  
			}  
		}  
		return count;
	}  

	/**
	 * Only rows of type 'table' count, so an index or view with the same name gives false.
	 */
	public static boolean isTableExist(DbUtils db, String tableName)  
	{  
		String sql="SELECT COUNT(*) AS c FROM sqlite_master WHERE type='table' AND name='"+tableName+"'";  
		int count=getCount(db,sql);  
		if(count>0)  
			return true;  
		return false;  
	}  

	/**
	 * Starts from one space and puts a space before each part, so empty parts only add spaces that
	 * SQLite ignores. buildSql("INTEGER", "default 0", "", "") gives "  INTEGER default 0  ".
	 */
	private static String buildSql(String... sqls) {	
		String sql = " ";  
		if (sqls != null) {  
			for (String sqlString : sqls) {  
				sql += " " + sqlString;    
			}  
		}  
		return sql;
	} 

	/**
	 * Returns true when the table does not exist, when the column is already found, or when ALTER
	 * TABLE succeeds; it returns false only when the ALTER statement throws DbException.
	 */
	public static boolean addColumn(DbUtils db, String tableName,  
			String columnName, ColumnDbType columnType, String defaultValue, boolean unique, boolean notNull) 
	{  
		boolean result = false ;  
		if (!isTableExist(db, tableName)) {  
			result = true;
		} else if (isColumnExist(db, tableName, columnName)) {  
			result = true;
		} else {
			String typeString = columnType.toString();
			String defaultString = "";
			if (Utils.isNotNull(defaultValue)) {
				// defaultValue is written verbatim after "default", so a text default must carry
				// its own SQL quotes.
				defaultString = "default " + defaultValue;
			}
			String uniqueString = unique ? "UNIQUE" : "";
			String notNullString = notNull ? "NOT NULL" : "";
			String sql = "ALTER TABLE " + tableName + " ADD COLUMN "  
					+ columnName + buildSql(typeString, defaultString, uniqueString, notNullString);
			try {  
				db.execNonQuery(sql);  
				result = true;  
			} catch (DbException e) {  
				e.printStackTrace();  
			}
		}

		return result;  
	}
	
	public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
		mDbUtils.delete(entityType, whereBuilder);
	}
	
	public static boolean addColumn(DbUtils db, String tableName,  
			String columnName, ColumnDbType columnType, String defaultValue) {
		return addColumn(db, tableName, columnName, columnType, defaultValue, false, false);
	}

	public static CcDbUtils getInstance() {
		return mInstance;
	}
}
