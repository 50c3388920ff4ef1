/*
 * Resolves device names and stored channel keys to cooler models with capability flags, holds the
 * GATT service, characteristic and descriptor UUIDs, and builds the byte frames written to them.
 * Every capability helper reads the Model returned by modelFromChannel, while name matching goes
 * through modelFromName. Frame builders keep no state, and the 5 Pro fan curve yields the same raw
 * 40 to 80 range as the manual levels.
 */
package com.b9x.controller.redmagic;

import java.util.Locale;
import java.util.UUID;

public final class RedMagicProtocol {
    /**
     * Each constant pairs a channel key with a display name and four capability flags; UNKNOWN,
     * keyed "auto", is the fallback for every lookup.
     */
    public enum Model {
        REDMAGIC_5_PRO("redmagic_5_pro", "红魔 5 Pro", false, false, false, false),
        REDMAGIC_6_PRO("redmagic_6_pro", "红魔 6 Pro", true, true, false, false),
        REDMAGIC_6_PRO_PLUS("redmagic_6_pro_plus", "红魔 6 Pro+", true, true, false, false),
        REDMAGIC_8_PRO("redmagic_8_pro", "红魔 8 Pro", true, true, true, true),
        LEGACY("redmagic_legacy", "红魔散热器", false, true, false, false),
        UNKNOWN("auto", "红魔散热器", false, false, false, false);

        public final String channel;
        public final String displayName;
        public final boolean firmwareSmart;
        public final boolean overclock;
        public final boolean newTelemetry;
        public final boolean protection;

        Model(String channel, String displayName, boolean firmwareSmart,
              boolean overclock, boolean newTelemetry, boolean protection) {
            this.channel = channel;
            this.displayName = displayName;
            this.firmwareSmart = firmwareSmart;
            this.overclock = overclock;
            this.newTelemetry = newTelemetry;
            this.protection = protection;
        }

        /**
         * Only the 5 Pro gets smart support from the app side, since its firmwareSmart flag is
         * false; supportsSmart is true when either source applies.
         */
        public boolean appSmart() { return this == REDMAGIC_5_PRO; }
        public boolean supportsSmart() { return firmwareSmart || appSmart(); }
    }

    private RedMagicProtocol() { }

    /**
     * The advertisement service is 16-bit id 4a41 on the Bluetooth base UUID; the control service
     * is a full 128-bit UUID, so shortUuid returns null for it.
     */
    public static final UUID ADVERTISEMENT_SERVICE =
            UUID.fromString("00004a41-0000-1000-8000-00805f9b34fb");
    public static final UUID CONTROL_SERVICE =
            UUID.fromString("d52082ad-e805-9f97-9d4e-1c682d9c9ce6");
    public static final UUID CCCD =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Built with uuid16, so shortUuid maps each back to ids like "1011", the strings
     * RedMagicPowerWritePolicy compares case-insensitively.
     */
    public static final UUID POWER = uuid16("1011");
    public static final UUID FAN = uuid16("1012");
    public static final UUID LIGHT = uuid16("1013");
    public static final UUID TEMPERATURE = uuid16("1014");
    public static final UUID STATUS = uuid16("1015");
    public static final UUID LOGGER = uuid16("1016");
    public static final UUID OVERCLOCK = uuid16("1017");
    public static final UUID SMART = uuid16("1018");
    public static final UUID RPM_LEGACY = uuid16("1019");
    public static final UUID POWER_LEGACY = uuid16("101a");
    public static final UUID RPM_8PRO = uuid16("101c");
    public static final UUID POWER_8PRO = uuid16("101d");
    public static final UUID PROTECTION = uuid16("101f");
    public static final UUID FIRMWARE_REVISION = uuid16("2a26");
    public static final UUID SOFTWARE_REVISION = uuid16("2a28");

    // Raw manual fan levels and the approximate RPM shown for each level.
    public static final int[] MANUAL_FAN_RAW = {40, 44, 46, 52, 58, 64, 68, 72, 76, 80};
    /**
     * Both arrays are indexed by level 0 to 9 and must stay the same length, since manualLevel
     * clamps against MANUAL_FAN_RAW only.
     */
    public static final int[] MANUAL_APPROX_RPM = {3200, 3500, 3800, 4200, 4600, 5000, 5400, 5800, 6200, 6500};

