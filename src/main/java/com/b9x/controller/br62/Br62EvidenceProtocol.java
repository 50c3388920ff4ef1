/*
 * Builds the byte frames sent to a BR62 device and checks and decodes the frames it returns, with
 * no I/O and no mutable state. Control frames start with 0xA5, carry their total length in byte 1
 * and the command in byte 2, and end with the low byte of the sum of all earlier bytes. Most
 * builders go through control(), while the light and image builders fill an int array themselves
 * and call checksum() directly. valid() is the shared gate: matches() and decode() both reject
 * frames that fail it, and decode() turns a response into a map keyed by field name.
 */
package com.b9x.controller.br62;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pure BR62 frame builders and response decoders. Every frame carries a header,
 * its total length, a command byte, the payload and a trailing sum checksum.
 *
 * <p>This class never opens a socket; it only builds and parses bytes.</p>
 */
public final class Br62EvidenceProtocol {
    public static final String SERVICE = "";
    public static final String NOTIFY =  "";
    public static final String WRITE = "";
    /**
     * 160 × 160 pixels at two bytes each.
     */
    public static final int RGB565_SIZE = 51_200;
    /**
     * The largest data chunk per image packet, so a full packet is 5 + 249 + 1 = 255 bytes, the
     * most a one-byte length field can state.
     */
    public static final int IMAGE_PAYLOAD = 249;
    public static final long RESPONSE_TIMEOUT_MS = 3_000L;
    public static final long MACRO_DELAY_MS = 20L;
    public static final long IMAGE_DELAY_MS = 32L;
    public static final long IMAGE_INITIAL_DELAY_MS = 100L;

    private Br62EvidenceProtocol() {}

    /**
     * Inclusive bounds check that returns the value, so callers can use it inline as an argument.
     */
    static int range(int value, int low, int high) {
        if (value < low || value > high) throw new IllegalArgumentException("outside [" + low + ',' + high + "]: " + value);
        return value;
    }

    /** Sum checksum: every frame must have equality with {@link #valid(byte[])}. */
    public static byte[] checksum(int... body) {
        // Each value keeps only its low eight bits, and the appended checksum is the sum modulo
        // 256. For control(0x07) the body A5 04 07 sums to 0xB0, giving A5 04 07 B0.
        byte[] result = new byte[body.length + 1];
        int sum = 0;
        for (int i = 0; i < body.length; i++) {
            result[i] = (byte) body[i];
            sum += body[i] & 0xFF;
        }
        result[body.length] = (byte) sum;
        return result;
    }

    public static byte[] control(int command, int... payload) {
        int[] frame = new int[3 + payload.length];
        // The length counts header, length byte, command and checksum plus the payload. Payload
        // values are not range-checked and keep only their low byte.
        frame[0] = 0xA5; frame[1] = 4 + payload.length; frame[2] = range(command, 0, 255);
        System.arraycopy(payload, 0, frame, 3, payload.length);
        return checksum(frame);
    }

    private static final Set<Integer> QUERY = Set.of(0x01, 0x02, 0x05, 0x07, 0x09, 0x11, 0x31, 0x41, 0x43, 0x45, 0xC1, 0xC3, 0xC5, 0xCA);
    /** Builds a query frame; only commands in the supported query set are accepted. */
    public static byte[] query(int command) {
        // Any command outside QUERY throws instead of producing a frame.
        if (!QUERY.contains(command)) throw new IllegalArgumentException("no confirmed query builder for command");
        return control(command);
    }
    /** Light parameter query (mode 0..2). */
    public static byte[] queryLightParameters(int mode) { return control(0x14, range(mode, 0, 2)); }
    /** Queries sent at start-up, with the light-parameter queries in between. */
    public static List<byte[]> startupQueries() {
        List<byte[]> result = new ArrayList<>();
        int[] firstCommands = {};
        for (int i = 0; i < 9; i++) result.add(query(firstCommands[i]));
        // Light-parameter queries go out in mode order 2, 1, 0.
        for (int mode : new int[] {0x02, 0x01, 0x00}) result.add(queryLightParameters(mode));
        int[] lastCommands = {};
        for (int i = 0; i < 6; i++) result.add(query(lastCommands[i]));
        return result;
    }

