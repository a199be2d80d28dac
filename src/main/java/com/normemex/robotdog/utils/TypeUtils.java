package com.normemex.robotdog.utils;

public class TypeUtils {
    /**
     * Command byte of the leg pose, the one after the feed commands (0x30).
     */
    private static final int LEGS_CMD = 0x36;

    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    /**
     * One frame like every other command: F0, the command byte, two data bytes, then the
     * complement of the command byte and of the data. The data holds the four leg codes as nibbles
     * in argument order, so (4, 4, 3, 3) gives F0364433C9BBCC.
     */
    public static String generateDataCodeStr(int frontLeft, int frontRight, int backLeft, int backRight) {
        int data = frontLeft << 12 | frontRight << 8 | backLeft << 4 | backRight;
        return String.format("F0%02X%04X%02X%04X", LEGS_CMD, data, ~LEGS_CMD & 0xFF, ~data & 0xFFFF);
    }
}
