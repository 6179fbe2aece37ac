/*
 * Names the options of the kernel's ICS parameter as bit numbers in a 7-byte bit string. An
 * instance is built empty or from existing bytes, options are set or unset by number, and
 * toByteArray gives a copy of the bytes to hand to the kernel.
 */
package com.newland.mtype.module.common.emv;

/**
 * The level-2 kernel's implementation conformance settings (the options it runs with), kept as
 * the kernel's ICS parameter. The kernel's own layout isn't known: one bit each is chosen, a byte
 * to each area (application selection, data authentication, cardholder verification, risk
 * management, action analysis, completion, the rest).
 */
public class ICS extends AbstractBitSetting {
    /**
     * Fixed length. ICS(byte[]) copies its input to this length, cutting longer input and padding
     * shorter input with zero bytes, so 5 bytes in gain 2 trailing zero bytes.
     */
    private static final int LENGTH = 7;
    /**
     * Area k uses byte k. For example, TRM_Support_RandomSelect (25) is byte 3 (25 / 8), mask 0x80
     * >> 1 = 0x40.
     */
    public static final int AS_Support_PSE = 0;
    public static final int AS_Support_CardHolder_Confirm = 1;
    public static final int AS_Support_Preferred_Order = 2;
    public static final int AS_Support_Partial_AID = 3;
    public static final int AS_Support_Multi_Language = 4;
    public static final int AS_Support_Common_Charset = 5;
    public static final int DA_Support_IPKC_Revoc_Check = 8;
    public static final int DA_Support_Default_DDOL = 9;
    public static final int DA_Support_CAPKLoad_Fail_Action = 10;
    public static final int DA_Support_CAPK_Checksum = 11;
    public static final int CV_Support_Bypass_PIN = 16;
    public static final int CV_Support_PIN_Try_Counter = 17;
    public static final int CV_Support_Fail_CVM = 18;
    public static final int CV_Support_Amounts_before_CVM = 19;
    public static final int CV_Support_Bypass_ALL_PIN = 20;
    public static final int TRM_Support_FloorLimit = 24;
    public static final int TRM_Support_RandomSelect = 25;
    public static final int TRM_Support_VelocityCheck = 26;
    public static final int TRM_Support_TransLog = 27;
    public static final int TRM_Support_ExceptionFile = 28;
    public static final int TRM_Support_AIPBased = 29;
    public static final int TRM_Use_EMV_LogPolicy = 30;
    public static final int TAA_Support_TAC = 32;
    public static final int TAA_Support_DAC_before_1GenAC = 33;
    public static final int TAA_Support_DAC_after_1GenAC = 34;
    public static final int TAA_Support_Skip_DAC_OnlineFail = 35;
    public static final int TAA_Support_DAC_OnlineFail = 36;
    public static final int TAA_Support_CDAFail_Detected = 37;
    public static final int TAA_Support_CDA_Always_in_ARQC = 38;
    /**
     * TAA fills byte 4 completely with bits 32 to 39, so this option is that byte's lowest bit,
     * 0x01.
     */
    public static final int TAA_Support_CDA_Alawys_in_2TC = 39;
    public static final int CP_Support_Force_Online = 40;
    public static final int CP_Support_Force_Accept = 41;
    public static final int CP_Support_Advices = 42;
    public static final int CP_Support_Issuer_VoiceRef = 43;
    public static final int CP_Support_Batch_Data_Capture = 44;
    public static final int CP_Support_Online_Data_capture = 45;
    public static final int CP_Support_Default_TDOL = 46;
    public static final int MISC_Support_Account_Select = 48;
    public static final int MISC_Support_ISDL_Greater_than_128 = 49;
    /**
     * This option is byte 6 with mask 0x20. Any bit of 56 or above would index past the 7 bytes
     * and throw ArrayIndexOutOfBoundsException.
     */
    public static final int MISC_Support_Internal_Date_Mana = 50;

    public ICS() {
        super(LENGTH);
    }

    /**
     * The caller's array is copied, so later changes to it do not reach this setting.
     */
    public ICS(byte[] ics) {
        super(ics, LENGTH);
    }
}
