package com.mf.mpos.pub;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The connect address of the audio mode carries the settings for the phone model as
 * "key=value" pairs joined by ';', for example "setBpsBase=1;sendleading=400".
 */
public class ModelConnectInfo {

	/** The pairs in their order; a part without '=' is skipped. */
	public static Map<String, String> connectparse(String addr) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (addr == null)
			return m;
		// A key given twice keeps its first place but takes its last value.
		for (String part : addr.split(";")) {
			int eq = part.indexOf('=');
			// eq > 0 also skips a part that starts with '=', which has no key.
			if (eq > 0)
				m.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
		}
		return m;
	}

	/** The values in their order, a value that is not a number counting as 0. */
	public static int[] AddressToValue(String addr) {
		Map<String, String> m = connectparse(addr);
		// One entry per distinct key, so a repeated key yields one value.
		int[] values = new int[m.size()];
		int i = 0;
		for (String v : m.values()) {
			try {
				// "setBpsBase=1;sendleading=400" gives {1, 400}; "a=x" gives {0}.
				values[i] = Integer.parseInt(v);
			} catch (NumberFormatException e) {
				values[i] = 0;
			}
			i++;
		}
		return values;
	}
}
