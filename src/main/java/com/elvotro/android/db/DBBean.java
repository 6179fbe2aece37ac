package com.elvotro.android.db;

import java.util.HashMap;
import java.util.Map;

/**
 * The tables DBManager works on: each table's bean class, and the auto-increment key that
 * insert leaves to the database.
 */
public class DBBean {
	/**
	 * Both maps are keyed by table name; a new table needs an entry in each.
	 */
	public static final Map primaryKey = new HashMap();
	public static final Map needInitTables = new HashMap();

	static {
		primaryKey.put("TB_PHONE_PARAMETER", "id");
		needInitTables.put("TB_PHONE_PARAMETER", DBParameter.class.getName());
	}
}
