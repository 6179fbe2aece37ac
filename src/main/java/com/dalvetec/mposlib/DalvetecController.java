/*
 * Bridges the InteractiveListener calls to a card transaction module, a receipt printer helper and
 * the Sunmi payment kernel, and also offers two static helpers that re-encode bitmaps as JPEG.
 * getInstance builds one controller lazily; the module, printer and listener sit in static fields
 * that the constructor fills again. The module is also published as PublicInformation.tp, which
 * reset uses. trade checks its input, stores the serial, UI listener and a six-character random
 * value in PublicInformation, then prepares the transaction and starts the card check. Checked
 * failures leave the interface methods unchecked through sneakyThrow.
 */
package com.dalvetec.mposlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.rennemex.jfpalpay.pos.interactive.InteractiveListener;
import com.rennemex.jfpalpay.pos.interactive.UIStateListener;
import com.sunmi.pay.hardware.aidl.system.BasicOpt;
import com.test.printertestdemo.WoyouPrinter;
import com.dalvetec.module.TransactionProcess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import sunmi.paylib.SunmiPayKernel;

public class DalvetecController implements InteractiveListener {

    private SunmiPayKernel mSunmiPayKernel;
    private static BasicOpt mBasicOpt;
    private SunmiPayKernel.ConnCallback mConnCallback = new SunmiPayKernel.ConnCallback() {
        @Override
        public void onServiceConnected() {
        }

        @Override
        public void onServiceDisconnected() {
        }
    };

    private static DalvetecController controller = null;
    private static boolean refDL = false;
    private static TransactionProcess secModule;
    private Context context;
    private static WoyouPrinter printModeUtil;
    private final String TAG = DalvetecController.class.getName();
    private final boolean debug = false;
    private static CTransactionListener moduleProcess;

