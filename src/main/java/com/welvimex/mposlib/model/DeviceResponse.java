/*
 * Pairs a Response with an integer status, which setStatus writes and getStatus reads back.
 */
package com.welvimex.mposlib.model;

import com.welvimex.mposlib.response.Response;

public class DeviceResponse {

    private Response response;
    private int status;

    public Response getResponse() {
        return response;
    }

    public void setStatus(int i) {
        this.status = i;
    }

    public int getStatus() {
        return status;
    }
}
