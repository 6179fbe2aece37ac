/*
 * Handles card-reader callbacks for one payment: once the card check reports its type, it
 * schedules a delayed task that encrypts the card data and passes the results to
 * PublicInformation.usl.complete, or reports a coded error through usl.error. Magnetic-stripe
 * cards have only their track encrypted. For chip and contactless cards, the task first runs
 * PublicInformation.tp.transactProcess and rebuilds the returned tag data into an F55 string,
 * which is encrypted alongside the track. The listener also returns fixed AID, CA public key and
 * terminal tag tables on request. Card state is shared through static fields of CardInformation,
 * so onCheckCardCompleted must run before either task.
 */
package com.dalvetec.mposlib;

import android.util.Log;

import com.dalvetec.template.impl.TransactionListener;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CTransactionListener implements TransactionListener {

    private static final String TAG = CTransactionListener.class.getSimpleName();
    /**
     * Constant false, so the F55 log line in F55Data never runs unless this is changed and
     * rebuilt.
     */
    private static final boolean D = false;

    @Override
    public void onCheckCardCompleted(int type, int errno, String pan, String track, HashMap parameters) {

        try {
            // Any nonzero errno ends the check with error 1001, and no card fields or tasks are
            // touched.
            if (0 != errno) {
                PublicInformation.usl.error("1001", "检卡失败!");
                return;
            }

            // F55Data reads intCardType later to decide how tag 95 is written, so it must be set
            // before a task is scheduled.
            CardInformation.intCardType = type;
            // PrintDATA is only ever appended to by F55Data, so it has to be cleared here or a
            // previous card's print data would carry over.
            CardInformation.PrintDATA = "";

            // Type 1 takes the magnetic path; type 2 and every other value take the chip path,
            // differing only in the label sent to the UI.
            if(1 == type)
            {
                CardInformation.PAN = pan;
                CardInformation.Track2 = track;
                // The '=' separator is replaced with 'D' so the track can later be hex-decoded,
                // padded with F and split at 'D' like chip track data.
                if(CardInformation.Track2.indexOf("=") >= 0)
                    CardInformation.Track2 = CardInformation.Track2.replaceAll("=","D");
                // The 300 ms Timer delay runs the task on the timer's own thread, so this callback
                // returns before any encryption or transaction processing starts.
                new Timer().schedule(new MagCardTask(), 300L);
            }
            else if(2 == type)
            {
                PublicInformation.usl.updateUIForSCType("IC Card");
                new Timer().schedule(new ICCardTask(), 300L);
            }
            else
            {
                PublicInformation.usl.updateUIForSCType("QuickPass");
                new Timer().schedule(new ICCardTask(), 300L);
            }



        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void onUpdateProcess(int i) {

    }

    @Override
    public void onWaitingForCardSwipe() {

    }

    @Override
    public void onBluetoothBounding() {

    }

    @Override
    public void onBluetoothConnected() {

    }

    @Override
    public void onBluetoothConnectFail() {

    }

    @Override
    public void onDebug(String s) {

    }

    @Override
    public void onTimeout() {

    }

    /**
     * Always returns 0, whatever list of applications is offered.
     */
    @Override
    public int onAppSelect(int i, String[] strings) {
        return 0;
    }

    /**
     * Returns one AID entry per call by index: entry bytes are copied into aid and their length is
     * returned, or -1 once index reaches the table size of ten, so callers can stop at the first
     * -1.
     */
    @Override
    public int onGetAID(int index, byte[] aid) {

        int len = -1;
        // Each entry is a whole hex-encoded TLV record handed over as is; nothing in this method
        // reads inside it.
        byte[][] AID = {
                Utils.hexDecode("9F0607A0000000031010DF0101009F08020140DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000010DF150400000000DF160199DF170199DF14039F3704DF180101"),//VISA AID
                Utils.hexDecode("9F0607A0000000032010DF0101009F08020140DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180100"),//VISA AID
                Utils.hexDecode("9F0607A0000000033010DF0101009F08020140DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180100"),//VISA AID
                Utils.hexDecode("9F0607A0000000041010DF0101009F08020002DF1105FC5080A000DF1205F85080F800DF130504000000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180101"),  //MasterCard
                Utils.hexDecode("9F0607A0000000043060DF0101009F08020002DF1105FC5058A000DF1205F85058F800DF130504000000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180101"), //MasterCard
                Utils.hexDecode("9F0607A0000000651010DF0101009F08020200DF1105FC6024A800DF1205FC60ACF800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180100"), //JCB
                Utils.hexDecode("9F0608A000000333010101DF0101009F08020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000001DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000000100000DF1906999999999999DF2006999999999999DF2106000000100000"),//UnionPay AID
                Utils.hexDecode("9F0608A000000333010102DF0101009F08020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000001DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000000100000DF1906999999999999DF2006999999999999DF2106000000100000"),//UnionPay AID
                Utils.hexDecode("9F0608A000000333010103DF0101009F08020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000001DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000000100000DF1906999999999999DF2006999999999999DF2106000000100000"),//UnionPay AID
                Utils.hexDecode("9F0608A000000333010106DF0101009F08020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000001DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000000100000DF1906999999999999DF2006999999999999DF2106000000100000")//UnionPay AID
        };

        if(index < AID.length)
        {
            try {
                // aid must be at least as long as the entry; if the copy throws, the exception is
                // printed but the length is still returned.
                System.arraycopy(AID[index], 0, aid, 0, AID[index].length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            len = AID[index].length;
        }
        return len;
    }

    /**
     * Always returns 0 for any RID, key index and serial.
     */
    @Override
    public int onCheckCRL(String sRid, String sKeyID, String sCertSerial) {

        return 0;
    }

    /**
     * Looks up a CA public key by RID and key index, writes a 2-byte length header and the modulus
     * into PublicKey and two exponent bytes into Exp, and returns the table size (8) on a match or
     * 0 when nothing matches.
     */
    @Override
    public int onGetRID(byte[] sRid, int RIDLen, int KeyID, byte[] PublicKey, byte[] Exp){

        int iRet = 0;
        // These two Log.e calls are not gated by D, so every lookup logs the RID and key index.
        Log.e(TAG, "RID: " + Utils.byte2HexStr(sRid));
        Log.e(TAG, "Index: " + String.valueOf(KeyID));
        byte[][] key = {
                Utils.hexDecode("9F0605A0000003339F220101DF05083230303931323331DF060101DF070101DF028180BBE9066D2517511D239C7BFA77884144AE20C7372F515147E8CE6537C54C0A6A4D45F8CA4D290870CDA59F1344EF71D17D3F35D92F3F06778D0D511EC2A7DC4FFEADF4FB1253CE37A7B2B5A3741227BEF72524DA7A2B7B1CB426BEE27BC513B0CB11AB99BC1BC61DF5AC6CC4D831D0848788CD74F6D543AD37C5A2B4C5D5A93BDF040103DF0314E881E390675D44C2DD81234DCE29C3F5AB2297A0"),//UnionPay公钥20091231
                Utils.hexDecode("9F0605A0000003339F220102DF05083230323131323331DF060101DF070101DF028190A3767ABD1B6AA69D7F3FBF28C092DE9ED1E658BA5F0909AF7A1CCD907373B7210FDEB16287BA8E78E1529F443976FD27F991EC67D95E5F4E96B127CAB2396A94D6E45CDA44CA4C4867570D6B07542F8D4BF9FF97975DB9891515E66F525D2B3CBEB6D662BFB6C3F338E93B02142BFC44173A3764C56AADD202075B26DC2F9F7D7AE74BD7D00FD05EE430032663D27A57DF040103DF031403BB335A8549A03B87AB089D006F60852E4B8060"),//UnionPay公钥20211231
                Utils.hexDecode("9F0605A0000003339F220103DF05083230323431323331DF060101DF070101DF0281B0B0627DEE87864F9C18C13B9A1F025448BF13C58380C91F4CEBA9F9BCB214FF8414E9B59D6ABA10F941C7331768F47B2127907D857FA39AAF8CE02045DD01619D689EE731C551159BE7EB2D51A372FF56B556E5CB2FDE36E23073A44CA215D6C26CA68847B388E39520E0026E62294B557D6470440CA0AEFC9438C923AEC9B2098D6D3A1AF5E8B1DE36F4B53040109D89B77CAFAF70C26C601ABDF59EEC0FDC8A99089140CD2E817E335175B03B7AA33DDF040103DF031487F0CD7C0E86F38F89A66F8C47071A8B88586F26"),//UnionPay公钥20241231
                Utils.hexDecode("9F0605A0000003339F220104DF05083230323631323331DF060101DF070101DF0281F8BC853E6B5365E89E7EE9317C94B02D0ABB0DBD91C05A224A2554AA29ED9FCB9D86EB9CCBB322A57811F86188AAC7351C72BD9EF196C5A01ACEF7A4EB0D2AD63D9E6AC2E7836547CB1595C68BCBAFD0F6728760F3A7CA7B97301B7E0220184EFC4F653008D93CE098C0D93B45201096D1ADFF4CF1F9FC02AF759DA27CD6DFD6D789B099F16F378B6100334E63F3D35F3251A5EC78693731F5233519CDB380F5AB8C0F02728E91D469ABD0EAE0D93B1CC66CE127B29C7D77441A49D09FCA5D6D9762FC74C31BB506C8BAE3C79AD6C2578775B95956B5370D1D0519E37906B384736233251E8F09AD79DFBE2C6ABFADAC8E4D8624318C27DAF1DF040103DF0314F527081CF371DD7E1FD4FA414A665036E0F5E6E5"),//UnionPay公钥20261231
                Utils.hexDecode("9F0605A0000000659F220109DF05083230303931323331DF060101DF070101DF028180B72A8FEF5B27F2B550398FDCC256F714BAD497FF56094B7408328CB626AA6F0E6A9DF8388EB9887BC930170BCC1213E90FC070D52C8DCD0FF9E10FAD36801FE93FC998A721705091F18BC7C98241CADC15A2B9DA7FB963142C0AB640D5D0135E77EBAE95AF1B4FEFADCF9C012366BDDA0455C1564A68810D7127676D493890BDDF040103DF03144410C6D51C2F83ADFD92528FA6E38A32DF048D0A"),//JCB公钥20091231
                Utils.hexDecode("9F0605A0000000659F220110DF05083230313231323331DF060101DF070101DF02819099B63464EE0B4957E4FD23BF923D12B61469B8FFF8814346B2ED6A780F8988EA9CF0433BC1E655F05EFA66D0C98098F25B659D7A25B8478A36E489760D071F54CDF7416948ED733D816349DA2AADDA227EE45936203CBF628CD033AABA5E5A6E4AE37FBACB4611B4113ED427529C636F6C3304F8ABDD6D9AD660516AE87F7F2DDF1D2FA44C164727E56BBC9BA23C0285DF040103DF0314C75E5210CBE6E8F0594A0F1911B07418CADB5BAB"),//JCB公钥20121231
                Utils.hexDecode("9F0605A0000000659F220112DF05083230313431323331DF060101DF070101DF0281B0ADF05CD4C5B490B087C3467B0F3043750438848461288BFEFD6198DD576DC3AD7A7CFA07DBA128C247A8EAB30DC3A30B02FCD7F1C8167965463626FEFF8AB1AA61A4B9AEF09EE12B009842A1ABA01ADB4A2B170668781EC92B60F605FD12B2B2A6F1FE734BE510F60DC5D189E401451B62B4E06851EC20EBFF4522AACC2E9CDC89BC5D8CDE5D633CFD77220FF6BBD4A9B441473CC3C6FEFC8D13E57C3DE97E1269FA19F655215B23563ED1D1860D8681DF040103DF0314874B379B7F607DC1CAF87A19E400B6A9E25163E8"),//JCB公钥20141231
                Utils.hexDecode("9F0605A0000000659F220114DF05083230313631323331DF060101DF070101DF0281F8AEED55B9EE00E1ECEB045F61D2DA9A66AB637B43FB5CDBDB22A2FBB25BE061E937E38244EE5132F530144A3F268907D8FD648863F5A96FED7E42089E93457ADC0E1BC89C58A0DB72675FBC47FEE9FF33C16ADE6D341936B06B6A6F5EF6F66A4EDD981DF75DA8399C3053F430ECA342437C23AF423A211AC9F58EAF09B0F837DE9D86C7109DB1646561AA5AF0289AF5514AC64BC2D9D36A179BB8A7971E2BFA03A9E4B847FD3D63524D43A0E8003547B94A8A75E519DF3177D0A60BC0B4BAB1EA59A2CBB4D2D62354E926E9C7D3BE4181E81BA60F8285A896D17DA8C3242481B6C405769A39D547C74ED9FF95A70A796046B5EFF36682DC29DF040103DF0314C0D15F6CD957E491DB56DCDD1CA87A03EBE06B7B")//JCB公钥20161231
        };
        int j;
        for(j = 0; j < key.length; j++) {

            // Byte 2 of each entry holds the RID length and the RID bytes start at byte 3, so the
            // comparison needs no fixed RID size.
            byte[] Rid1 = new byte[key[j][2]];
            System.arraycopy(key[j], 3, Rid1, 0, key[j][2]);
            // Byte 11 is masked to 0..255 before being compared with KeyID, so indexes above 127
            // still match.
            if(Arrays.equals(Rid1,sRid) && (key[j][11] & 0xFF) == KeyID)
            {
                break;
            }
        }

        // If the loop finished without a break, j equals key.length, PublicKey and Exp stay
        // untouched, and 0 is returned.
        if(j < key.length)
        {
            try {
                // Byte 34 is the modulus length k, and the modulus starts at byte 35. For k = 0x80
                // (128), PublicKey gets 0x00, 0x80 and 128 modulus bytes, and Exp is read from
                // offset 165.
                int k = key[j][34] & 0xFF;
                PublicKey[0] = 0;
                PublicKey[1] = (byte)k;
                System.arraycopy(key[j], 35, PublicKey, 2, k);
                // The exponent is read at k + 37, which skips the two bytes that follow the
                // modulus in the entry.
                System.arraycopy(key[j], k + 37, Exp, 0, 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            iRet = key.length;
        }


        return iRet;
    }

    /**
     * Always returns 0 and ignores the message.
     */
    @Override
    public int onKernelMessage(int i, int i1, byte[] bytes) {
        return 0;

    }


    /**
     * Copies one fixed terminal tag block into tags and returns its byte length; tags must be
     * large enough to hold the whole block.
     */
    @Override
    public int onGetTerminalTag(byte[] tags) {
        byte[] b = Utils.hexDecode("DF1001029F090200309F3501219F3303E0E1C89F40030300C05F280201569F1E083730303030303034DF1906999999999999DF2006999999999999DF21060000001000009F6604360000805F2A0201569F1A020156");
        System.arraycopy(b, 0, tags, 0, b.length);
        return b.length;
    }

    /**
     * Always returns 0 and writes nothing to Mod or CA_Mod.
     */
    @Override
    public int onGetECC(byte[] RID, int KeyID, int CA_Len, byte[] Mod, byte[] CA_Mod) {

        return 0;
    }

    /**
     * Derives a 24-byte key from the first 4 bytes of Card_Random and the first 3 bytes of
     * Download_Random, encrypting them through PublicInformation.tp.dataEncrypt; returns null if
     * fewer than 16 bytes come back.
     */
    private byte[] Diversify(byte[] Card_Random, byte[] Download_Random)
    {
        byte[] buff = new byte[16];
        System.arraycopy(Card_Random, 0, buff, 0, 4);
        // Layout of the 16-byte input: bytes 0-3 are the card random, byte 4 is 0xFF, bytes 5-7
        // are the download random, and bytes 8-15 are the bitwise complements of bytes 0-7.
        buff[4] = (byte)0xFF;
        // Download_Random must hold at least 3 bytes, or this copy throws out of the method.
        System.arraycopy(Download_Random, 0, buff, 5, 3);

        for(int i = 0; i < 8; i++) {
            // The complement keeps each derived half tied to the first; for example, a byte 0x12
            // at position i is stored as 0xED at position 8 + i.
            buff[8 + i] = (byte)~buff[i];
        }

        byte[] KEY = {0x02,0x05};
        byte[] out = new byte[24];

        // KEY and mode 0x03 are passed to dataEncrypt unchanged; any return value below 16 is
        // treated as failure and the caller must check for null.
        if(PublicInformation.tp.dataEncrypt(KEY,(byte)0x03, buff, buff.length, out) < buff.length) {
            return null;
        }

        try {
            // Copies the first 8 output bytes into bytes 16-23, so the 24-byte key used for Triple
            // DES ends with a repeat of its first 8 bytes.
            System.arraycopy(out,0,out,16,8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Parses the chip's tag data into a map and emits the selected tags in a fixed order as one
     * hex string. Some tags get a fixed length prefix; others use the parsed length. Where a tag
     * is missing, some are skipped and others get a default value. Along the way it also sets
     * PANSubno, Track2 and PAN and appends a subset of tags to PrintDATA.
     */
    private String F55Data(byte[] pDATA)
    {
        String s55 = Utils.Bcd2String(pDATA);
        Map m = TLVUtils.builderTLVMap(s55);
        String F55 = "";

        // PANSubno is always four characters: "00" plus the one-byte value, or "0000" when tag
        // 5F34 is absent.
        if(m.get("5F34") != null) {
            CardInformation.PANSubno = "00" + (((TLV) m.get("5F34")).getValue());
            CardInformation.PrintDATA += "5F3401" + ((TLV) m.get("5F34")).getValue();
        }
        else
            CardInformation.PANSubno = "0000";

        if(m.get("9F26") != null) {
            // Fixed prefixes such as "9F2608" assume the card's value has exactly that length;
            // only tags formatted with %02X take their length from the parsed TLV.
            F55 += "9F2608" + ((TLV) m.get("9F26")).getValue();
            CardInformation.PrintDATA += "9F2608" + ((TLV) m.get("9F26")).getValue();
        }

        if(m.get("9F27") != null)
            F55 += "9F2701" + ((TLV) m.get("9F27")).getValue();

        if(m.get("9F10") != null) {
            F55 += "9F10" + String.format("%02X", ((TLV) m.get("9F10")).getLength()) + ((TLV) m.get("9F10")).getValue();
            CardInformation.PrintDATA += "9F10" + String.format("%02X", ((TLV) m.get("9F10")).getLength()) + ((TLV) m.get("9F10")).getValue();
        }

        if(m.get("9F37") != null) {
            F55 += "9F3704" + ((TLV) m.get("9F37")).getValue();
            CardInformation.PrintDATA += "9F3704" + ((TLV) m.get("9F37")).getValue();
        }

        if(m.get("9F36") != null) {
            F55 += "9F3602" + ((TLV) m.get("9F36")).getValue();
            CardInformation.PrintDATA += "9F3602" + ((TLV) m.get("9F36")).getValue();
        }

        // Tag 95 keeps the card's value only when intCardType is 2; for any other type, a present
        // tag 95 is written as five zero bytes.
        if(m.get("95") != null) {
            if(CardInformation.intCardType == 2) {
                F55 += "9505" + ((TLV) m.get("95")).getValue();
                CardInformation.PrintDATA += "9505" + ((TLV) m.get("95")).getValue();
            }
            else {
                F55 += "95050000000000";
                CardInformation.PrintDATA += "95050000000000";
            }
        }
        if(m.get("9A") != null)
            F55 += "9A03" + ((TLV) m.get("9A")).getValue();

        // From here on, tags 9C, 5F2A, 9F1A, 9F33, 9F35, 9F1E, 84 and 9F09 are always emitted,
        // using the fixed default shown whenever the card did not return them.
        if(m.get("9C") != null)
            F55 += "9C01" + ((TLV) m.get("9C")).getValue();
        else
            F55 += "9C0100";

        if(m.get("9F02") != null)
            F55 += "9F0206" + ((TLV) m.get("9F02")).getValue();

        if(m.get("5F2A") != null)
            F55 += "5F2A02" + ((TLV) m.get("5F2A")).getValue();
        else
            F55 += "5F2A020156";

        if(m.get("82") != null)
        {
            F55 += "8202" + ((TLV) m.get("82")).getValue();
            CardInformation.PrintDATA += "8202" + ((TLV) m.get("82")).getValue();
        }
        if(m.get("9F1A") != null)
            F55 += "9F1A02" + ((TLV) m.get("9F1A")).getValue();
        else
            F55 += "9F1A020156";

        if(m.get("9F03") != null)
            F55 += "9F0306" + ((TLV) m.get("9F03")).getValue();

        if(m.get("9F33") != null)
            F55 += "9F3303" + ((TLV) m.get("9F33")).getValue();
        else
            F55 += "9F330360F800";

        if(m.get("9F34") != null)
            F55 += "9F3403" + ((TLV) m.get("9F34")).getValue();

        if(m.get("9F35") != null)
            F55 += "9F3501" + ((TLV) m.get("9F35")).getValue();
        else

            F55 += "9F350121";

        if(m.get("9F1E") != null)
            F55 += "9F1E08" + ((TLV) m.get("9F1E")).getValue();
        else
            F55 += "9F1E083730303030303034";

        // Tag 84 falls back in order to the value of 9F06, then 4F, then a fixed value, so the
        // output always carries exactly one 84.
        if(m.get("84") != null)
            F55 += "84" + String.format("%02X", ((TLV) m.get("84")).getLength()) + ((TLV) m.get("84")).getValue();
        else if(m.get("9F06") != null)
            F55 += "84" + String.format("%02X", ((TLV) m.get("9F06")).getLength()) + ((TLV) m.get("9F06")).getValue();
        else if(m.get("4F") != null)
            F55 += "84" + String.format("%02X", ((TLV) m.get("4F")).getLength()) + ((TLV) m.get("4F")).getValue();
        else
            F55 += "8408A000000333010102";


        if(m.get("9F09") != null)
            F55 += "9F0902" + ((TLV) m.get("9F09")).getValue();
        else
            F55 += "9F09020030";


        if(m.get("9F21") != null)
            F55 += "9F2103" + ((TLV) m.get("9F21")).getValue();

        if(m.get("5A") != null)
            F55 += "5A" + String.format("%02X", ((TLV) m.get("5A")).getLength()) + ((TLV) m.get("5A")).getValue();

        if(m.get("9F40") != null)
            F55 += "9F4005" + ((TLV) m.get("9F40")).getValue();

        // 5F34 was already added to PrintDATA at the top; this is its only addition to F55, placed
        // here to keep the output order.
        if(m.get("5F34") != null)
            F55 += "5F3401" + ((TLV) m.get("5F34")).getValue();

        if(m.get("4F") != null)
            F55 += "4F" + String.format("%02X", ((TLV) m.get("4F")).getLength()) + ((TLV) m.get("4F")).getValue();

        if(m.get("50") != null)
            F55 += "50" + String.format("%02X", ((TLV) m.get("50")).getLength()) + ((TLV) m.get("50")).getValue();

        if(m.get("5F24") != null)
            F55 += "5F2403" + ((TLV) m.get("5F24")).getValue();

        if(m.get("9B") != null)
        {
            F55 += "9B02" + ((TLV) m.get("9B")).getValue();
            CardInformation.PrintDATA += "9B02" + ((TLV) m.get("9B")).getValue();
        }
        if(m.get("9F12") != null)
            F55 += "9F12" + String.format("%02X", ((TLV) m.get("9F12")).getLength()) + ((TLV) m.get("9F12")).getValue();

        if(m.get("57") != null)
        {
            int len;
            // The value is cut at its first 'F' to drop padding; an 'F' at index 0, or none at
            // all, keeps the whole value.
            len = ((TLV) m.get("57")).getValue().indexOf("F");
            if(len > 0)
            {
                CardInformation.Track2 = ((TLV) m.get("57")).getValue().substring(0,len);
            }
            else
            {
                CardInformation.Track2 = ((TLV) m.get("57")).getValue();
            }
            // PAN is only replaced when a 'D' separator exists; otherwise the PAN set earlier is
            // kept.
            len = CardInformation.Track2.indexOf("D");
            if(len >= 0)
                CardInformation.PAN = CardInformation.Track2.substring(0,len);
        }
        // 4F and 9F06 are appended to PrintDATA only, after all F55 fields, so they come last in
        // the print data.
        if(m.get("4F") != null) {
            CardInformation.PrintDATA += "4F" + String.format("%02X", ((TLV) m.get("4F")).getLength()) +  ((TLV) m.get("4F")).getValue();
        }
        if(m.get("9F06") != null) {
            CardInformation.PrintDATA += "9F06" + String.format("%02X", ((TLV) m.get("9F06")).getLength()) + ((TLV) m.get("9F06")).getValue();
        }


        if(D)Log.e(TAG,"F55: " + F55);
        return F55;
    }

    /**
     * Writes six bytes into PIN_Block and returns 6 as the count written; PIN_Block must hold at
     * least six bytes.
     */
    @Override
    public int onInputPIN(int style, byte[] PIN_Block) {
        PIN_Block[0] = (byte)'1';
        PIN_Block[1] = (byte)'1';
        PIN_Block[2] = (byte)'1';
        PIN_Block[3] = (byte)'1';
        PIN_Block[4] = (byte)'1';
        PIN_Block[5] = (byte)'1';
        return 6;
    }

    /**
     * Returns 4 new SecureRandom bytes, which is exactly how many of the card random Diversify
     * reads.
     */
    private byte[] random()
    {
        byte[] pRet = new byte[4];
        SecureRandom rand = new SecureRandom();
        rand.nextBytes(pRet);

        return pRet;
    }

    /**
     * Chip-card path: runs the transaction, builds F55, encrypts the padded F55 and the track
     * under separate derived keys, and reports either complete or an error code.
     */
    class ICCardTask extends TimerTask {
        public void run() {
            byte[] RecvBuf = new byte[1024];
            byte[] data;
            // A non-positive return means the transaction failed and is reported as 1003;
            // otherwise RecvBuf holds i bytes.
            int i = PublicInformation.tp.transactProcess(RecvBuf);
            if(i > 0)
            {
                // Only a first byte of 0x00 or 0xFB continues; any other status ends with 1002.
                if(RecvBuf[0] != 0x00  && RecvBuf[0] != (byte)0xFB) {
                    PublicInformation.usl.error("1002", "无需联机!");
                    return;
                }
                // The first 3 bytes of the reply are a header; only the bytes after them are
                // parsed as tag data, so i must be at least 3.
                data = new byte[(i - 3)];
                System.arraycopy(RecvBuf, 3, data, 0, i - 3);

                String sF55 = F55Data(data);

                // ICDATA keeps the unpadded F55 string; the padding below is applied only to the
                // local copy.
                CardInformation.ICDATA = sF55;

                int datalen = sF55.length();

                // The +4 accounts for the 4-hex-digit length prefix added next, so prefix + data +
                // padding fills whole 8-byte DES blocks. For example, datalen 200 gives 204 % 16 =
                // 12, so padlen is 4 and the total is 208 hex digits (104 bytes). When the
                // remainder is 0, padlen is 16 and nothing is added.
                int padlen = 16 - (datalen+4) % 16;

                if(padlen < 16)
                    sF55 = sF55 + "0000000000000000".substring(0,padlen);

                // The prefix is the unpadded byte count, so the receiver can drop the zero padding
                // after decrypting.
                String stmp = String.format("%04x", datalen/2) + sF55;
                byte[] terminal_data = Utils.hexDecode(stmp);

                // Appending 39 'F's and keeping 48 hex digits always yields 24 bytes, which is
                // three DES blocks; Track2 needs at least 9 characters for the substring to
                // succeed.
                byte[] track_data = Utils.hexDecode((CardInformation.Track2 + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF").substring(0,48));

                byte[] rand_p = random();

                byte[] downlod_rand = Utils.hexDecode(PublicInformation.DownLoadRandom);

                // Each block gets its own 4-byte random, and that random is sent in clear next to
                // its ciphertext so the same key can be derived again.
                byte[] key_p = Diversify(rand_p, downlod_rand);

                // the track data is encrypted under its own random and diversified key
                byte[] rand_track = random();

                byte[] key_track = Diversify(rand_track, downlod_rand);

                // Either derivation returning null ends the task with 2001 before any encryption
                // is attempted.
                if(key_p == null || key_track == null) {
                    PublicInformation.usl.error("2001", "Encrypt data failed.");
                    return;
                }

                // These initial arrays are replaced by the encryption results; on an exception the
                // method returns before they are used.
                byte[] terminal_data_ec = new byte[32];
                byte[] track_ec = new byte[32];
                try {
                    terminal_data_ec = TripleDes.Des3EncodeECB(key_p, terminal_data);
                    track_ec = TripleDes.Des3EncodeECB(key_track, track_data);
                } catch (Exception e) {
                    e.printStackTrace();
                    PublicInformation.usl.error("2001", "Encrypt data failed.");
                    return;
                }

                // The fifth argument joins the F55 ciphertext with its random, the random last,
                // while the track random goes as its own separate argument.
                PublicInformation.usl.complete(CardInformation.PAN, PublicInformation.JFKSN, Utils.byte2HexStr(track_ec), Utils.byte2HexStr(rand_track), Utils.byte2HexStr(terminal_data_ec) + Utils.byte2HexStr(rand_p),CardInformation.PrintDATA);
                return;


            }
            else
            {
                PublicInformation.usl.error("1003", "交易处理失败!");
            }
        }

    }

    /**
     * Magnetic-card path: encrypts only the padded track under one derived key and reports it with
     * empty F55 and print data.
     */
    class MagCardTask extends TimerTask {
        public void run() {

            // Same 24-byte F-padding as the chip path, so Track2 needs at least 9 characters after
            // the '=' to 'D' replacement.
            byte[] track_data = Utils.hexDecode((CardInformation.Track2 + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF").substring(0,48));
            byte[] rand_p = random();

            byte[] downlod_rand = Utils.hexDecode(PublicInformation.DownLoadRandom);

            byte[] key_p = Diversify(rand_p, downlod_rand);
            // A failed key derivation stops here with 2001, before the UI label is updated.
            if(key_p == null) {
                PublicInformation.usl.error("2001", "Encrypt data failed.");
                return;
            }

            byte[] track_ec = new byte[32];
            try {
                track_ec = TripleDes.Des3EncodeECB(key_p, track_data);
            } catch (Exception ex) {
                Logger.getLogger(CTransactionListener.class.getName()).log(Level.SEVERE, null, ex);
            }

            PublicInformation.usl.updateUIForSCType("Mag Card");
            // The last two arguments are empty strings because no chip tag data exists for a
            // stripe read.
            PublicInformation.usl.complete(CardInformation.PAN, PublicInformation.JFKSN, Utils.byte2HexStr(track_ec), Utils.byte2HexStr(rand_p), "", "");
        }

    }
}
