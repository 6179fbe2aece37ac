package com.mf.mpos.pub;

/**
 * The enumerations of the MF reader protocol. On the wire an enum value goes as one byte holding
 * its ordinal, so the order of the constants is part of the protocol.
 */
public class CommEnum {

	/**
	 * Only Controler.Init reads this, to pick the link. It is never sent to the reader.
	 */
	public enum CONNECTMODE {
		BLUETOOTH, BLE, AUDIO
	}

	public enum COMMRET {
		/**
		 * Local results of an exchange, not reader codes. toDisplayName gives the text for the UI.
		 */
		NOERROR("成功"), CONNFAIL("连接失败"), TIMEOUT("通讯超时"), CANCEL("取消"), OTHERERR("通讯错误");
		final String display;

		COMMRET(String display) {
			this.display = display;
		}

		public String toDisplayName() {
			return display;
		}
	}

	/**
	 * The ordinal goes to the reader in StartEmv and ReadCard. A constant inserted here shifts
	 * every later code.
	 */
	public enum TRANSTYPE {
		FUNC_BALANCE, FUNC_SALE, FUNC_PREAUTH, FUNC_AUTHSALE, FUNC_REFUND, FUNC_VOID_SALE, FUNC_VOID_PREAUTH,
		FUNC_VOID_AUTHSALE, FUNC_VOID_REFUND
	}

	public enum OPENCARDTYPE {
		MAGCARD, IC, COMBINED, MAG_IC_RFID
	}

	/**
	 * The ordinals are the reader's card type codes, the same that ReadCardResult.cardType carries.
	 */
	public enum SWIPECARDTYPE {
		/**
		 * Controler maps the reply byte with values()[code], so a code past CHECKERR throws
		 * instead of mapping.
		 */
		USERCACEL("用户取消"), MAGCARD("磁条卡"), ICCARD("IC卡"), RFID("非接卡"), FORCEIC("请插IC卡"), TIMEOVER("超时"),
		CHECKERR("读卡错误");
		final String display;

		SWIPECARDTYPE(String display) {
			this.display = display;
		}

		public String toDisplayName() {
			return display;
		}
	}

	/** COMBINED returns the tracks encrypted with the track key, COMBINED_N in plain. */
	public enum READCARDTRACK {
		COMBINED, COMBINED_N
	}

	public enum PANMASK {
		NOMASK
	}

	public enum ECASHPERMIT {
		FORBIT
	}

	public enum EMVEXECTYPE {
		FULL
	}

	public enum FORCEONLINE {
		YES, NO
	}

	public enum STARTEMVRESULT {
		SUCC, ACCEPT, ONLINE, REJECT, FAIL, FALLBACK
	}

	public enum EMVDEALONLINERSP {
		SUCC, REFUSE
	}

	public enum MACALG {
		/**
		 * Sent as 0, 1 or 2 in CalMac.
		 */
		EBC, UCB, ENCRYPTION_MAC_X99
	}

	public enum POSKEYTYPE {
		OK, CANCEL, TIMEOUT
	}

	public enum POSSTATUS {
		UNINIT, INIT
	}

	public enum KEYINDEX {
		/**
		 * The ordinal is the key slot, so INDEX3 goes as 3.
		 */
		INDEX0, INDEX1, INDEX2, INDEX3, INDEX4, INDEX5, INDEX6, INDEX7, INDEX8, INDEX9
	}

	/** KEK: under the transport key loaded in the reader; KEK_FIXED: under the reader's factory key. */
	public enum MAINKEYENCRYPT {
		KEK, KEK_FIXED
	}

	public enum MAINKEYTYPE {
		DOUBLE
	}

	public enum WORKKEYTYPE {
		SIGNALE, DOUBLE
	}

	public enum ICAIDACTION {
		ADD, CLEAR
	}

	public enum ICPUBLICKEYACTION {
		ADD, CLEAR
	}

	/**
	 * Reply byte 0 is success. Any byte other than 0 or 1 throws when it is mapped.
	 */
	public enum UPDATERESCODE {
		SUCC("成功"), FAIL("失败");
		final String display;

		UPDATERESCODE(String display) {
			this.display = display;
		}

		public String toDisplayName() {
			return display;
		}
	}

	public enum UPDATESTATUS {
		START("开始"), DOWNLOAD("下载中"), END("结束");
		final String display;

		UPDATESTATUS(String display) {
			this.display = display;
		}

		public String toDisplayName() {
			return display;
		}
	}
}
