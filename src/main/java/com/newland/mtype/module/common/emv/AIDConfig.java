/*
 * Builds the terminal's per-application EMV parameters as a tagged package. Each setter stores one
 * data object under its tag, either as the given bytes, as a single byte, or as hex text turned
 * into bytes. The tag list passed to the base constructor is the set the package relates to, and
 * only getAid reads a value back here. A setter given null leaves its tag untouched, and packing
 * and unpacking go through the base class.
 */
package com.newland.mtype.module.common.emv;

/**
 * The terminal's parameters for one application (AID, 9F06): selection, version, TACs, limits,
 * random selection, default DOLs and the terminal data that apply to it.
 */
public class AIDConfig extends AbstractEmvPackage {

    public AIDConfig() {
        // The related tags in declared order. DF15, DF20, DF19 and DF25 are listed although no
        // setter here fills them; they can still be filled through the public setValue.
        super(0x9F06, 0xDF01, 0x9F09, 0xDF11, 0xDF12, 0xDF13, 0x9F1B, 0xDF15, 0xDF16, 0xDF17, 0xDF14, 0x9F7B,
                0xDF20, 0xDF19, 0xDF25, 0x9F66, 0x9F15, 0x5F2A, 0x9F1A, 0x5F36, 0x9F35, 0x9F33, 0x9F40, 0xDF26,
                0xDF27, 0xDF28, 0xDF29, 0xDF45, 0x9F01);
    }

    public byte[] getAid() {
        return getValue(0x9F06);
    }

    public void setAid(byte[] aid) {
        setValue(0x9F06, aid);
    }

    public void setAidLength(int aidLength) {
        // setByte keeps only the low 8 bits, so a length of 300 (0x12C) would be stored as 0x2C,
        // which is 44.
        setByte(0xDF27, aidLength);
    }

    public void setAppSelectIndicator(int appSelectIndicator) {
        setByte(0xDF01, appSelectIndicator);
    }

    public void setAppVersionNumberTerminal(byte[] appVersionNumberTerminal) {
        setValue(0x9F09, appVersionNumberTerminal);
    }

    public void setTacDefault(byte[] tacDefault) {
        setValue(0xDF11, tacDefault);
    }

    public void setTacOnLine(byte[] tacOnLine) {
        setValue(0xDF12, tacOnLine);
    }

    public void setTacDenial(byte[] tacDenial) {
        setValue(0xDF13, tacDenial);
    }

    public void setTerminalFloorLimit(byte[] terminalFloorLimit) {
        setValue(0x9F1B, terminalFloorLimit);
    }

    public void setMaxTargetPercentageForBiasedRandomSelection(int percentage) {
        // Percentages go in as one binary byte: 50 becomes 0x32.
        setByte(0xDF16, percentage);
    }

    public void setTargetPercentageForRandomSelection(int percentage) {
        setByte(0xDF17, percentage);
    }

    public void setDefaultDDOL(byte[] defaultDDOL) {
        setValue(0xDF14, defaultDDOL);
    }

    public void setDdolLength(int ddolLength) {
        setByte(0xDF28, ddolLength);
    }

    public void setTdol(byte[] tdol) {
        setValue(0xDF45, tdol);
    }

    public void setTdolLength(int tdolLength) {
        setByte(0xDF29, tdolLength);
    }

    public void setEcTransLimit(byte[] ecTransLimit) {
        setValue(0x9F7B, ecTransLimit);
    }

    public void setMerchantCategryCode(String merchantCategryCode) {
        // A null string gives setValue a null, which leaves the tag as it was.
        setHex(0x9F15, merchantCategryCode);
    }

    public void setTransactionCurrencyCode(String transactionCurrencyCode) {
        setHex(0x5F2A, transactionCurrencyCode);
    }

    /**
     * The exponent as a decimal number, such as "2".
     */
    public void setTransactionCurrencyExp(String transactionCurrencyExp) {
        // Stored as binary rather than as digits: "2" becomes the single byte 0x02. A null or
        // non-numeric string throws NumberFormatException from Integer.parseInt.
        setByte(0x5F36, Integer.parseInt(transactionCurrencyExp));
    }

    public void setTerminalCountryCode(byte[] terminalCountryCode) {
        setValue(0x9F1A, terminalCountryCode);
    }

    public void setTerminalType(int terminalType) {
        setByte(0x9F35, terminalType);
    }

    public void setTerminalCapabilities(byte[] terminalCapabilities) {
        setValue(0x9F33, terminalCapabilities);
    }

    public void setAdditionalTerminalCapabilities(byte[] additionalTerminalCapabilities) {
        setValue(0x9F40, additionalTerminalCapabilities);
    }

    public void setTerminalTransProp(byte[] terminalTransProp) {
        setValue(0x9F66, terminalTransProp);
    }

    public void setRfStatusCheck(int rfStatusCheck) {
        setByte(0xDF26, rfStatusCheck);
    }

    public void setAcquirerIdentifier(String acquirerIdentifier) {
        setHex(0x9F01, acquirerIdentifier);
    }
}
