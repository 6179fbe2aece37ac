package com.newland.me;

import android.content.Context;
import android.graphics.Bitmap;

import com.newland.me.external.me11.cardreader.Me11ExternalModule;
import com.newland.me.module.cardreader.CardReaderModule;
import com.newland.me.module.emv.DefaultEmvTransController;
import com.newland.me.module.emv.EmvCoreModule;
import com.newland.me.module.emv.EmvTransRequest;
import com.newland.me.module.emv.ME11EmvModule;
import com.newland.me.module.emv.level2.InnerLevel2EmvModule;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceType;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.emv.AbstractEmvPackage;
import com.newland.mtype.module.common.emv.EmvCardInfo;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.OnlinePinConfig;
import com.newland.mtype.module.common.emv.QPBOCModule;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.iccard.ICCardModule;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.printer.PrintContext;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.module.common.swiper.Account;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.module.external.me11.ME11SwipResult;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.BaseDevice;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for an ME11-family reader (the ME11 on the audio jack, the ME30/ME31/ME15B over
 * Bluetooth) with its card reader, swiper, PIN pad, screen, printer, contactless module, the
 * ME11's own card reading, its EMV core and its chip card slots. It hands out the project's EMV
 * modules as the driver would: the ME11's flow module (COMMON_ME11EMV) and, on the ME15B, the
 * phone-side level-2 module; its EMV core's controllers are DefaultEmvTransControllers. It holds what its caller gives it: its type, CSN, KSN and one double-length 3DES
 * key, and what the holder does at it (the card swiped, inserted or tapped, the PIN typed, a
 * cancel). From these it answers: tracks packed as BCD ('=' as D, F-padded to whole blocks) and
 * encrypted 3DES-ECB, the account masked to its first 6 and last 4 digits, a 4-byte random number
 * and a CBC-MAC over that number, the two data blocks of the request and the encrypted tracks, and
 * an ISO 9564 format-0 PIN block on the card's PAN, encrypted. A tapped card comes back as one
 * block laid out as NewlandCardSwiper reads it: PAN (10 BCD bytes), track 2 (24 bytes, encrypted),
 * random number (4), MAC (8), expiry and service code (7 ASCII), KSN (10), then the chip data as
 * TLV (9F02 amount, 5A PAN, 9F26 a cryptogram: the CBC-MAC over amount and PAN). An inserted card
 * is read the same way by the EMV core, sealed with the request's payload, and, on a chip
 * reader's own request, from the chip data given to it. The chip (application A000000333010101)
 * answers the level-2 kernel's APDUs. A reader with no KSN loaded answers its KSN as '?' (3F)
 * bytes.
 */
