package com.elvotro.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.elvotro.android.lib.Logger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class DBManager {
	Logger logger = Logger.getInstance(DBManager.class);
	private DBOperator helper;
	private SQLiteDatabase db;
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
		// Only the first context is used; later calls return the cached instance and ignore their
		// argument.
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
						sb.append(sb.length() > 0 ? " and " : "");
						sb.append(key);
						// Each key is followed directly by "?", so the key must carry its own
						// operator; for example, {"name=":"a", "LIMIT":"10"} gives where "name=?",
						// args ["a"] and limit "10".
						sb.append("?");
						// Arguments are collected in the same iteration order as the keys, which
						// keeps each "?" matched with its value.
						arr.add((String) params.get(key));
					}
				}
				where = sb.toString();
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
		// Callers get null, not a cursor, when the query throws.
		return null;
	}

	public void closeDB() {
		logger.debug("DBManager --> closeDB");
		this.db.close();
	}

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
		// With a null or empty map the clause stays null, and every row in the table is deleted.
		// LIMIT and similar keys get no special handling here.
		this.db.delete(tableName, whereClause, whereArg);
	}

}
