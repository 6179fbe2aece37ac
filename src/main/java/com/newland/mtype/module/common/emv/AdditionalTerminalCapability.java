/*
 * Maps additional-terminal-capability options to bit numbers in a 5-byte bit string. Options are
 * set and cleared through the base class, and the bytes are read out with toByteArray.
 */
package com.newland.mtype.module.common.emv;

/**
 * Additional terminal capabilities (9F40): transaction types, data input, data output and the
 * code tables.
 */
public class AdditionalTerminalCapability extends AbstractBitSetting {
    /**
     * Bit numbers count from the first byte's high bit: 0 to 7 fill byte 0, and ATC_Cash_Deposit
     * (8) is 0x80 of byte 1.
     */
    public static final int ATC_Cash = 0;
    public static final int ATC_Goods = 1;
    public static final int ATC_Services = 2;
    public static final int ATC_Cashback = 3;
    public static final int ATC_Inquiry = 4;
    public static final int ATC_Transfer = 5;
    public static final int ATC_Payment = 6;
    public static final int ATC_Administrative = 7;
    public static final int ATC_Cash_Deposit = 8;
    /**
     * Bits 9 to 15, 20 to 23 and 28 to 29 have no constant. ATC_Code_Table_1 (39) is the last
     * byte's low bit: 39 / 8 = 4, 39 % 8 = 7, so it is 0x01 of byte 4.
     */
    public static final int ATC_Numeric_Keys = 16;
    public static final int ATC_Alphabetic_Special_Keys = 17;
    public static final int ATC_Command_Keys = 18;
    public static final int ATC_Function_Keys = 19;
    public static final int ATC_Print_Attendant = 24;
    public static final int ATC_Print_Cardholder = 25;
    public static final int ATC_Display_Attendant = 26;
    public static final int ATC_Display_Cardholder = 27;
    public static final int ATC_Code_Table_10 = 30;
    public static final int ATC_Code_Table_9 = 31;
    public static final int ATC_Code_Table_8 = 32;
    public static final int ATC_Code_Table_7 = 33;
    public static final int ATC_Code_Table_6 = 34;
    public static final int ATC_Code_Table_5 = 35;
    public static final int ATC_Code_Table_4 = 36;
    public static final int ATC_Code_Table_3 = 37;
    public static final int ATC_Code_Table_2 = 38;
    public static final int ATC_Code_Table_1 = 39;

    public AdditionalTerminalCapability() {
        super(5);
    }
}
