package com.ibm.tivoli.namereconciliation.guid;

import java.util.Arrays;

/**
 * Stand-in for the name reconciliation service's GUID: 16 bytes, written and parsed as 32
 * hexadecimal digits, equal by value.
 */
public final class Guid {

    private static final int LENGTH = 16;

    private final byte[] bytes;

    public Guid(byte[] bytes) throws GuidFormatException {
        if (null == bytes || bytes.length != LENGTH) {
            throw new GuidFormatException("A GUID has " + LENGTH + " bytes.");
        }
        this.bytes = bytes.clone();
    }

    public Guid(String text) throws GuidFormatException {
        this(parse(text));
    }

    public static Guid valueOf(String text) throws GuidFormatException {
        return new Guid(text);
    }

    private static byte[] parse(String text) throws GuidFormatException {
        if (null == text || text.length() != 2 * LENGTH) {
            throw new GuidFormatException("Not a GUID: " + text);
        }
        byte[] bytes = new byte[LENGTH];
        for (int i = 0; i < LENGTH; i++) {
            int high = Character.digit(text.charAt(2 * i), 16);
            int low = Character.digit(text.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new GuidFormatException("Not a GUID: " + text);
            }
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Guid && Arrays.equals(bytes, ((Guid) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(2 * LENGTH);
        for (byte b : bytes) {
            text.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return text.toString();
    }
}
