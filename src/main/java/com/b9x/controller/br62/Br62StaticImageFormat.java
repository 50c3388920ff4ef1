/*
 * Rejects null or anything under eight bytes before checking, because the PNG signature spans
 * eight bytes; a JPEG passes on its first three bytes alone, yet a JPEG shorter than eight bytes
 * still fails.
 */
package com.b9x.controller.br62;

/** Detects JPG or PNG data by its file signature. */
public final class Br62StaticImageFormat {
    private Br62StaticImageFormat() { }

    public static boolean isJpgOrPng(byte[] data) {
        if (data == null || data.length < 8) return false;
        boolean jpeg = (data[0] & 0xFF) == 0xFF
                && (data[1] & 0xFF) == 0xD8
                && (data[2] & 0xFF) == 0xFF;
        boolean png = (data[0] & 0xFF) == 0x89
                && data[1] == 'P'
                && data[2] == 'N'
                && data[3] == 'G'
                && data[4] == 0x0D
                && data[5] == 0x0A
                && data[6] == 0x1A
                && data[7] == 0x0A;
        return jpeg || png;
    }
}
