package com.talnebex.manmamanam.content.android.ntp;

/**
 * The 48-byte SNTP message (RFC 4330). A new message is a client request (version 3, mode 3)
 * stamped with the current time; a message built from received bytes exposes the server's
 * transmit time. Timestamps are seconds since 1 January 1900, with the fraction.
 */
public class NtpMessage {
    public static final int TRANSMIT_TIMESTAMP_OFFSET = 40;

    public double transmitTimestamp;

    public NtpMessage() {
        transmitTimestamp = (System.currentTimeMillis() / 1000.0) + 2208988800.0;
    }

    public NtpMessage(byte[] array) {
        transmitTimestamp = decodeTimestamp(array, TRANSMIT_TIMESTAMP_OFFSET);
    }

    public byte[] toByteArray() {
        byte[] p = new byte[48];
        // Leap indicator 0, version 3, mode 3 (client).
        p[0] = (byte) (3 << 3 | 3);
        encodeTimestamp(p, TRANSMIT_TIMESTAMP_OFFSET, transmitTimestamp);
        return p;
    }

    /**
     * Writes the timestamp as 32 bits of whole seconds and 32 bits of fraction, big-endian.
     */
    public static void encodeTimestamp(byte[] array, int pointer, double timestamp) {
        long seconds = (long) timestamp;
        long fraction = (long) ((timestamp - seconds) * 4294967296.0);
        for (int i = 0; i < 4; i++)
            array[pointer + i] = (byte) (seconds >>> (24 - 8 * i));
        for (int i = 0; i < 4; i++)
            array[pointer + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
    }

    private static double decodeTimestamp(byte[] array, int pointer) {
        long seconds = 0;
        long fraction = 0;
        for (int i = 0; i < 4; i++)
            seconds = (seconds << 8) | (array[pointer + i] & 0xff);
        for (int i = 0; i < 4; i++)
            fraction = (fraction << 8) | (array[pointer + 4 + i] & 0xff);
        return seconds + fraction / 4294967296.0;
    }
}
