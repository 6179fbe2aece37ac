package com.zenrebex.anf01.reader;

import com.zaldalia.p27.reader.LkReader;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;

/**
 * Stand-in for the AF card reader itself (a device; nothing of it is in the project): the P27
 * stand-in with the 'A','F' header, plus the AF commands it lacks, the clock, the amount keyed in
 * and field 59. The SDK sends the clock read and the amount request under one command (1E0B), and
 * the clock setting under 1A21: they are told apart by tag 01, which only the amount request and
 * the clock setting carry. The clock is BCD yyMMddHHmmss; it runs from the time set.
 */
public class AfReader extends LkReader {
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("yyMMddHHmmss");
    private Duration clockOffset = Duration.ZERO;
    private String amount;

    public AfReader(String dsn, String ksn) {
        super('A', 'F', dsn, ksn);
    }

    /** The amount the holder keys in, in cents ("1234" is 12.34); null cancels the entry. */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    @Override
    protected byte[] answer(int command, Map<String, byte[]> data) throws Exception {
        switch (command) {
            case 0x1E0B:
                if (!data.containsKey("01")) { // clock read: 01 the time
                    return ok(tlv("01", hex(LocalDateTime.now().plus(clockOffset).format(CLOCK))));
                }
                // amount: at most 01 digits; 01 the amount as 12 BCD digits, status 08 when cancelled
                if (amount == null || amount.length() > data.get("01")[0]) {
                    return "08".getBytes();
                }
                return ok(tlv("01", hex(String.format("%12s", amount).replace(' ', '0'))));
            case 0x1A21: // clock setting: 01 the time
                clockOffset = Duration.between(LocalDateTime.now(),
                        LocalDateTime.parse(hexString(data.get("01")), CLOCK));
                return ok();
            case 0x1E07: { // field 59: DSN, format "03", KSN, a random and the random under the main key
                byte[] p27 = super.answer(0x8021, data);
                Map<String, byte[]> f = parse(Arrays.copyOfRange(p27, 2, p27.length));
                return ok(tlv("01", f.get("01")), tlv("02", "03".getBytes()), tlv("03", f.get("02")),
                        tlv("04", f.get("0E")), tlv("05", f.get("03")));
            }
            default:
                return super.answer(command, data);
        }
    }
}
