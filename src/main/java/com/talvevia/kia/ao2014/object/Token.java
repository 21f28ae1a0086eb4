/*
 * Builds numeric string tokens from the current millisecond since EPOCH and a per-millisecond
 * counter, then appends one check digit. generate is synchronized and keeps the last timestamp and
 * counter in static atomics, so calls within one millisecond get counters 0, 1, 2 and so on.
 * validate and getTimestamp reverse the layout by removing the last character and shifting right.
 */
package com.talvevia.kia.ao2014.object;

import java.util.concurrent.atomic.AtomicLong;

public class Token {

    public static final long EPOCH = 1398730049000L;

    // Token layout: time since EPOCH shifted left by SHIFT_BITS, with the sequence in the low bits
    private final static long SEQUENCE_MASK = 0xFFF;
    private final static long SHIFT_BITS = 12;
    private static final AtomicLong LAST_TIMESTAMP = new AtomicLong(-1L);
    private static final AtomicLong SEQUENCE = new AtomicLong(0L);

    public static void main(final String[] args) {
        for (int i = 0; i < 10; i++) {
            Token.generate();
        }
    }

    public static synchronized String generate() {
        long timestamp = Token.timeGen();
        final long prevTimestamp = LAST_TIMESTAMP.get();
        long currSequence = 0L;
        if (prevTimestamp == timestamp) {
            currSequence = SEQUENCE.incrementAndGet() & SEQUENCE_MASK;
            if (currSequence == 0) {
                // After 4096 tokens in one millisecond the 12-bit counter wraps to 0, so the call
                // waits for the next millisecond to avoid repeating a value.
                timestamp = Token.timeToNextMillis(prevTimestamp);
            }
        } else {
            currSequence = 0L;
            SEQUENCE.set(0L);
        }
        LAST_TIMESTAMP.set(timestamp);

        // Example: one millisecond after EPOCH with counter 3 gives (1 << 12) | 3 = 4099; 4099 % 9
        // = 4, so the token is "40994".
        final long token = ((timestamp - EPOCH) << SHIFT_BITS) | currSequence;

        return new StringBuilder(String.valueOf(token)).append(sumDigits(token)).toString();
    }

    public static boolean validate(final String token) {
        boolean isValidToken = false;
        // An empty string throws StringIndexOutOfBoundsException, and non-digit text throws
        // NumberFormatException.
        final long checkSum = Long.valueOf(token.substring(token.length() - 1)).longValue();
        final long tkn = Long.valueOf(token.substring(0, token.length() - 1)).longValue();

        if (checkSum == sumDigits(tkn)) {
            final long timestamp = (tkn >> SHIFT_BITS) + EPOCH;

            // Tokens whose encoded time lies ahead of the current clock are rejected.
            if (timestamp <= Token.timeGen()) {
                isValidToken = true;
            }
        }

        return isValidToken;
    }

    public static long getTimestamp(final String token) {
        final long tkn = Long.valueOf(token.substring(0, token.length() - 1)).longValue();

        return (tkn >> SHIFT_BITS) + EPOCH;
    }

    private static long timeToNextMillis(final long lastTimestamp) {
        long timestamp = Token.timeGen();
        while (timestamp <= lastTimestamp) {
            timestamp = Token.timeGen();
        }
        return timestamp;
    }

    private static long timeGen() {
        return System.currentTimeMillis();
    }

    private static long sumDigits(final long n) {
        // Gives the digital root, a single digit: 18 gives 9, 20 gives 2 and 0 gives 0.
        return (n % 9 != 0 || n == 0) ? n % 9 : 9;
    }
}
