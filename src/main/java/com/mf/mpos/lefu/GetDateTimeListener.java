/*
 * Receives the reader's date and time as text, or an error.
 */
package com.mf.mpos.lefu;

public interface GetDateTimeListener extends IOnError {
    void onGetDateTimeSucc(String dateTime);
}
