package com.cylalix.bluetooth.manage.util;

import android.content.Context;
import android.os.Build;

import com.cylalix.bluetooth.util.ConfigUtils;

import java.util.ArrayList;
import java.util.List;

public class XmlUtil {
	/**
	 * The entries for this phone's model in the list downloadNetParams stored; null when none was
	 * stored.
	 */
	@SuppressWarnings("unchecked")
	public static List<BtConfigBean> getCurrentModelList(Context context) {
		List<BtConfigBean> all = (List<BtConfigBean>) ConfigUtils.readConfig(context, "mobileConfigs");
		if (all == null) {
			return null;
		}
		List<BtConfigBean> current = new ArrayList<BtConfigBean>();
		for (BtConfigBean config : all) {
			// The model is matched ignoring case, and an entry with no model never matches. When a
			// list is stored but has nothing for this model, the result is empty, not null.
			if (Build.MODEL.equalsIgnoreCase(config.getModel())) {
				current.add(config);
			}
		}
		return current;
	}
}
