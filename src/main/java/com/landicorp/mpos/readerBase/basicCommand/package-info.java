/**
 * The reader's commands. The code names no command bytes and no data tags, so they are chosen
 * here and shared with the stand-in reader (stubs/com/landicorp/stub/LandiCardReader): CLA/INS
 * E1xx for the device, E2xx card and keypad, E3xx keys, E4xx EMV, E5xx IC card, E6xx M1 card
 * (D0-D4 are the firmware loader's, chosen in BluetoothManager);
 * request and reply fields are TLVs tagged DF01, DF02, ... in the order each command lists
 * them, EMV data under its EMV tags; text goes in the command's charset, numbers in one byte
 * unless said otherwise. A reply with a single value carries it bare.
 */
package com.landicorp.mpos.readerBase.basicCommand;