    public static UUID uuid16(String shortId) {
        // Example: "101A" becomes 0000101a-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + shortId.toLowerCase(Locale.US)
                + "-0000-1000-8000-00805f9b34fb");
    }

    public static Model modelFromChannel(String channel) {
        if (channel == null) return Model.UNKNOWN;
        // Trimming and lowercasing let " REDMAGIC_6_PRO " match; LEGACY is reachable only this
        // way, as modelFromName never returns it.
        String normalized = channel.trim().toLowerCase(Locale.US);
        for (Model model : Model.values())
            if (model.channel.equals(normalized)) return model;
        return Model.UNKNOWN;
    }

    public static Model modelFromName(String deviceName) {
        if (deviceName == null) return Model.UNKNOWN;
        String name = deviceName.trim().toLowerCase(Locale.US);
        String compact = name.replace(" ", "");
        // Empty names and names with the other brand or BR62 markers are rejected first, so they
        // stay UNKNOWN even when they contain "jacket".
        if (name.isEmpty() || name.contains("black shark")
                || name.contains("blackshark") || name.contains("br62")) return Model.UNKNOWN;
        if (!(name.equals("pa1246") || name.contains("redmagic")
                || name.contains("red magic") || name.contains("nubia")
                || name.contains("红魔") || name.startsWith("rm magcooler")
                || name.startsWith("rm cooler") || name.contains("jacket"))) return Model.UNKNOWN;
        // Order matters: tests run from 8 Pro through 6 Pro+ and 5 Pro to 6 Pro, and the first hit
        // wins.
        if (name.contains("8pro") || name.contains("8 pro")) return Model.REDMAGIC_8_PRO;
        // Plain "6pro" forms of jacket and magcooler names land here as 6 Pro+, as does the exact
        // name pa1246.
        if (name.equals("pa1246") || name.contains("jacket6pro")
                || name.contains("jacket6 pro")
                || name.contains("magcooler 6pro")
                || name.contains("magcooler 6 pro")
                || compact.contains("散热器6pro")
                || compact.startsWith("redmagiccooler") && compact.contains("6pro+")
                || name.contains("6 pro+")) return Model.REDMAGIC_6_PRO_PLUS;
        // Runs after the 6 Pro+ test, so a name containing both "6 pro+" and "5 pro" resolves to 6
        // Pro+.
        if (name.contains("5pro") || name.contains("5 pro")
                || name.contains("散热器5pro")
                || name.contains("散热器 5pro")) return Model.REDMAGIC_5_PRO;
        // Remaining 6 Pro forms, including "rm magcooler 4pro", which passes the brand check
        // through its prefix.
        if ((name.contains("magcooler 6") && !name.contains("6pro") && !name.contains("6 pro"))
                || compact.contains("散热器6") && !compact.contains("散热器6pro")
                || compact.equals("redmagiccooler6")
                || name.contains("jacket6")
                || name.contains("rm magcooler 4pro")) return Model.REDMAGIC_6_PRO;
        return Model.UNKNOWN;
    }

    public static String channelFromName(String deviceName) {
        return modelFromName(deviceName).channel;
    }

    public static String displayNameFromChannel(String channel) {
        return modelFromChannel(channel).displayName;
    }

    public static String displayNameFromName(String deviceName) {
        return modelFromName(deviceName).displayName;
    }

    public static boolean isKnownChannel(String channel) {
        return modelFromChannel(channel) != Model.UNKNOWN;
    }

    public static boolean is5ProChannel(String channel) {
        return modelFromChannel(channel) == Model.REDMAGIC_5_PRO;
    }

    public static boolean supportsSmartChannel(String channel) {
        return modelFromChannel(channel).supportsSmart();
    }

    public static boolean supportsFirmwareSmartChannel(String channel) {
        return modelFromChannel(channel).firmwareSmart;
    }

    public static boolean supportsOverclockChannel(String channel) {
        return modelFromChannel(channel).overclock;
    }

    public static boolean supportsNewTelemetryChannel(String channel) {
        return modelFromChannel(channel).newTelemetry;
    }

    public static boolean supportsProtectionChannel(String channel) {
        return modelFromChannel(channel).protection;
    }

    public static boolean looksLikeRedMagicName(String deviceName) {
        // Looser than modelFromName: a branded name that matches no model still counts, but the
        // same exclusions apply.
        if (modelFromName(deviceName) != Model.UNKNOWN) return true;
        if (deviceName == null) return false;
        String name = deviceName.trim().toLowerCase(Locale.US);
        if (name.contains("black shark") || name.contains("blackshark")
                || name.contains("br62")) return false;
        return name.equals("pa1246") || name.contains("redmagic")
                || name.contains("red magic") || name.contains("nubia")
                || name.contains("红魔") || name.startsWith("rm magcooler")
                || name.contains("jacket");
    }

    public static String shortUuid(UUID uuid) {
        if (uuid == null) return null;
        String value = uuid.toString().toLowerCase(Locale.US);
        // Only 16-bit ids on the base UUID qualify; the FAN UUID yields "1012", the control
        // service null.
        if (!value.matches("0000[0-9a-f]{4}-0000-1000-8000-00805f9b34fb")) return null;
        return value.substring(4, 8).toUpperCase(Locale.US);
    }

    public static byte[] powerOn() { return new byte[]{0x02}; }
    public static byte[] powerOff() { return new byte[]{0x03}; }
    public static byte[] smart(boolean on) { return new byte[]{(byte) (on ? 1 : 0)}; }
    public static byte[] overclock(boolean on) { return new byte[]{(byte) (on ? 1 : 0)}; }
    public static byte[] manualLevel(int level) {
        // Level is clamped to the table, e.g. 12 sends raw 80 and -3 sends raw 40.
        int safe = Math.max(0, Math.min(MANUAL_FAN_RAW.length - 1, level));
        return new byte[]{(byte) MANUAL_FAN_RAW[safe]};
    }
    public static byte[] lightColorful() { return new byte[]{1, 0, 0, 0}; }
    public static byte[] lightBreathFull() { return new byte[]{2, 0, 0, 0}; }
    public static byte[] lightBreathMono(int rgb) {
        // Opcode byte, then red, green and blue from 0xRRGGBB; bits above 24 are dropped, e.g.
        // 0x12FF8000 gives 03 FF 80 00.
        return new byte[]{3, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb};
    }
    public static byte[] lightStatic(int rgb) {
        return new byte[]{4, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb};
    }
    public static byte[] lightOff() { return new byte[]{6, 0, 0, 0}; }

    public static byte[] protection(boolean on) {
        // First byte is 3 when off and 7 when on; the other three bytes are fixed.
        return new byte[]{(byte) (3 | (on ? 4 : 0)), 0, 100, (byte) 0xe2};
    }

    /** 5 Pro fan curve: maps temperature to a raw fan level between 40 and 80. */
    public static int official5ProSmartFanRaw(float celsius) {
        // Linear between (33,40), (35,50), (38,60), (40,70) and (42,80): 39°C gives 60 + 10 × 0.5
        // = 65, and anything below 33°C clamps to 40.
        if (celsius >= 42f) return 80;
        if (celsius >= 40f) return lerp(celsius, 40f, 70, 42f, 80);
        if (celsius >= 38f) return lerp(celsius, 38f, 60, 40f, 70);
        if (celsius >= 35f) return lerp(celsius, 35f, 50, 38f, 60);
        return lerp(celsius, 33f, 40, 35f, 50);
    }

    private static int lerp(float x, float x0, int y0, float x1, int y1) {
        // The ratio is clamped to 0..1 and the sum truncated; a NaN temperature reaches here and
        // ends at 40, since NaN casts to 0.
        float ratio = x1 <= x0 ? 0f : Math.max(0f, Math.min(1f, (x - x0) / (x1 - x0)));
        return Math.max(40, Math.min(80, (int) (y0 + (y1 - y0) * ratio)));
    }
}
