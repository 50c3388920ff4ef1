/*
 * Turns named BR62 queries and settings into frame bytes by delegating each to
 * Br62EvidenceProtocol, and resolves the GATT UUIDs once when the class loads. isVerifiedTxFrame
 * checks a built frame against the known command list and a header-byte rule, and commandId reads
 * the command byte used by that check and by the decoder. The colour, brightness, shutdown and
 * firmware-version helpers convert user values before they are framed. decodeWallpaperInfo reads
 * the picture id from a wallpaper reply, and the name helpers match advertised device names.
 */
package com.b9x.controller.br62;

import com.b9x.controller.b9x.model.CoolerDeviceCatalog;
import com.b9x.controller.b9x.model.FlydigiDeviceProfiles;
import com.b9x.controller.redmagic.RedMagicProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * BR62 commands by name. The frames themselves are built and checked by
 * {@link Br62EvidenceProtocol}; this class names them for the repository and the GATT client.
 */
public final class Br62Protocol {
    /**
     * Private constructor: everything here is static, and no instance is ever made.
     */
    private Br62Protocol() {}

    /** Null while the UUID text in {@link Br62EvidenceProtocol} is blank. */
    public static final UUID SERVICE = uuid(Br62EvidenceProtocol.SERVICE);
    public static final UUID NOTIFY = uuid(Br62EvidenceProtocol.NOTIFY);
    public static final UUID WRITE = uuid(Br62EvidenceProtocol.WRITE);
    /** No file keeps the auxiliary characteristic's UUID. */
    public static final UUID AUX = null;
    /**
     * Reuses the descriptor UUID defined by RedMagicProtocol rather than defining a separate one.
     */
    public static final UUID CCCD = RedMagicProtocol.CCCD;

    public static final Set<String> SCAN_NAMES = Set.of("Black Shark MagCooler 6Pro", "Skirk Heat Dissipator");

    /**
     * Empty text yields null; any other text must be a valid UUID, because UUID.fromString throws
     * and the throw would fail class initialisation.
     */
    private static UUID uuid(String value) { return value.isEmpty() ? null : UUID.fromString(value); }

    /** Commands this protocol writes: the confirmed queries and the setters below. */
    private static final Set<Integer> TX_COMMANDS = Set.of(0x01, 0x02, 0x05, 0x07, 0x09, 0x11, 0x31, 0x41, 0x43, 0x45,
            0xC1, 0xC3, 0xC5, 0xCA, 0x14, 0x06, 0x08, 0x10, 0x12, 0x40, 0x42, 0x44, 0xC0, 0xC2, 0xC4, 0xC6, 0xC9);

    /**
     * Reads the third byte as unsigned, so 0xC6 gives 198 rather than -58; null and frames shorter
     * than three bytes give -1, which no listed command matches.
     */
    public static int commandId(byte[] frame) { return frame == null || frame.length < 3 ? -1 : frame[2] & 0xFF; }

    public static boolean isVerifiedTxFrame(byte[] frame) {
        // Three conditions must hold: the frame passes Br62EvidenceProtocol.valid, its command id
        // is in TX_COMMANDS, and its first byte is 0xA4 exactly when the command is 0xC6. A 0xC6
        // packet with another first byte fails, and so does any other command that starts with
        // 0xA4.
        return Br62EvidenceProtocol.valid(frame) && TX_COMMANDS.contains(commandId(frame))
                && ((frame[0] & 0xFF) == 0xA4) == (commandId(frame) == 0xC6);
    }

    /**
     * A null frame prints as the text null instead of throwing.
     */
    public static String hex(byte[] frame) { return frame == null ? "null" : Br62EvidenceProtocol.hex(frame); }

