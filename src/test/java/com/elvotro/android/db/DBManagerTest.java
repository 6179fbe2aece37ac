/*
 * Runs DBManager on the Robolectric application against TB_PHONE_PARAMETER, covering insert, query
 * by condition map, update, ordered and limited query, and delete. Conditions are passed as a map
 * whose keys carry the column with its operator, plus the special keys ORDERBY and LIMIT.
 */
package com.elvotro.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

	@Test
	public void storesQueriesUpdatesAndDeletesPhoneParameters() {
		DBManager db = DBManager.GetInstance(RuntimeEnvironment.getApplication());
		String table = "TB_PHONE_PARAMETER";
		DBParameter p = new DBParameter();
		p.setOSname("android");
		p.setModelnumber("M1");
		p.setStreamVolume("7");
		// The same DBParameter is inserted twice with only the model number changed. The asserts
		// expect the ids 1 then 2, and read.id later matches 2, so the test relies on an empty
		// table at the start.
		assertEquals(1, db.insert(table, p));
		p.setModelnumber("M2");
		assertEquals(2, db.insert(table, p));

		Map byModel = new HashMap();
		// The key is the column name with "=" attached and the value is the operand. The same map
		// picks the M2 row for the query, update and delete below.
		byModel.put("modelnumber=", "M2");
		List beans = db.queryBeanList(table, byModel);
		assertEquals(1, beans.size());
		DBParameter read = (DBParameter) beans.get(0);
		assertEquals(2, read.id);
		assertEquals("android", read.OSname);
		assertEquals("7", read.streamVolume);

		assertEquals(1, db.update(table, Collections.singletonMap("streamVolume", "9"), byModel));
		List params = db.queryDBParameterList(byModel);
		assertEquals(1, params.size());
		assertEquals("9", ((DBParameter) params.get(0)).getStreamVolume());
		assertEquals("M2", ((DBParameter) params.get(0)).getModelnumber());

		Map limited = new HashMap();
		limited.put("OSname=", "android");
		// Both rows have OSname android, so ordering by id descending and limiting to 1 leaves
		// only the newer M2 row (id 2).
		limited.put("ORDERBY", "id desc");
		limited.put("LIMIT", "1");
		assertEquals("M2", ((DBParameter) db.queryDBParameterList(limited).get(0)).getModelnumber());

		db.del(table, byModel);
		assertTrue(db.queryBeanList(table, byModel).isEmpty());
		// A null condition returns every row, so after M2 is deleted only the M1 row is left.
		assertEquals(1, db.queryBeanList(table, null).size());
	}
}
