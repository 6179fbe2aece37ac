/*
 * Runs a firmware upgrade in the background. doInBackground reads the stored "UPGRADE" data,
 * announces the firmware to the device with get1F02 and then sends its hex text in 1024-character
 * chunks through sendBinData. While sending it publishes progress in bytes, which onProgressUpdate
 * passes to the callback. onPostExecute clears controller.isTransfering and hands the final
 * response map to handleUploadResult. That method maps the device's status code, calls onSuccess
 * or onFail and starts a ResultUploadTask thread with a summary. In every response map the status
 * code is stored under the key "0000".
 */
package com.zaldalia.p27.lib.swiper;

import android.os.AsyncTask;

import com.zaldalia.p27.lib.inter.IResult;
import com.zaldalia.p27.lib.model.UpGradeEntity;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.zaldalia.p27.lib.util.SharedFile;

import java.util.HashMap;
import java.util.Map;

class FirmwareUploadTask extends AsyncTask
{
    final CDcSwiperController controller;
    private final IResult callback;

    FirmwareUploadTask(CDcSwiperController cdcSwiperController, IResult callback)
    {
        this.controller = cdcSwiperController;
        this.callback = callback;
    }

    // Sends the index-th chunk of the hex firmware data; the last chunk may be shorter.
    private Map<String, String> sendChunk(int chunkSize, String data, int index) {
        // Chunk index covers characters index*size up to (index+1)*size. For a length of 2500 and
        // a size of 1024, chunk 2 is characters 2048 to 2500.
        if (data.length() > (index + 1) * chunkSize) {
            return this.controller.mBlueManager.sendBinData(data.substring(index * chunkSize, (index + 1) * chunkSize));
        }
        return this.controller.mBlueManager.sendBinData(data.substring(index * chunkSize, data.length()));
    }

    private void handleUploadResult(Map result, IResult callback) {
        Map result_params = new HashMap();

        String stretcode = (String)result.get("0000");

        //从结果中获取返回码
        String str;
        // Device code "0007" maps to "10001", and "4130" to "4135" map to "10002" to "10007". Any
        // other code maps to "", including success "0000", whose result is replaced below.
        if (stretcode.equals("0007")) {
            str = "10001";
        }
        else if (stretcode.equals("4130")) {
            str = "10002";
        }
        else if (stretcode.equals("4131")) {
            str = "10003";
        }
        else if (stretcode.equals("4132")) {
            str = "10004";
        }
        else if (stretcode.equals("4133")) {
            str = "10005";
        }
        else if (stretcode.equals("4134")) {
            str = "10006";
        }
        else if (stretcode.equals("4135")) {
            str = "10007";
        }
        else {
            str = "";
        }

        // These are the defaults for a failure: the serial from stored "SN", isEnc "0" and an
        // empty encTkey.
        result_params.put("sn", SharedFile.getStringData(this.controller.mContext, "SN"));
        result_params.put("isEnc", "0");
        result_params.put("encTkey", "");
        result_params.put("result", str);

        //返回码是成功
        if ("0000".equals(stretcode)) {
            // On success the result and encTkey come from response keys "02" and "03", and the
            // stored data is cleared only after onSuccess returns.
            result_params.put("result", (String)result.get("02"));
            result_params.put("encTkey", (String)result.get("03"));
            result_params.put("isEnc", "1");
            callback.onSuccess();

            SharedFile.clear(this.controller.mContext);

        } else {//返回码是失败
            callback.onFail(stretcode);
        }

        // The summary is sent on its own thread in both outcomes, after the callback has run.
        new Thread(new ResultUploadTask(this, result_params)).start();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        int chunkSize = 1024;
        String upgradeData = SharedFile.getStringData(this.controller.mContext, "UPGRADE");
        UpGradeEntity entity = new UpGradeEntity(upgradeData);
        String firmwareData = entity.getEncFirmwareData();
        int dataLength = firmwareData.length();
        // The first argument is the firmware size in bytes, half the hex length. It is sent before
        // any chunk.
        Map response = this.controller.mBlueManager.get1F02(entity.getEncFirmwareData().length() / 2, entity.getDataLength(), entity.getSignData(), entity.getVersion(), entity.getFileSHA1());
        // When checkError is false for the 1F02 status, the stored data is cleared and that
        // response becomes the result without any chunk being sent.
        if(!this.controller.checkError((String)response.get("0000"))) {
            SharedFile.clear(this.controller.mContext);
            return response;
        } else {
            // Two hex characters make one byte, so total and all progress values count bytes.
            int total = dataLength / 2;
            this.publishProgress(new Object[]{Integer.valueOf(0), Integer.valueOf(total)});
            int chunkCount;
            int index;
            // Ceiling division: 2500 characters give 3 chunks, while 2048 give exactly 2.
            if (dataLength % chunkSize > 0) {
                chunkCount = dataLength / chunkSize + 1;
            } else {
                chunkCount = dataLength / chunkSize;
            }

            index = 0;

            Map chunkResult;
            for(chunkResult = null; index < chunkCount; ++index) {
                chunkResult = this.sendChunk(chunkSize, firmwareData, index);
                String code = (String)chunkResult.get("0000");
                if("0000".equals(code)) {
                    // sent counts hex characters up to this chunk, and halving it gives bytes. For
                    // 2500 characters, chunk 0 reports 512 of 1250 and the last chunk reports 1250
                    // of 1250.
                    int sent = (index + 1) * 1024;
                    if(firmwareData.length() > sent) {
                        this.publishProgress(new Object[]{Integer.valueOf(sent / 2), Integer.valueOf(total)});
                    } else {
                        this.publishProgress(new Object[]{Integer.valueOf(total), Integer.valueOf(total)});
                    }

                    DCCharUtils.showLog("CDcSwiperControll", "------------" + index);
                } else {
                    // 3045: resend the same chunk
                    if("3045".equals(code)) {
                        // The decrement cancels the loop's ++index, so the same chunk is resent
                        // for as long as the device answers "3045".
                        --index;
                        continue;
                    }

                    // Both paths return, so any other code stops the upload with that chunk's
                    // response.
                    if(this.controller.checkError((String)chunkResult.get("0000"))) {
                        return chunkResult;
                    }

                    return chunkResult;
                }
            }

            // After all chunks this is the last response. Empty firmware data gives 0 chunks and
            // null, which onPostExecute skips because null is not a Map, so the callback is never
            // called.
            return chunkResult;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // The flag is cleared whatever the result, before the callback runs.
        this.controller.isTransfering = false;
        if(result instanceof Map) {
            Map resultMap = (Map)result;
            this.handleUploadResult(resultMap, this.callback);
        }

    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        super.onProgressUpdate(values);
        // values is the pair published above: bytes done, then total bytes.
        this.callback.onProgress(Integer.parseInt(values[0].toString()), Integer.parseInt(values[1].toString()));
    }
}