    public static byte[] workMode(int mode, int customLevel) { return control(0x40, range(mode, 0, 3), range(customLevel, 0, 4)); }
    public static byte[] tableMode(boolean enabled) { return control(0x06, enabled ? 1 : 0); }
    public static byte[] lightingMode(int mode) { return control(0x10, range(mode, 0, 3)); }
    public static byte[] protection(boolean enabled) { return control(0x42, enabled ? 1 : 0); }
    /** Signed temperature; -128..-1 maps to 0x80..0xff. */
    public static byte[] protectionTemperature(int celsius) { return control(0x44, range(celsius, -128, 127) & 0xFF); }
    public static byte[] shutdownPreset(int value) { return control(0x08, range(value, 0, 255)); }
    /**
     * Uses the same command 0x08 as shutdownPreset, but with a two-byte little-endian payload: 300
     * minutes gives 0x2C 0x01. The two forms differ only in payload length.
     */
    public static byte[] shutdownMinutes(int minutes) { range(minutes, 0, 65_535); return control(0x08, minutes & 0xFF, minutes >>> 8); }
    public static byte[] lcdState(boolean screenOn, boolean screensaverOn) { return control(0xC0, screenOn ? 1 : 0, screensaverOn ? 1 : 0); }
    public static byte[] wallpaperSid(int sid) { return control(0xC2, range(sid, 0, 255)); }
    /** 0xC4 frame: total length, 0xC8, 0x00 and total length + 3, both little-endian. */
    public static byte[] wallpaperInfo(int totalLength) {
        // The cap of 65,532 keeps totalLength + 3 within 16 bits; a length of 1,000 gives the
        // payload E8 03 C8 00 EB 03.
        range(totalLength, 0, 65_532);
        return control(0xC4, totalLength & 0xFF, totalLength >>> 8, 0xC8, 0x00, (totalLength + 3) & 0xFF, (totalLength + 3) >>> 8);
    }
    /** Number of active areas followed by one marker byte per area (0 when inactive). */
    public static byte[] lcdParameters(boolean areaA, boolean areaB, boolean areaC) {
        // With areas A and C active, the payload is 02 11 00 31.
        return control(0xC9, (areaA ? 1 : 0) + (areaB ? 1 : 0) + (areaC ? 1 : 0),
            areaA ? 0x11 : 0, areaB ? 0x21 : 0, areaC ? 0x31 : 0);
    }

