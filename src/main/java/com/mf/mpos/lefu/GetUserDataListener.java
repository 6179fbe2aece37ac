/*
 * Receives the user data as one string, or an error.
 */
package com.mf.mpos.lefu;

public interface GetUserDataListener extends IOnError {
    void onGetUserDataSucc(String userData);
}