    /**
     * Encodes at quality 100 and, if that exceeds 1024 KB, re-encodes once at 80, then decodes the
     * bytes at full size and passes the result to compressImage for further quality reduction.
     */
    public static Bitmap compressScale(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //把压缩后的数据存放到baos中
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // Integer KB count: 1,300,000 bytes gives 1269, which is over 1024, so the re-encode at 80
        // runs.
        int leng = (int) (baos.toByteArray().length / 1024);
        if (leng > 1024) {
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        }
        /*第一次只读取图片尺寸信息*/
        ByteArrayInputStream isBm = new ByteArrayInputStream(
                baos.toByteArray());
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // A bounds-only pass fills outWidth and outHeight without allocating pixels; the flag must
        // be cleared before the real decode or that decode returns no bitmap.
        newOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(isBm, null, newOpts);
        newOpts.inJustDecodeBounds = false;
        int oldWidth = newOpts.outWidth;//获得图片的原始宽
        float ratioW = 268.0f;
        float fileWidth = (float) (oldWidth);
        if (fileWidth > ratioW) {
        }
        //重新生成image
        int nSampleSize = 1;
        // A sample size of 1 decodes at full resolution, so no scaling happens here.
        newOpts.inSampleSize = nSampleSize;
        bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, newOpts);
        bitmap = compressImage(bitmap);
        return bitmap;
    }

    //质量压缩 目标是不超过1024KB
    public static Bitmap compressImage(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        int quality = 100;
        image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        //循环判断如果压缩后图片是否大于1024kb,大于继续压缩
        while (baos.toByteArray().length / 1024 > 1024) {
            //重置baos即清空baos
            baos.reset();
            //每次都减少10
            quality -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        //把压缩后的数据baos存放到ByteArrayInputStream中
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        //把ByteArrayInputStream数据生成图片
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
        return bitmap;
    }

    /**
     * Synchronized, so concurrent first calls build only one controller; later calls ignore their
     * context and return the first instance.
     */
    public static synchronized DalvetecController getInstance(Context context) {

        if (controller == null) {
            // The Dalvetec module is set up here and again in the constructor, so both singletons
            // are fetched twice on first use; each step must stay safe to repeat.
            refDL = !refDL;
            moduleProcess = new CTransactionListener();
            secModule = TransactionProcess.getInstance(context, moduleProcess);
            secModule.setModule(886123456);
            PublicInformation.tp = secModule;
            printModeUtil = WoyouPrinter.getInstance();
            controller = new DalvetecController(context);
        }

        return controller;
    }

    /**
     * Public, so a direct call also replaces the shared static module, listener and printer that
     * the singleton uses.
     */
    public DalvetecController(Context context) {
        this.context = context;
        moduleProcess = new CTransactionListener();
        secModule = TransactionProcess.getInstance(this.context, moduleProcess);
        secModule.setModule(886123456);
        PublicInformation.tp = secModule;
        printModeUtil = WoyouPrinter.getInstance();
        // The printer is initialized only here, not in getInstance.
        printModeUtil.initPrinter(this.context);
        //获取SunmiPayKernel对象(单例)
        mSunmiPayKernel = SunmiPayKernel.getInstance();
        //初始化AIDL连接服务
        mSunmiPayKernel.connectPayService(context, mConnCallback);
    }

    /**
     * Tries up to five times to stop the card check and confirm that the firmware version contains
     * "Dalvetec"; each try blocks for 2 seconds, so the worst case is about 10 seconds on the
     * calling thread.
     */
    @Override
    public void reset() {


        for (int i = 0; i < 5; i++) {
            //1.先将原先sdk的检查卡状态停止掉
            PublicInformation.tp.abortCheckCard();
            //2.停止后重新呼叫取得韧体版本可以得到"Dalvetec"
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
            }
            if (PublicInformation.tp.getFirmwareVer().indexOf("Dalvetec") >= 0) {
                break;
            }
        }
    }

    @Override
    public boolean signInRID(String rid) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean openDevice() {
        throw sneakyThrow(new Exception("Not supported yet."));
    }

    @Override
    public void cancelDevice() {
        throw sneakyThrow(new Exception("Not supported yet."));
    }

    /**
     * Reads the "gsm.serial1" system property through reflection, caches the result in
     * PublicInformation.JFKSN and returns it; any reflective failure yields an empty string.
     */
    @Override
    public String getSN() {
        String strSnModel = "";
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getMethod("get", String.class);
            // The invoked method is static, so the target argument is not used.
            strSnModel = (String) method.invoke(cls, "gsm.serial1");
        } catch (Exception ex) {
            ex.printStackTrace();
            strSnModel = "";
        }
        PublicInformation.JFKSN = strSnModel;
        return PublicInformation.JFKSN;
    }

    @Override
    public String getTUSNPlaintext() {
        return mSunmiPayKernel.mBasicOpt.getTUSNPlaintext();
    }

    @Override
    public String getTUSNCiphertext(String string) {
        return mSunmiPayKernel.mBasicOpt.getTUSNCiphertext(string);
    }

    @Override
    public void hide() {
        return;
    }

    @Override
    public void setPayMode(int i) {
        mSunmiPayKernel.mBasicOpt.setPayMode(i);
    }

    @Override
    public String trade(String amount, String ramdom, int flag, UIStateListener ui) {
        try {
            if (amount == null) {
                return "Error, amout is null";
            } else if (amount.length() == 0) {
                return "Error, amout is empty";
            }
            try {
                // A non-numeric amount throws NumberFormatException, whose message is returned by
                // the catch below; only an upper bound is checked, so "1000000000" is rejected.
                long amt = Long.parseLong(amount);
                if (amt > 999999999L) {
                    return "Error, Amount is very to big.";
                }
                if (ramdom == null) {
                    return "Error, random is null";
                }
                if (ui == null) {
                    return "Error, UIStateListener is null";
                }
            } catch (Exception e) {
                return e.getMessage();
            }
            this.getSN();
            PublicInformation.usl = ui;
            // Normalizes the random value to six characters: "12345678" becomes "123456", and
            // "1234" is padded to "1234000000" and cut to "123400".
            if (ramdom.length() > 6) {
                PublicInformation.DownLoadRandom = ramdom.substring(0, 6);
            } else if (ramdom.length() < 6) {
                ramdom = ramdom + "000000";
                PublicInformation.DownLoadRandom = ramdom.substring(0, 6);
            } else {
                PublicInformation.DownLoadRandom = ramdom;
            }
            byte[] rt = new byte[64];
            try {
                // A non-zero result is returned with its code in brackets, and the card check is
                // not started.
                int result = secModule.prepareTransaction(269484034, 0, amount, "0");
                if (0 != result) {
                    return "初始交易失败[" + result + "]";
                }
                //等待刷卡
                ui.updateUIForWaitSwipeCard();
                // rt is a 64-byte buffer passed with its length; its contents are not read
                // afterwards.
                secModule.checkCard(7, 269484034, rt, rt.length, flag);
            } catch (Exception ex) {
                ex.printStackTrace();
                // Replaces the original exception with a generic message; the stack trace is only
                // printed.
                throw new Exception("Prepare Transaction failed.");
            }
            return "";
        } catch (Exception ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public boolean showQR(String content) {
        return true;
    }

    @Override
    public void printLine(int line) {
        try {
            if (line <= 0 || line > 30) {
                throw new Exception("Line cannot skip more.");
            }
            for (int i = 0; i < line; i++) {
                try {
                    printModeUtil.print("", 1);
                } catch (Exception ex) {
                    // Only the original message survives this rewrap.
                    throw new Exception(ex.getMessage());
                }
            }
        } catch (Exception ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public void printText(String string, int align, String... font) {
        try {
            try {
                // A newline is added so each call ends its own line; the font arguments are not
                // used.
                printModeUtil.print(string + "\n", align);
            } catch (Exception ex) {
                throw new Exception(ex.getMessage());
            }
        } catch (Exception ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public void printImg(Bitmap bitmap) {
        try {
            try {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                // Scales every image to exactly 360 by 200 without keeping the aspect ratio:
                // 720x400 gives factors 0.5 and 0.5, but 360x100 gives 1.0 and 2.0 and stretches
                // it vertically.
                int newWidth = 360;
                int newHeight = 200;
// 计算压缩的比率
                float scaleWidth = ((float) newWidth) / w;
                float scaleHeight = ((float) newHeight) / h;
// 缩放图片动作
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                Bitmap newbm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                        true);
                printModeUtil.printImg(newbm);
            } catch (Exception ex) {
                throw new Exception(ex.getMessage());
            }
        } catch (Exception ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public boolean checkPaper() {
        return true;
    }

    @Override
    public boolean signIn(String varstring, String varstring1) {
        return true;
    }

    @Override
    public String getPrintTag() {
        // Returns whatever is stored in CardInformation.PrintDATA at the time of the call.
        return CardInformation.PrintDATA;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so a checked exception passes through without a
        // throws clause; the RuntimeException return type lets callers write "throw
        // sneakyThrow(...)" so the compiler treats the path as ending.
        throw (T) thrown;
    }
}