    static void rgb(int[] frame, int offset, int color) {
        // The colour is 0xRRGGBB and is written red first, unlike the little-endian 16-bit fields.
        range(color, 0, 0x00FF_FFFF);
        frame[offset] = color >>> 16; frame[offset + 1] = (color >>> 8) & 0xFF; frame[offset + 2] = color & 0xFF;
    }
    public static byte[] standardLight(int effect, int speed, int brightness, int... colors) {
        return standardLightWithCount(effect, speed, brightness, colors.length, colors);
    }
    /**
     * Colour mode 0, 1, 2 or 16 is written as is; only modes 1 and 2 carry
     * RGB values, one per colour.
     */
    public static byte[] standardLightWithCount(int effect, int speed, int brightness, int colorMode, int... colors) {
        range(effect, 0, 12); range(speed, 0, 65_535); range(brightness, 0, 255);
        if (colorMode != 0 && colorMode != 1 && colorMode != 2 && colorMode != 16) throw new IllegalArgumentException("unsupported color count");
        // Mode 16, like mode 0, carries no RGB values, so colors must be empty.
        int emittedColors = (colorMode == 1 || colorMode == 2) ? colorMode : 0;
        if (colors.length != emittedColors) throw new IllegalArgumentException("RGB count does not match color mode");
        // The frame is always 15 bytes plus checksum, hence length 16. RGB slots at offsets 9 to
        // 14 that no colour fills stay zero.
        int[] frame = new int[15]; frame[0] = 0xA5; frame[1] = 16; frame[2] = 0x12; frame[3] = 0x00; frame[4] = effect;
        frame[5] = speed & 0xFF; frame[6] = speed >>> 8; frame[7] = brightness; frame[8] = colorMode;
        for (int i = 0; i < colors.length; i++) rgb(frame, 9 + i * 3, colors[i]);
        return checksum(frame);
    }
    public static byte[] temperatureLight(int count, int minimumRaw, int maximumRaw, int... colors) {
        range(count, 0, 255); range(minimumRaw, -128, 127); range(maximumRaw, -128, 127); range(colors.length, 0, 3);
        // A fixed 18-byte frame with three RGB slots at offsets 8, 11 and 14. Signed temperatures
        // are stored as two's complement bytes, and unused slots stay zero.
        int[] frame = new int[17]; frame[0] = 0xA5; frame[1] = 18; frame[2] = 0x12; frame[3] = 0x01; frame[4] = count;
        frame[5] = minimumRaw & 0xFF; frame[6] = maximumRaw & 0xFF; frame[7] = colors.length;
        for (int i = 0; i < colors.length; i++) rgb(frame, 8 + i * 3, colors[i]);
        return checksum(frame);
    }
    /** Macro frame: exactly sixteen RGB LEDs and a frame ID in [1,255]. */
    public static byte[] macroLightFrame(int frameIdentifier, int mode, int delayA, int delayB, int brightness, int[] colors) {
        range(frameIdentifier, 1, 255); range(mode, 0, 255); range(delayA, 0, 65_535); range(delayB, 0, 65_535); range(brightness, 0, 255);
        if (colors == null || colors.length != 16) throw new IllegalArgumentException("16 RGB LEDs required");
        // 11 header bytes plus 48 RGB bytes plus the checksum gives the declared length of 60.
        int[] frame = new int[11 + 16 * 3]; frame[0] = 0xA5; frame[1] = 60; frame[2] = 0x12; frame[3] = 0x02;
        frame[4] = frameIdentifier; frame[5] = mode; frame[6] = delayA & 0xFF; frame[7] = delayA >>> 8;
        frame[8] = delayB & 0xFF; frame[9] = delayB >>> 8; frame[10] = brightness;
        for (int i = 0; i < 16; i++) rgb(frame, 11 + i * 3, colors[i]);
        return checksum(frame);
    }

    /** ARGB 160x160 → 51,200 little-endian RGB565 bytes. */
    public static byte[] rgb565LE(int[] argb) {
        if (argb == null || argb.length != RGB565_SIZE / 2) throw new IllegalArgumentException("160x160 pixels required");
        byte[] data = new byte[RGB565_SIZE]; int o = 0;
        for (int p : argb) {
            // Keeps the top 5 bits of red, 6 of green and 5 of blue and drops alpha. Pure red
            // 0xFFFF0000 packs to 0xF800 and is written as 00 F8.
            int packed = ((p >>> 19) & 31) << 11 | ((p >>> 10) & 63) << 5 | ((p >>> 3) & 31);
            data[o++] = (byte) packed; data[o++] = (byte) (packed >>> 8);
        }
        return data;
    }

