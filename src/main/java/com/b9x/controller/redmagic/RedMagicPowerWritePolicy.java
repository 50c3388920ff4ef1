/*
 * Decides from a characteristic short id and a frame's first byte whether a write powers the
 * output. Desktop-mode frames on 1013 never do, and with desktop app protection neither do light
 * frames in the safe ranges. Otherwise 1011 needs opcode 0x02, 1017 and 1018 need 0x01, 1012 and
 * 1013 accept any frame, and other channels none.
 */
package com.b9x.controller.redmagic;

/** Stateless policy deciding which Red Magic writes energize the output. */
public final class RedMagicPowerWritePolicy {
    private RedMagicPowerWritePolicy() { }

    public static boolean canEnergize(String channel, byte[] frame) {
        return canEnergize(channel, frame, false);
    }

    public static boolean isDesktopModeCommand(byte[] frame) {
        // Exactly F0 10, then 0 or 1, then 0.
        return frame != null
                && frame.length == 4
                && (frame[0] & 0xFF) == 0xF0
                && (frame[1] & 0xFF) == 0x10
                && (frame[2] == 0 || frame[2] == 1)
                && frame[3] == 0;
    }

    /** Light frames on channel 1013 whose values stay within the desktop-safe ranges. */
    public static boolean isDesktopSafeLight(String channel, byte[] frame) {
        if (!"1013".equalsIgnoreCase(channel)
                || frame == null
                || frame.length != 4) return false;
        int opcode = frame[0] & 0xFF;
        int value = frame[1] & 0xFF;
        // Opcodes 1, 3, 4 and 6 pass with any colour bytes; F0 to F5 bound the second byte, and F5
        // also needs zero trailing bytes, e.g. F4 09 fails.
        return switch (opcode) {
            case 1, 6, 3, 4 -> true;
            case 0xF0, 0xF1 -> value < 0x10;
            case 0xF2, 0xF3 -> value < 0x40;
            case 0xF4 -> value >= 0x01 && value <= 0x08;
            case 0xF5 -> value >= 0x01 && value <= 0x40 && frame[2] == 0 && frame[3] == 0;
            default -> false;
        };
    }

    public static boolean canEnergize(
            String channel,
            byte[] frame,
            boolean desktopAppProtection) {
        if (channel == null || frame == null || frame.length == 0) return false;
        if (channel.equalsIgnoreCase("1013") && isDesktopModeCommand(frame)) return false;
        if (desktopAppProtection && isDesktopSafeLight(channel, frame)) return false;
        int opcode = frame[0] & 0xFF;
        if (channel.equalsIgnoreCase("1011")) return opcode == 0x02;
        if (channel.equalsIgnoreCase("1017") || channel.equalsIgnoreCase("1018")) return opcode == 0x01;
        return channel.equalsIgnoreCase("1012") || channel.equalsIgnoreCase("1013");
    }
}
