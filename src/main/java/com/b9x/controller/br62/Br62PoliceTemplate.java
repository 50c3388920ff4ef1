/*
 * Builds a twelve-frame animation with sixteen colors per frame: frames() lights one or both
 * halves of each frame from a bit pattern, scales each base duration by a speed factor, clamps
 * durations and brightness, and stores each result in a Frame.
 */
package com.b9x.controller.br62;

public final class Br62PoliceTemplate {
    private Br62PoliceTemplate() {
    }

    public static Frame[] frames(int[] colors, int speedPercent, int brightness) {
        // Missing colors fall back to the defaults, and the mask keeps only the low 24 bits.
        int color0 = colors.length > 0 ? colors[0] & 0xFFFFFF : 0xFF0000;
        int color1 = colors.length > 1 ? colors[1] & 0xFFFFFF : 0x0000FF;
        int[] durations = {90, 60, 90, 80, 90, 60, 90, 100, 80, 55, 80, 100};
        // Bit 1 lights the first eight LEDs with color0, bit 2 the last eight with color1.
        int[] patterns = {1, 0, 1, 0, 2, 0, 2, 0, 3, 0, 3, 0};
        // Speed 50 keeps the base durations; 0 doubles them, 100 halves them.
        double factor = Math.pow(2.0, (50 - Math.max(0, Math.min(100, speedPercent))) / 50.0);
        Frame[] result = new Frame[12];
        for (int i = 0; i < result.length; i++) {
            // LEDs left unset stay 0 from array initialization, so pattern 0 gives an all-zero
            // frame.
            int[] frameColors = new int[16];
            for (int j = 0; j < frameColors.length; j++) {
                if (j < 8 && (patterns[i] & 1) != 0) {
                    frameColors[j] = color0;
                }
                if (j >= 8 && (patterns[i] & 2) != 0) {
                    frameColors[j] = color1;
                }
            }
            // At speed 100 the factor is 0.5, so 55 truncates to 27; durations clamp to 10..65535
            // and brightness to 1..100.
            result[i] = new Frame(Math.max(10, Math.min(65535, (int) (durations[i] * factor))),
                    Math.max(1, Math.min(100, brightness)), frameColors);
        }
        return result;
    }

    public static final class Frame {
        public final int duration;
        public final int interval;
        public final int brightness;
        public final int[] colors;

        private Frame(int duration, int brightness, int[] colors) {
            this.duration = duration;
            // interval is 0 for every frame built here.
            this.interval = 0;
            this.brightness = brightness;
            this.colors = colors;
        }
    }
}