    /** 0xA4 packets: little-endian count of remaining packets, 0x8000 set on the first, 249 data bytes max. */
    public static List<byte[]> imagePackets(byte[] rgb565) {
        if (rgb565 == null || rgb565.length != RGB565_SIZE) throw new IllegalArgumentException("51200 RGB565 bytes required");
        // Ceiling division: 51,200 bytes need 206 packets, 205 full ones and a last one of 155
        // bytes.
        int total = (rgb565.length + IMAGE_PAYLOAD - 1) / IMAGE_PAYLOAD;
        List<byte[]> result = new ArrayList<>(total);
        for (int number = 0, offset = 0; number < total; number++, offset += IMAGE_PAYLOAD) {
            int count = Math.min(IMAGE_PAYLOAD, rgb565.length - offset);
            // The field counts down from 206 to 1, and the first packet also sets bit 15, giving
            // 0x80CE.
            int field = total - number; if (number == 0) field |= 0x8000;
            // Packet length is five header bytes, the data and the checksum, so 255 for a full
            // packet.
            int[] packet = new int[5 + count]; packet[0] = 0xA4; packet[1] = 6 + count; packet[2] = 0xC6;
            packet[3] = field & 0xFF; packet[4] = field >>> 8;
            for (int i = 0; i < count; i++) packet[5 + i] = rgb565[offset + i] & 0xFF;
            result.add(checksum(packet));
        }
        return result;
    }

    public static boolean valid(byte[] frame) {
        // The four-byte minimum is header, length byte, command and checksum; 255 is the largest
        // value byte 1 can hold.
        if (frame == null || frame.length < 4 || frame.length > 255) return false;
        int header = frame[0] & 0xFF;
        // Byte 1 must equal the actual array length, so truncated or padded frames fail.
        if ((header != 0xA5 && header != 0xA4) || (frame[1] & 0xFF) != frame.length) return false;
        int sum = 0; for (int i = 0; i < frame.length - 1; i++) sum += frame[i] & 0xFF;
        return (sum & 0xFF) == (frame[frame.length - 1] & 0xFF);
    }
    /** True when both frames are valid and carry the same command byte. */
    public static boolean matches(byte[] response, byte[] expectedCommandFrame) {
        // Only the command bytes are compared, so payloads may differ.
        return valid(response) && valid(expectedCommandFrame) && (response[2] & 0xFF) == (expectedCommandFrame[2] & 0xFF);
    }