    public static byte[] queryFirmware() { return Br62EvidenceProtocol.query(0x01); }
    public static byte[] queryDeviceModel() { return Br62EvidenceProtocol.query(0x02); }
    /** Realtime state: temperatures, fan and power. */
    public static byte[] queryHeart() { return Br62EvidenceProtocol.query(0x05); }
    public static byte[] queryTableMode() { return Br62EvidenceProtocol.query(0x07); }
    public static byte[] queryShutdown() { return Br62EvidenceProtocol.query(0x09); }
    public static byte[] queryLightingMode() { return Br62EvidenceProtocol.query(0x11); }
    /** Work mode and custom level. */
    public static byte[] queryCoolerState() { return Br62EvidenceProtocol.query(0x41); }
    public static byte[] queryProtectStatus() { return Br62EvidenceProtocol.query(0x43); }
    public static byte[] queryProtectTemperature() { return Br62EvidenceProtocol.query(0x45); }
    public static byte[] queryLcdState() { return Br62EvidenceProtocol.query(0xC1); }
    public static byte[] queryLcdWallpaper() { return Br62EvidenceProtocol.query(0xC3); }
    public static byte[] queryWallpaperInfo() { return Br62EvidenceProtocol.query(0xC5); }
    public static byte[] queryLcdParam() { return Br62EvidenceProtocol.query(0xCA); }
    public static byte[] queryLightParameters(int mode) { return Br62EvidenceProtocol.queryLightParameters(mode); }

    public static byte[] setWorkMode(int mode, int customLevel) { return Br62EvidenceProtocol.workMode(mode, customLevel); }
    public static byte[] setTableMode(boolean enabled) { return Br62EvidenceProtocol.tableMode(enabled); }
    public static byte[] setLightingMode(int mode) { return Br62EvidenceProtocol.lightingMode(mode); }
    public static byte[] setLowTempProtection(boolean enabled) { return Br62EvidenceProtocol.protection(enabled); }
    public static byte[] setLowTempProtectionTemperature(int celsius) { return Br62EvidenceProtocol.protectionTemperature(celsius); }
    public static byte[] setLcdStatus(boolean screenOn, boolean saverOn) { return Br62EvidenceProtocol.lcdState(screenOn, saverOn); }
    public static byte[] setLcdWallpaper(int sid) { return Br62EvidenceProtocol.wallpaperSid(sid); }
    public static byte[] setLcdSaverParams(boolean cold, boolean rpm, boolean power) { return Br62EvidenceProtocol.lcdParameters(cold, rpm, power); }
    /** Announces one 160x160 RGB565 image before its 0xC6 packets. */
    public static byte[] setCustomWallpaperInfo() { return Br62EvidenceProtocol.wallpaperInfo(Br62EvidenceProtocol.RGB565_SIZE); }

    /** Firmware newer than 1.4.3 takes minutes; older firmware counts 30-minute steps. */
    public static byte[] setShutdownMinutes(int minutes, String firmware) {
        // On firmware that counts steps, the minutes are divided by 30 with truncation: 90 gives
        // step 3, 45 gives step 1 and 29 gives step 0.
        return Br62TimerPolicy.supportsMinutes(firmware)
                ? Br62EvidenceProtocol.shutdownMinutes(minutes)
                : Br62EvidenceProtocol.shutdownPreset(minutes / 30);
    }

    /** Colour mode 1 carries c0, mode 2 carries c0 and c1; modes 0 and 16 carry none. */
    public static byte[] setStandardLighting(int effect, int speed, int brightness, int colorMode, int c0, int c1) {
        // Any colorMode other than 1 or 2, not only 0 and 16, sends an empty colour array. Colours
        // beyond what the mode carries are dropped, so mode 1 ignores c1.
        int[] colors = colorMode == 1 ? new int[] {c0} : colorMode == 2 ? new int[] {c0, c1} : new int[0];
        return Br62EvidenceProtocol.standardLightWithCount(effect, speed, brightness, colorMode, colors);
    }

    /** The first colorCount of c0..c2 are sent. */
    public static byte[] setTemperatureLighting(int low, int high, int count, int colorCount, int c0, int c1, int c2) {
        // Arrays.copyOf trims or pads to colorCount: 2 sends c0 and c1, 5 sends c0 to c2 followed
        // by two zeros, and a negative count throws NegativeArraySizeException.
        return Br62EvidenceProtocol.temperatureLight(count, low, high, Arrays.copyOf(new int[] {c0, c1, c2}, colorCount));
    }

    public static byte[] macroLightFrame(int totalFrames, int index, int duration, int interval, int brightness, int[] colors) {
        return Br62EvidenceProtocol.macroLightFrame(totalFrames, index, duration, interval, brightness, colors);
    }

    /** 1..100 % to the 0..255 device value. */
    public static int brightnessPercentToRaw(int percent) {
        // Clamps to 0..100 first, then scales and rounds: 50 gives 127.5, which rounds to 128; 100
        // gives 255; 150 is treated as 100.
        return Math.round(Math.max(0, Math.min(100, percent)) * 255f / 100f);
    }