public class ME11Reader extends BaseDevice implements DeviceInfo, CardReaderModule, Swiper, PinInput, LCD, Printer,
        Me11ExternalModule, QPBOCModule, EmvCoreModule, ICCardModule {
    private static final byte[] CHIP_AID = ISOUtils.hex2byte("A000000333010101");
    private final DeviceType type;
    private final String csn;
    private final byte[] ksn;
    private final byte[] key;
    private volatile String track2;
    private volatile String track3;
    private volatile ModuleType presentedTo = ModuleType.COMMON_SWIPER;
    private volatile String pin;
    private volatile boolean cancelPressed;
    private volatile String lastPan;
    private volatile boolean paper = true;
    private volatile Date deviceDate;
    private volatile boolean alive;
    private DeviceEventListener<ConnectionCloseEvent> closeListener;
    private final List<String> printed = new ArrayList<String>();
    private volatile ModuleType[] lastRead;
    private EmvTransInfo emvData;
    private int atc;
    private ME11EmvModule me11EmvModule;
    private InnerLevel2EmvModule level2EmvModule;

    public ME11Reader(DeviceType type, String csn, byte[] ksn, byte[] key) {
        this.type = type;
        this.csn = csn;
        this.ksn = ksn;
        this.key = key;
    }

    /** The holder swipes this card at the next read; track3 may be null. */
    public void swipe(String track2, String track3) {
        present(ModuleType.COMMON_SWIPER, track2, track3);
    }

    /** The holder inserts this chip card at the next read. */
    public void insert(String track2) {
        present(ModuleType.COMMON_ICCARD, track2, null);
    }

    /** The holder taps this contactless card at the next read. */
    public void tap(String track2) {
        present(ModuleType.COMMON_RFCARD, track2, null);
    }

    private void present(ModuleType reader, String track2, String track3) {
        this.presentedTo = reader;
        this.track2 = track2;
        this.track3 = track3;
    }

    /** The holder types this PIN when asked; with none typed the PIN pad times out. */
    public void enterPin(String pin) {
        this.pin = pin;
    }

    /** The holder presses cancel at the next card prompt. */
    public void pressCancel() {
        this.cancelPressed = true;
    }

    public void setPaper(boolean paper) {
        this.paper = paper;
    }

    /** What the printer put on paper: texts and scripts as text, bitmaps as "bitmap WxH at X". */
    public List<String> getPrinted() {
        return printed;
    }

    public Date getDeviceDate() {
        return deviceDate;
    }

    void open(DeviceEventListener<ConnectionCloseEvent> closeListener) {
        this.closeListener = closeListener;
        this.alive = true;
    }

    @Override
    public Object getStandardModule(ModuleType moduleType) {
        switch (moduleType) {
            case COMMON_CARDREADER:
            case COMMON_SWIPER:
            case COMMON_PININPUT:
            case COMMON_LCD:
            case COMMON_QPBOC:
            case COMMON_EMV:
            case COMMON_ICCARD:
            case COMMON_RFCARD:
                return this;
            case COMMON_PRINTER:
                return type == DeviceType.ME11 ? null : this;
            case COMMON_ME11EMV:
                return type == DeviceType.ME11 ? me11EmvModule() : null;
            default:
                return null;
        }
    }

    private synchronized ME11EmvModule me11EmvModule() {
        if (me11EmvModule == null) {
            me11EmvModule = new ME11EmvModule(this);
        }
        return me11EmvModule;
    }

    /**
     * The ME11 answers its own card reading; the ME15B hands out the phone's level-2 EMV module.
     */
    @Override
    public synchronized Object getExModule(String name) {
        if (type == DeviceType.ME11 && name.equals("ME11_EXTERNAL")) {
            return this;
        }
        if (type == DeviceType.ME15B && name.equals(InnerLevel2EmvModule.EX_MODULE_TYPE)) {
            if (level2EmvModule == null) {
                level2EmvModule = new InnerLevel2EmvModule(this);
            }
            return level2EmvModule;
        }
        return null;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return this;
    }

    @Override
    public void setDeviceDate(Date date) {
        this.deviceDate = date;
    }

    @Override
    public void cancelCurrentExecute() {
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean isAlive() {
        return alive;
    }

    /** Closing on request is reported to the close listener as a success. */
    @Override
    public void destroy() {
        alive = false;
        closeListener.onEvent(new ConnectionCloseEvent(null), null);
    }

    @Override
    public DeviceType getPID() {
        return type;
    }

    @Override
    public String getCSN() {
        return csn;
    }

    @Override
    public String getKSN() {
        return ksn == null ? "3F3F3F3F3F3F3F3F3F3F" : ISOUtils.hexString(ksn);
    }

    @Override
    public void openCardReader(OpenCardType[] types, long timeout, TimeUnit unit, String prompt, CardRule rule,
            DeviceEventListener<OpenCardReaderEvent> listener) {
        OpenCardReaderEvent event;
        if (cancelPressed) {
            cancelPressed = false;
            event = new OpenCardReaderEvent(null, true, null);
        } else if (track2 == null) {
            event = new OpenCardReaderEvent(null, false, new ProcessTimeoutException("no card in " + timeout + " " + unit));
        } else {
            lastRead = new ModuleType[] { presentedTo };
            event = new OpenCardReaderEvent(lastRead, false, null);
        }
        listener.onEvent(event, null);
    }

    @Override
    public void cancelCardRead() {
    }

    @Override
    public ModuleType[] getLastCardReadState() {
        return lastRead;
    }

    @Override
    public SwipResult readEncryptResult(SwiperReadModel[] readModels, WorkingKey workingKey, String model,
            byte[] firstData, byte[] secondData) {
        Card card = readCard(readModels, firstData, secondData);
        return new SwipResult(SwipResultType.SUCCESS, card.account, card.validDate, card.second, card.third, ksn,
                card.extInfo, null);
    }

    /**
     * The chip block, as for a tapped card, of the card whose data (57 among it) is given, with a
     * 5-byte header before it (chosen: 00 and the block's length in 4 bytes).
     */
    @Override
    public SwipResult readEncryptICCardData(String icData, byte[] extData) {
        TLVPackage data = ISOUtils.newTlvPackage();
        data.unpack(ISOUtils.hex2byte(icData));
        String track = ISOUtils.hexString(data.getValue(0x57)).replace('D', '=');
        byte[] block = chipBlock(track.substring(0, track.indexOf('F') < 0 ? track.length() : track.indexOf('F')),
                ISOUtils.hex2byte(icData), extData);
        byte[] header = { 0, (byte) (block.length >> 24), (byte) (block.length >> 16), (byte) (block.length >> 8), (byte) block.length };
        return new SwipResult(SwipResultType.SUCCESS, null, null, null, null, ksn, null,
                ISOUtils.hexString(ISOUtils.concat(header, block)));
    }

    @Override
    public ME11SwipResult openCardReader(ModuleType[] readers, int timeout, TimeUnit unit, SwiperReadModel[] readModels,
            byte acctMask, String model, WorkingKey workingKey, byte[] systemTime, byte[] firstData, byte[] secondData) {
        if (cancelPressed) {
            cancelPressed = false;
            return new ME11SwipResult(SwipResultType.SWIP_FAILED, null, null, null, null, null, null, null);
        }
        if (track2 == null) {
            throw new ProcessTimeoutException("no card in " + timeout + " " + unit);
        }
        lastRead = new ModuleType[] { presentedTo };
        if (presentedTo != ModuleType.COMMON_SWIPER) {
            return new ME11SwipResult(SwipResultType.SUCCESS, lastRead, null, null, null, null, ksn, null);
        }
        Card card = readCard(readModels, firstData, secondData);
        return new ME11SwipResult(SwipResultType.SUCCESS, lastRead, card.account, card.validDate, card.second,
                card.third, ksn, card.extInfo);
    }

    @Override
    public PinInputEvent startStandardPinInput(WorkingKey workingKey, PinManageType manageType,
            AccountInputType accountType, String account, int maxLen, byte[] subProcess, boolean enterEnabled,
            String prompt, long timeout, TimeUnit unit) {
        if (pin == null) {
            throw new ProcessTimeoutException("no PIN in " + timeout + " " + unit);
        }
        String pan = lastPan != null ? lastPan : account;
        String pinField = ("0" + pin.length() + pin + "FFFFFFFFFFFFFF").substring(0, 16);
        String panField = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
        byte[] block = ISOUtils.hex2byte(pinField);
        byte[] panBlock = ISOUtils.hex2byte(panField);
        for (int i = 0; i < 8; i++) {
            block[i] ^= panBlock[i];
        }
        return new PinInputEvent(crypt("DESede/ECB/NoPadding", block), ksn, false);
    }

    @Override
    public EmvTransInfo startQPBOCByJIFU(BigDecimal amount, long timeout, TimeUnit unit, boolean online,
            byte[] extData) {
        byte[] amt = ISOUtils.intToBCD(amount.movePointRight(2).intValue(), 12, true);
        EmvTransInfo info = new EmvTransInfo();
        info.setEncrypt_data(chipBlock(track2, chipData(amt).pack(), extData));
        // 3: the card asks to go online
        info.setExecuteRslt(3);
        return info;
    }

    /**
     * The amount, PAN and cryptogram (the CBC-MAC over amount and PAN) as TLV.
     */
    private TLVPackage chipData(byte[] amount) {
        byte[] pan = panBytes(track2);
        TLVPackage icData = ISOUtils.newTlvPackage();
        icData.append(0x9F02, amount);
        icData.append(0x5A, pan);
        icData.append(0x9F26, cbcMac(amount, pan));
        return icData;
    }

    private byte[] panBytes(String track) {
        StringBuilder pan = new StringBuilder(track.substring(0, track.indexOf('=')));
        while (pan.length() < 20) {
            pan.append('F');
        }
        return ISOUtils.hex2byte(pan.toString());
    }

    /**
     * PAN, encrypted track 2, random number, MAC over it with extData and the track, expiry and
     * service code, KSN, then the chip data.
     */
    private byte[] chipBlock(String track, byte[] icData, byte[] extData) {
        String pan = track.substring(0, track.indexOf('='));
        lastPan = pan;
        StringBuilder padded = new StringBuilder(track.replace('=', 'D'));
        while (padded.length() < 48) {
            padded.append('F');
        }
        byte[] encTrack = crypt("DESede/ECB/NoPadding", ISOUtils.hex2byte(padded.toString()));
        byte[] random = new byte[4];
        new SecureRandom().nextBytes(random);
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        String service = track.substring(pan.length() + 1, pan.length() + 8);
        for (byte[] part : new byte[][] { panBytes(track), encTrack, random, cbcMac(random, extData, encTrack),
                service.getBytes(StandardCharsets.US_ASCII), ksn, icData }) {
            block.write(part, 0, part.length);
        }
        return block.toByteArray();
    }

    @Override
    public void initEmvModule(Context context) {
    }

    @Override
    public EmvTransController getEmvTransController(EmvControllerListener listener) {
        return new DefaultEmvTransController(this, listener);
    }

    @Override
    public OnlinePinConfig getOnlinePinConfig() {
        return null;
    }

    private boolean chipPresent() {
        return track2 != null && presentedTo != ModuleType.COMMON_SWIPER;
    }

    /**
     * The reader's EMV core. Every step but processing (6) passes; processing reads the card, has
     * it make its cryptogram and seals the chip block with the request's payload; it goes online
     * (3) when the request asks to, else approves (1). With no chip card the step aborts (255).
     */
    @Override
    public synchronized EmvTransInfo doEmvCoreStep(EmvTransRequest request, EmvTransInfo transInfo) {
        EmvTransInfo info = transInfo != null ? transInfo : new EmvTransInfo();
        if (!chipPresent()) {
            info.setExecuteRslt(255);
            return info;
        }
        emvData = info;
        if (request.getValue(0xDF71)[0] != 6) {
            info.setExecuteRslt(0);
            return info;
        }
        boolean online = request.getValue(0xDF72)[0] != 0;
        TLVPackage icData = chipData(request.getValue(0x9F02));
        info.unpack(icData.pack());
        info.unpack(cardRecord());
        info.setValue(0x9F27, new byte[] { (byte) (online ? 0x80 : 0x40) });
        info.setEncrypt_data(chipBlock(track2, icData.pack(), request.getPayload()));
        info.setExecuteRslt(online ? 3 : 1);
        return info;
    }

    /**
     * The card takes the issuer's response code (8A, else the last two bytes of 91): "00"
     * approves (1), anything else declines (2). Outside a transaction it aborts (255).
     */
    @Override
    public synchronized EmvTransInfo secondIssuance(SecondIssuanceRequest request, EmvTransInfo transInfo) {
        EmvTransInfo info = transInfo != null ? transInfo : new EmvTransInfo();
        if (emvData == null || emvData != transInfo) {
            info.setExecuteRslt(255);
            return info;
        }
        byte[] code = request.getValue(0x8A);
        byte[] issuerData = request.getValue(0x91);
        if (code == null && issuerData != null && issuerData.length >= 2) {
            code = Arrays.copyOfRange(issuerData, issuerData.length - 2, issuerData.length);
        }
        boolean approved = code != null && new String(code, StandardCharsets.US_ASCII).equals("00");
        info.setValue(0x9F27, new byte[] { (byte) (approved ? 0x40 : 0x00) });
        info.setExecuteRslt(approved ? 1 : 2);
        return info;
    }

    @Override
    public synchronized void finishEmv(boolean success) {
        emvData = null;
    }

    @Override
    public synchronized EmvCardInfo getCardInfo(Set<Integer> tags) {
        return copyTags(new EmvCardInfo(), tags);
    }

    @Override
    public synchronized EmvTransInfo getTransferInfo(Set<Integer> tags) {
        return copyTags(new EmvTransInfo(), tags);
    }

    private <T extends AbstractEmvPackage> T copyTags(T target, Set<Integer> tags) {
        for (Integer tag : tags) {
            target.setValue(tag, emvData == null ? null : emvData.getValue(tag));
        }
        return target;
    }

    /**
     * The card's record: track 2 equivalent data, PAN, expiry (YYMM and the month's last day
     * taken as 31) and sequence number, as TLV.
     */
    private byte[] cardRecord() {
        String pan = track2.substring(0, track2.indexOf('='));
        TLVPackage record = ISOUtils.newTlvPackage();
        record.append(0x57, packTrack(track2));
        record.append(0x5A, panBytes(track2));
        record.append(0x5F24, ISOUtils.hex2byte(track2.substring(pan.length() + 1, pan.length() + 5) + "31"));
        record.append(0x5F34, new byte[] { 1 });
        return record.pack();
    }

    /**
     * The inserted or tapped card, to the level-2 kernel's commands (chosen, and shared with its
     * stand-in): SELECT of its application, READ RECORD of its record, and GENERATE AC over the
     * data sent (amount, unpredictable number, response code), granting the cryptogram asked for.
     */
    @Override
    public synchronized byte[] call(byte[] apdu) {
        byte[] data = Arrays.copyOfRange(apdu, Math.min(5, apdu.length), apdu.length);
        TLVPackage answer = ISOUtils.newTlvPackage();
        if (!chipPresent()) {
            return new byte[] { 0x6A, (byte) 0x82 };
        }
        switch (apdu[1] & 0xFF) {
            case 0xA4:
                if (!Arrays.equals(data, CHIP_AID)) {
                    return new byte[] { 0x6A, (byte) 0x82 };
                }
                TLVPackage fci = ISOUtils.newTlvPackage();
                fci.append(0x84, CHIP_AID);
                answer.append(0x6F, fci.pack());
                break;
            case 0xB2:
                answer.append(0x70, cardRecord());
                break;
            case 0xAE:
                atc++;
                byte[] counter = { (byte) (atc >> 8), (byte) atc };
                TLVPackage cryptogram = ISOUtils.newTlvPackage();
                // An EMV card may answer with a lower cryptogram than the one asked for (an AAC
                // for a TC, say); this card always grants the type that P1 asks for.
                cryptogram.append(0x9F27, new byte[] { (byte) (apdu[2] & 0xC0) });
                cryptogram.append(0x9F36, counter);
                cryptogram.append(0x9F26, cbcMac(data, counter));
                answer.append(0x77, cryptogram.pack());
                break;
            default:
                return new byte[] { 0x6D, 0x00 };
        }
        return ISOUtils.concat(answer.pack(), new byte[] { (byte) 0x90, 0x00 });
    }

    @Override
    public void clearScreen() {
    }

    @Override
    public void init() {
    }

    @Override
    public PrinterResult print(String text, long timeout, TimeUnit unit) {
        return put(text);
    }

    @Override
    public PrinterResult print(int position, Bitmap bitmap, long timeout, TimeUnit unit) {
        return put("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + " at " + position);
    }

    @Override
    public PrinterResult printByScript(PrintContext context, byte[] script, long timeout, TimeUnit unit) {
        return put(new String(script, Charset.forName("GBK")));
    }

    @Override
    public PrinterStatus getStatus() {
        return paper ? PrinterStatus.NORMAL : PrinterStatus.OUT_OF_PAPER;
    }

    private PrinterResult put(String line) {
        if (!paper) {
            return PrinterResult.FAILED;
        }
        printed.add(line);
        return PrinterResult.SUCCESS;
    }

    private static class Card {
        Account account;
        String validDate;
        byte[] second;
        byte[] third;
        byte[] extInfo;
    }

    private Card readCard(SwiperReadModel[] readModels, byte[] firstData, byte[] secondData) {
        Card card = new Card();
        String pan = track2.substring(0, track2.indexOf('='));
        lastPan = pan;
        char[] stars = new char[pan.length() - 10];
        Arrays.fill(stars, '*');
        card.account = new Account(pan.substring(0, 6) + new String(stars) + pan.substring(pan.length() - 4), "");
        card.validDate = track2.substring(pan.length() + 1, pan.length() + 5);
        card.second = crypt("DESede/ECB/NoPadding", packTrack(track2));
        boolean withThird = track3 != null && Arrays.asList(readModels).contains(SwiperReadModel.READ_THIRD_TRACK);
        card.third = withThird ? crypt("DESede/ECB/NoPadding", packTrack(track3)) : null;
        byte[] random = new byte[4];
        new SecureRandom().nextBytes(random);
        card.extInfo = ISOUtils.concat(random, cbcMac(random, firstData, secondData, card.second, card.third));
        return card;
    }

    /** The last block of a 3DES-CBC over the parts (nulls left out), zero-padded. */
    private byte[] cbcMac(byte[]... parts) {
        ByteArrayOutputStream macInput = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            if (part != null) {
                macInput.write(part, 0, part.length);
            }
        }
        byte[] macData = Arrays.copyOf(macInput.toByteArray(), (macInput.size() + 7) / 8 * 8);
        byte[] chained = crypt("DESede/CBC/NoPadding", macData);
        return Arrays.copyOfRange(chained, chained.length - 8, chained.length);
    }

    private static byte[] packTrack(String track) {
        StringBuilder hex = new StringBuilder(track.replace('=', 'D'));
        while (hex.length() % 16 != 0) {
            hex.append('F');
        }
        return ISOUtils.hex2byte(hex.toString());
    }

    private byte[] crypt(String transformation, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeySpec spec = new SecretKeySpec(ISOUtils.concat(key, Arrays.copyOf(key, 8)), "DESede");
            if (transformation.contains("CBC")) {
                cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(new byte[8]));
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, spec);
            }
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