    static int u8(byte[] frame, int offset) { return frame[offset] & 0xFF; }
    /**
     * Little-endian: the low byte comes first.
     */
    static int u16(byte[] frame, int offset) { return u8(frame, offset) | (u8(frame, offset + 1) << 8); }
    static int[] rgbValues(byte[] frame, int offset, int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) { int base = offset + i * 3; values[i] = (u8(frame, base) << 16) | (u8(frame, base + 1) << 8) | u8(frame, base + 2); }
        return values;
    }
    /** Decodes a response frame; unknown commands keep only the command and raw body. */
    public static Map<String, Object> decode(byte[] frame) {
        if (!valid(frame)) throw new IllegalArgumentException("invalid frame");
        // length is the payload size after header, length byte, command and checksum, and rawBody
        // holds exactly that payload. Every map starts with these two entries, and a known command
        // whose payload is shorter than its guard gets nothing more. A one-byte 0x09 reply is
        // multiplied by 30, so 4 reads as 120 minutes. Temperature bytes for 0x05 and 0x45 are
        // sign-extended, so 0xFB reads as -5.
        int command = u8(frame, 2); int length = frame.length - 4; Map<String, Object> response = new LinkedHashMap<>();
        response.put("command", command); response.put("rawBody", Arrays.copyOfRange(frame, 3, frame.length - 1));
        // A valid frame always has a payload length of zero or more, so every 0x01 reply yields a
        // firmware string, possibly empty.
        if (command == 0x01 && length >= 0) response.put("firmware", new String(frame, 3, length, StandardCharsets.UTF_8));
        else if (command == 0x02 && length >= 2) {
            response.put("modelBytes", Arrays.copyOfRange(frame, 3, 5));
            String model = new String(frame, 3, 2, StandardCharsets.UTF_8).trim();
            // The trimmed two-character text maps "02" to 2 and "03" to 3; anything else,
            // including blank text, maps to 1.
            response.put("modelText", model); response.put("productMode", switch (model) { case "02" -> 2; case "03" -> 3; default -> 1; });
        } else if (command == 0x05 && length >= 6) { response.put("coldC", (int) frame[3]); response.put("hotC", (int) frame[4]);
            response.put("", u16(frame, 5)); response.put("powerRaw", u8(frame, 7)); response.put("voltageRaw", u8(frame, 8)); }
        else if (command == 0x07 && length >= 1) response.put("tableMode", u8(frame, 3));
        else if (command == 0x09 && length >= 1) response.put("shutdownMinutes", length >= 2 ? u16(frame, 3) : u8(frame, 3) * 30);
        else if (command == 0x11 && length >= 1) response.put("lightMode", u8(frame, 3));
        else if ((command == 0x13 || command == 0x14) && length >= 1) {
            // Byte 3 selects the layout: 0 for standard, 1 for temperature and 2 for macro, the
            // same sub-mode bytes the light builders write. Any other value stores only the type.
            response.put("type", u8(frame, 3));
            // Twelve payload bytes cover type, effect, two speed bytes, brightness, colour count
            // and two RGB triples. Both triples are read whatever colourCount holds.
            if (u8(frame, 3) == 0 && length >= 12) {
                response.put("effect", u8(frame, 4)); response.put("speed", u16(frame, 5));
                response.put("brightness", u8(frame, 7)); response.put("colorCount", u8(frame, 8));
                response.put("rgb", rgbValues(frame, 9, 2));
            } else if (u8(frame, 3) == 1 && length >= 14) {
                // Three RGB triples at offsets 8, 11 and 14 are read regardless of colourCount.
                response.put("temperatureCount", u8(frame, 4)); response.put("temperatureLowRaw", u8(frame, 5));
                response.put("temperatureHotRaw", u8(frame, 6)); response.put("colorCount", u8(frame, 7));
                response.put("rgb", rgbValues(frame, 8, 3));
            } else if (u8(frame, 3) == 2 && length >= 56) {
                // Fifty-six payload bytes: eight single-byte fields, then sixteen RGB triples from
                // offset 11.
                response.put("totalFrame", u8(frame, 4)); response.put("frameNum", u8(frame, 5));
                response.put("frameDuration", u16(frame, 6)); response.put("frameInterval", u16(frame, 8));
                response.put("brightness", u8(frame, 10)); response.put("rgb", rgbValues(frame, 11, 16));
            }
        } else if (command == 0x31 && length >= 1) response.put("tecState", u8(frame, 3));
        else if (command == 0x41 && length >= 2) { response.put("workMode", u8(frame, 3)); response.put("customLevel", u8(frame, 4)); }
        else if (command == 0x43 && length >= 1) response.put("lowTempProtection", u8(frame, 3));
        else if (command == 0x45 && length >= 1) response.put("protectionC", (int) frame[3]);
        else if (command == 0xC1 && length >= 2) { response.put("screen", u8(frame, 3)); response.put("saver", u8(frame, 4)); }
        else if (command == 0xC3 && length >= 1) response.put("", u8(frame, 3));
        else if (command == 0xC5 && length >= 1) response.put("pidLowByte", u8(frame, 3));
        else if (command == 0xCA && length >= 4) { response.put("coldParameter", u8(frame, 4));
            // The 0xCA branch reads offsets 4 to 6, so byte 3 appears only in rawBody.
            response.put("rpmParameter", u8(frame, 5)); response.put("powerParameter", u8(frame, 6)); }
        else if (command == 0xC4 && length >= 1) response.put("initializationStatus", u8(frame, 3));
        return response;
    }

    public static String hex(byte[] value) { StringBuilder out=new StringBuilder(); for (byte b : value) { if (out.length()>0) out.append(' '); out.append(String.format("", b & 0xFF)); } return out.toString(); }
}