    /** Speed periods of a standard effect, fastest first; empty for fixed-speed or unknown effects. */
    public static List<Integer> standardSpeedOptions(int effect) {
        // A fresh mutable list is built on each call; an unknown effect id leaves it empty, as
        // does an effect that has no speed options.
        List<Integer> result = new ArrayList<>();
        Br62OfficialStandardEffects.Effect found = Br62OfficialStandardEffects.INSTANCE.byId(effect);
        if (found != null) for (int period : found.getSpeedOptions()) result.add(period);
        return result;
    }

    /**
     * Packs 5 bits of red, 6 of green and 5 of blue by dropping the low bits, and expects each
     * channel in 0..255. For example, (255, 128, 64) gives 31<<11 | 32<<5 | 8 = 0xFC08.
     */
    public static int rgb565(int r, int g, int b) { return ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3); }

    public static void writeRgb565Le(byte[] out, int offset, int value) {
        // Little-endian, low byte first: 0xFC08 writes 0x08 then 0xFC, and out must have room at
        // offset + 1.
        out[offset] = (byte) value;
        out[offset + 1] = (byte) (value >>> 8);
    }

    /** 51,200 RGB565 bytes as 0xC6 packets. */
    public static List<byte[]> splitC6Data(byte[] rgb565) { return Br62EvidenceProtocol.imagePackets(rgb565); }

    public static String crc32Hex(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        // toHexString gives lowercase digits without leading zeros, so a CRC of 0x0000ABCD becomes
        // "abcd", not "0000abcd".
        return Long.toHexString(crc.getValue());
    }

    /** Reply to the 0xC5 query: the picture id, when the frame carries one. */
    public static final class WallpaperInfo {
        /**
         * Boxed so that a missing id can be null; hasPid reports exactly that.
         */
        public final Integer pid;
        /**
         * Package-private constructor, so code outside this package cannot create one.
         */
        WallpaperInfo(Integer pid) { this.pid = pid; }
        public boolean hasPid() { return pid != null; }
    }

    public static WallpaperInfo decodeWallpaperInfo(byte[] frame) {
        // An invalid frame, or a reply to any other command, gives an info without an id instead
        // of an error.
        if (!Br62EvidenceProtocol.valid(frame) || commandId(frame) != 0xC5) return new WallpaperInfo(null);
        Map<String, Object> decoded = Br62EvidenceProtocol.decode(frame);
        // The id is the decoded pidLowByte entry; when the decoded map has no such key, the pid is
        // null.
        return new WallpaperInfo((Integer) decoded.get("pidLowByte"));
    }

    /**
     * Matches major.minor with an optional patch anywhere in the text, so a prefix such as V is
     * skipped.
     */
    private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?");

    /** True when the version in firmware (e.g. "V1.4.9") is strictly above major.minor.patch. */
    public static boolean firmwareGreaterThan(String firmware, int major, int minor, int patch) {
        Matcher version = firmware == null ? null : VERSION.matcher(firmware);
        // Null text, or text that contains no version number, counts as not greater.
        if (version == null || !version.find()) return false;
        int[] wanted = {major, minor, patch};
        for (int i = 0; i < 3; i++) {
            // A missing patch counts as 0, so 1.4 compared with 1.4.3 is false.
            int have = version.group(i + 1) == null ? 0 : Integer.parseInt(version.group(i + 1));
            // The first differing part decides. V1.4.9 against 1.4.3 agrees on 1 and 4, then 9 > 3
            // returns true; V1.5.0 is decided at the minor part already.
            if (have != wanted[i]) return have > wanted[i];
        }
        // All three parts being equal is not strictly greater.
        return false;
    }

    public static boolean looksLikeBr62Name(String name) {
        // The advertised name is first mapped to a channel, and the catalog then decides whether
        // that channel is a BR62 one.
        return CoolerDeviceCatalog.INSTANCE.isBr62(FlydigiDeviceProfiles.INSTANCE.channelForAdvertisedName(name));
    }

    public static boolean isSkirkName(String name) {
        // Case-insensitive substring check under Locale.ROOT, so the result does not depend on the
        // device language; a null name gives false.
        return name != null && name.toLowerCase(Locale.ROOT).contains("skirk");
    }
}
