/*
 * Maps beans and string-keyed condition maps onto SQLite queries, inserts, updates and deletes,
 * all through one writable database held by a lazily created singleton. Each condition map becomes
 * a where clause: every key is followed by "?" and joined with " and ", and its value is bound as
 * an argument in the same iteration order. insert reads a bean through its getters, and
 * queryBeanList fills new beans through setters, using the DBBean tables to find primary keys and
 * bean classes. Most methods print exceptions and return 0, null or the rows already collected, so
 * GetInstance must have opened the database first.
 */
package com.elvotro.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.elvotro.android.lib.Logger;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DBManager {
	Logger logger = Logger.getInstance(DBManager.class);
	private DBOperator helper;
	/**
	 * Opened once in the constructor and shared by every operation until closeDB closes it.
	 */
	private SQLiteDatabase db;
	/**
	 * Created by the first GetInstance call, so the Context of any later call is ignored.
	 */
	private static DBManager instance = null;

	private DBManager(Context context) {
		logger.debug("DBManager --> Constructor");
		helper = DBOperator.GetInstance(context);
		try {
			db = helper.getWritableDatabase();
		} catch (Exception e) {
			logger.debug("getWritableDatabase 异常");
			e.printStackTrace();
		}
	}

	public static DBManager GetInstance(Context context) {
		if (instance == null) {
			instance = new DBManager(context);
		}
		return instance;
	}

	/**
	 * The keys LIMIT, GROUPBY, HAVING and ORDERBY set the matching query clauses;
	 * every other key is joined with " and " into the selection, its value bound as argument.
	 */
	private Cursor queryCursor(String tableName, String[] columns, Map params) {
		try {
			String[] whereArgs = null;
			String groupBy = null;
			String orderBy = null;
			String having = null;
			String limit = null;
			String where = null;
			// A null or empty map leaves where and whereArgs null, so the query reads the whole
			// table.
			if (params != null && params.size() > 0) {
				StringBuffer sb = new StringBuffer("");
				ArrayList arr = new ArrayList();
				Iterator iter = params.keySet().iterator();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					if (key.equals("LIMIT")) {
						limit = (String) params.get(key);
					} else if (key.equals("GROUPBY")) {
						groupBy = (String) params.get(key);
					} else if (key.equals("HAVING")) {
						having = (String) params.get(key);
					} else if (key.equals("ORDERBY")) {
						orderBy = (String) params.get(key);
					} else {
						// Keys must carry their own operator: {"id=": "5"} becomes "id=?" with
						// args ["5"], and a second key "age>" gives "id=? and age>?".
						sb.append(sb.length() > 0 ? " and " : "");
						sb.append(key);
						sb.append("?");
						arr.add((String) params.get(key));
					}
				}
				where = sb.toString();
				// When only LIMIT, GROUPBY, HAVING or ORDERBY keys were given, where stays "" and
				// no arguments are bound.
				if (arr.size() > 0) {
					whereArgs = new String[arr.size()];
					arr.toArray(whereArgs);
				}
			}
			return this.db.query(tableName, columns, where, whereArgs, groupBy,
					having, orderBy, limit);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void closeDB() {
		logger.debug("DBManager --> closeDB");
		this.db.close();
	}

	/**
	 * Builds its clause like queryCursor, but every key is a condition; a null or empty map passes
	 * a null clause, which deletes every row, and exceptions are not caught here.
	 */
	public void del(String tableName, Map whereParams) {
		String[] whereArg = null;
		String whereClause = null;
		if (whereParams != null && whereParams.size() > 0) {
			StringBuffer sb = new StringBuffer("");
			whereArg = new String[whereParams.size()];
			int i = 0;
			for (Iterator iter = whereParams.keySet().iterator(); iter
					.hasNext();) {
				String key = (String) iter.next();
				sb.append(sb.length() > 0 ? " and " : "");
				sb.append(key);
				sb.append("?");
				whereArg[i] = ((String) whereParams.get(key));
				i++;
			}
			whereClause = sb.toString();
		}
		this.db.delete(tableName, whereClause, whereArg);
	}

	/**
	 * Returns the new row id from SQLiteDatabase.insert, which is -1 when SQLite rejects the row,
	 * or 0 when a reflective step throws.
	 */
	public long insert(String table, Object bean) {
		logger.error("开始插入数据++++++++++++++++");
		long result = 0;
		try {
			Field[] fields = bean.getClass().getDeclaredFields();
			ContentValues values = new ContentValues();
			Class clz = bean.getClass();
			for (Field field : fields) {
				// 主键字段不写入
				if (!(DBBean.primaryKey.containsKey(table) && DBBean.primaryKey
						.get(table).equals(field.getName()))) {
					// The getter name comes from the field name, e.g. "playtime" gives
					// "getPlaytime"; a missing public getter throws and aborts the whole insert.
					StringBuffer name = new StringBuffer("get");
					name.append(field.getName().substring(0, 1)
							.toUpperCase());
					name.append(field.getName().substring(1));

					Method method = clz.getMethod(name.toString());
					// The branch picks the ContentValues.put overload for the field's primitive
					// type; any other field type is cast to String, and a non-String value throws
					// and aborts the insert.
					if (field.getType().equals(float.class)) {
						Float value = (Float) method.invoke(bean);
						values.put(field.getName(), value);
					} else if (field.getType().equals(boolean.class)) {
						Boolean value = (Boolean) method.invoke(bean);
						values.put(field.getName(), value);
					} else if (field.getType().equals(int.class)) {
						Integer value = (Integer) method.invoke(bean);
						values.put(field.getName(), value);
					} else if (field.getType().equals(long.class)) {
						// The long is stored as a Long, so its full value reaches the column.
						Long value = (Long) method.invoke(bean);
						values.put(field.getName(), value);
					} else {
						String value = (String) method.invoke(bean);
						values.put(field.getName(), value);
					}
				}
			}

			result = db.insert(table, null, values);
			logger.debug("数据插入成功---------------------------------------" + result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Selects all columns and builds one bean per row, using the class named for the table in
	 * DBBean.needInitTables and its public no-argument constructor.
	 */
	public List queryBeanList(String table, Map cond) {
		List result = new ArrayList();
		Cursor cur = queryCursor(table, new String[] { "*" }, cond);
		if (cur != null) {
			try {
				Class clz = Class.forName((String) DBBean.needInitTables
						.get(table));
				Constructor dbc = clz.getConstructor();
				clz.getDeclaredFields();
				cur.moveToFirst();
				String columName, columValue;
				while (cur.isAfterLast() == false) {
					Object dbBean = dbc.newInstance();
					StringBuffer buff = null;
					for (int i = 0; i < cur.getColumnCount(); i++) {
						buff = new StringBuffer("set");
						columName = cur.getColumnName(i);
						// Every column is read as text and converted by the field's type, so a
						// column must match a public field and have a public setter named "set"
						// plus its capitalised name.
						columValue = cur.getString(i);
						Field temp = clz.getField(columName);
						buff.append(columName.substring(0, 1).toUpperCase());
						buff.append(columName.substring(1));
						if (temp.getType().equals(float.class)) {
							Method method = clz.getMethod(buff.toString(),
									float.class);
							method.invoke(dbBean, Float.parseFloat(columValue));
						} else if (temp.getType().equals(boolean.class)) {
							Method method = clz.getMethod(buff.toString(),
									boolean.class);
							// Only "0" maps to false; any other text maps to true.
							method.invoke(
									dbBean,
									columValue.equals("0") ? false : true);
						} else if (temp.getType().equals(int.class)) {
							Method method = clz.getMethod(buff.toString(),
									int.class);
							method.invoke(dbBean,
									Integer.parseInt(columValue));
						} else if (temp.getType().equals(long.class)) {
							Method method = clz.getMethod(buff.toString(),
									long.class);
							method.invoke(dbBean,
									Long.parseLong(columValue));
						} else {
							Method method = clz.getMethod(buff.toString(),
									String.class);
							method.invoke(dbBean, columValue);
						}
					}
					result.add(dbBean);
					cur.moveToNext();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cur.close();
			}
		}
		return result;
	}

	public List queryDBParameterList(Map cond) {
		List result = new ArrayList();
		// Reads TB_PHONE_PARAMETER, and the indexes 0 to 15 below follow the order of names in
		// this column list, each read as a string.
		Cursor cur = queryCursor("TB_PHONE_PARAMETER",
				new String[] { "OSname,"
						+ "decodeprm,headlength,inSampleF,isSoundeffect,lastreading,"
						+ "modelnumber,oldInSampleF,oldOutSampleF,oldSendspeed,"
						+ "outSampleF,pausestype,playtime,sendspeed,"
						+ "streamVolume,streamVolumeflags" }, cond);
		if (cur != null) {
			try {
				cur.moveToFirst();
				while (cur.isAfterLast() == false) {
					DBParameter dbBean = new DBParameter();
					dbBean.setOSname(cur.getString(0));
					dbBean.setDecodeprm(cur.getString(1));
					dbBean.setHeadlength(cur.getString(2));
					dbBean.setInSampleF(cur.getString(3));
					dbBean.setIsSoundeffect(cur.getString(4));
					dbBean.setLastreading(cur.getString(5));
					dbBean.setModelnumber(cur.getString(6));
					dbBean.setOldInSampleF(cur.getString(7));
					dbBean.setOldOutSampleF(cur.getString(8));
					dbBean.setOldSendspeed(cur.getString(9));
					dbBean.setOutSampleF(cur.getString(10));
					dbBean.setPausestype(cur.getString(11));
					dbBean.setPlaytime(cur.getString(12));
					dbBean.setSendspeed(cur.getString(13));
					dbBean.setStreamVolume(cur.getString(14));
					dbBean.setStreamVolumeflags(cur.getString(15));
					result.add(dbBean);
					cur.moveToNext();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cur.close();
			}
		}
		return result;
	}

	// 数据更新
	public long update(String table, ContentValues values, Map cond) {
		long result = 0;
		try {
			StringBuffer whereClause = null;
			String[] whereArgs = null;

			if (cond != null && cond.size() > 0) {
				whereClause = new StringBuffer("");
				whereArgs = new String[cond.size()];
				Iterator it = cond.keySet().iterator();
				String tempKey;
				// Starting at -1 and incrementing first puts the first argument at index 0.
				int index = -1;
				while (it.hasNext()) {
					index++;
					whereClause.append(whereClause.length() > 0 ? " and " : "");
					// 取出对应key值的字段名称
					tempKey = (String) it.next();
					whereClause.append(tempKey);
					whereClause.append("?");
					whereArgs[index] = (String) cond.get(tempKey);
				}
			}

			// whereClause stays null when no conditions were given, which SQLite treats as no
			// filter.
			result = db.update(table, values,
					whereClause == null ? null : whereClause.toString(), whereArgs);
			logger.debug("更新数据成功" + result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Copies each entry into ContentValues as a String; this loop is outside any try, so a
	 * non-String value throws to the caller.
	 */
	public long update(String table, Map value, Map cond) {
		ContentValues values = new ContentValues();
		Iterator it = value.keySet().iterator();
		String tempKey;
		while (it.hasNext()) {
			tempKey = (String) it.next();
			values.put(tempKey, (String) value.get(tempKey));
		}
		return this.update(table, values, cond);
	}
}
