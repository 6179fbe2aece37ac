package com.cylalix.tyblelib.configs;

/**
 * The reader's GATT table. The code names none of these UUIDs but the notification switch (the
 * standard client configuration descriptor); the others are chosen, in the Bluetooth base range,
 * and the stand-in reader's test link offers the same.
 */
public class BleUuids {
	/**
	 * All five share the Bluetooth base suffix and differ only in the leading 16 bits. A new value
	 * must keep the suffix to stay a short UUID.
	 */
	private static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
	private static final String ALTERNATE_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
	private static final String READ_CHARACTERISTIC = "0000fff1-0000-1000-8000-00805f9b34fb";
	private static final String WRITE_CHARACTERISTIC = "0000fff2-0000-1000-8000-00805f9b34fb";
	private static final String NOTIFY_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

	public static String getServiceUuid() {
		return SERVICE;
	}

	public static String getAlternateServiceUuid() {
		return ALTERNATE_SERVICE;
	}

	public static String getReadCharacteristicUuid() {
		return READ_CHARACTERISTIC;
	}

	public static String getWriteCharacteristicUuid() {
		return WRITE_CHARACTERISTIC;
	}

	public static String getNotifyDescriptorUuid() {
		return NOTIFY_DESCRIPTOR;
	}
}
