/*
 * Sends parameter maps as JSON POST bodies to three server paths through one shared WebAPI
 * instance. Each public call first applies any server address stored under "HTTP", then converts
 * the map to a JSON string, posts it and returns the response string. getInstance returns a shared
 * instance, though the public constructor lets callers make others with their own WebAPI.
 */
package com.zaldalia.p27.lib.WebAPI;

import android.content.Context;

import com.zaldalia.p27.lib.util.Global;
import com.zaldalia.p27.lib.util.SharedFile;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceImp extends BaseClass {

    private WebAPI webAPI;
    /**
     * Built when the class loads, so every getInstance call returns this same object.
     */
    private static final ServiceImp serviceImp = new ServiceImp();

    public ServiceImp() {
        webAPI = new WebAPI();
    }


    public static ServiceImp getInstance() {
        return serviceImp;
    }

    /**
     * A null map gives an empty string rather than "{}"; for example {"ver"="2"} becomes
     * {"ver":"2"}.
     */
    private String mapToJson(Map<String, String> paramaters) throws JSONException {
        if (paramaters == null) {
            return "";
        } else {
            JSONObject jsonObject = new JSONObject();
            for (String key : paramaters.keySet()) {
                jsonObject.put(key, paramaters.get(key));
            }
            return jsonObject.toString();
        }

    }


    // Overrides the server address when one is stored under "HTTP"
    private void setHttp(Context context) {
        String data = SharedFile.getStringData(context, "HTTP");
        // An empty stored value leaves the address already set on webAPI, including one set by an
        // earlier call.
        if (!Global.isEmpty(data)) {
            webAPI.setIp(data);
        }
    }


    public String onCheck21(Context context, Map<String, String> params) {
        setHttp(context);
        String json;
        try {
            json = mapToJson(params);
        } catch (JSONException e) {
            e.printStackTrace();
            json = "";
        }

        return webAPI.onPostEntity(check21, json);
    }


    public String onNotify(Context context, Map<String, String> params) {
        setHttp(context);
        String json;
        try {
            json = mapToJson(params);
        } catch (JSONException e) {
            e.printStackTrace();
            json = "";
        }

        return webAPI.onPostEntity(notify, json);
    }

    public String onUpgrade(Context context, Map<String, String> params) {
        setHttp(context);
        String json;
        try {
            json = mapToJson(params);
        } catch (JSONException e) {
            e.printStackTrace();
            json = "";
        }

        return webAPI.onPostEntity(upgrade, json);
    }
}
