/*
 * Supplies 16-bit samples either from a microphone recorder or from a file, depending on a mode
 * shared by all instances. Mode, file path and the open file stream are static, so setFilePath and
 * setMode affect every AudioSource. The recorder and the byte buffer belong to each instance. read
 * returns the number of shorts written into the caller's buffer, or 0 when nothing could be read
 * or the mode is neither constant.
 */
package com.cylalix.audio.driver.core.input2;

import com.cylalix.audio.driver.core.V.audio.AudioRecorder;
import com.cylalix.audio.driver.core.V.audio.AudioUtils;
import com.cylalix.audio.driver.core.V.util.ByteUtil;
import com.cylalix.audio.driver.core.V.util.Logger;

import java.io.FileInputStream;
import java.io.IOException;

//音频输入 麦克风录制或者从文件读取
public class AudioSource {
    private static String TAG = "DataInput";
    public static final int MODE_RECORD = 0;
    public static final int MODE_FILE = 1;
    private static int mode = 0;
    private static String filePath;
    private static FileInputStream fileStream;
    private  AudioRecorder recorder=null;
    private  byte[] readBuffer=new byte[4096];

    public static void setMode(int cmode) {
        mode = cmode;
    }

    /**
     * Opens the stream at once, closing any previous one first. If opening fails, the stream is
     * left null, and file reads then log and return 0.
     */
    public static void setFilePath(String path) {
        filePath = path;
        try {
            if(fileStream!=null){
                fileStream.close();
            }
            fileStream = new FileInputStream(filePath);
        } catch (Exception e) {
            Logger.info(TAG,"创建fileinput失败");
            e.printStackTrace();
            fileStream=null;
        }
    }

    public static int getMode() {
        return mode;
    }


    /**
     * Fetches a recorder if none is held and starts it only when getState() reports 1; any other
     * state counts as ready without a start. Returns false if no recorder can be obtained or if
     * start throws.
     */
    private boolean prepareRecorder(){
        if(recorder==null&&!ensureRecorder()){
            Logger.warn(TAG,"audioRecord is null!");
            return false;
        }
        // The short-circuit above guarantees recorder is non-null here.
        if (recorder.getState() == 1) {
            try {
                recorder.start();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }
    public int read(short[] buffer, int offset, int size){
        int readSize=0;
        if(mode==MODE_RECORD){
            //录音模式
            if(prepareRecorder()) {
                readSize = recorder.read(buffer, offset, size);
            }
        }else if(mode==MODE_FILE){
            try {
                if(fileStream!=null) {
                    // Reads two bytes per short, capped at buffer.length and readBuffer.length, so
                    // size 1024 asks for 2048 bytes. An odd trailing byte is dropped.
                    int needRead=Math.min(size*2>buffer.length?buffer.length:size*2, readBuffer.length);
                    int byteRead= fileStream.read(readBuffer, 0, needRead);
                    // At end of file nothing is written and readSize stays 0, as it also does
                    // after an IOException.
                    if(byteRead!=-1){
                        int end=offset;
                        for(int i=0;i<byteRead/2;i++){
                            // Each pair of bytes becomes one short through ByteUtil.bytesToShort,
                            // written into the buffer from offset onward.
                            buffer[end++]=ByteUtil.bytesToShort(readBuffer[i*2], readBuffer[i*2+1]);
                        }
                        readSize=end-offset;
                    }
                }else{
                    Logger.info(TAG,"fis is null!");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return readSize;
    }

    public AudioRecorder getRecorder() {
        return recorder;
    }

    /**
     * Replaces the held recorder unconditionally, while ensureRecorder fetches one only when none
     * is held.
     */
    public void resetRecorder() {
        this.recorder=AudioUtils.getRecorder();
    }

    public boolean ensureRecorder() {
        if(recorder==null){
            recorder=AudioUtils.getRecorder();
        }
        return recorder!=null;
    }
}
