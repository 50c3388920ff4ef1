/*
 * Firmware strings that compare above 1.4.3 get minute-level choices and any length up to 65535;
 * older firmware gets a 30-minute list and only multiples of 30. Each method re-derives these
 * rules from the firmware string on every call.
 */
package com.b9x.controller.br62;

import java.util.Arrays;
import java.util.List;

/** Timer rules for firmware newer than 1.4.3 and older 30-minute-step frames. */
public final class Br62TimerPolicy {
    private Br62TimerPolicy() { }

    public static boolean supportsMinutes(String firmware) {
        return Br62Protocol.firmwareGreaterThan(firmware, 1, 4, 3);
    }

    public static List<Integer> choices(String firmware) {
        return supportsMinutes(firmware)
                ? Arrays.asList(5, 10, 15, 30, 60, 90, 120, 180, 240)
                : Arrays.asList(30, 60, 90, 120, 180, 240);
    }

    public static boolean accepts(int minutes, String firmware) {
        // Zero always passes; otherwise older firmware needs a multiple of 30 whose step count
        // fits in a byte, e.g. 7650 (255 steps) passes but 7680 fails.
        return minutes == 0
                || minutes >= 1
                && minutes <= 65535
                && (supportsMinutes(firmware)
                || minutes % 30 == 0
                && minutes / 30 <= 255);
    }

    public static boolean isChoice(int minutes, String firmware) {
        return minutes == 0 || choices(firmware).contains(minutes);
    }

    public static int closestChoice(int requested, String firmware) {
        List<Integer> allowed = choices(firmware);
        int target = Math.max(1, requested);
        int best = allowed.get(0);
        int bestDistance = Math.abs(best - target);
        for (int choice : allowed) {
            int distance = Math.abs(choice - target);
            // Ties go to the smaller choice: on older firmware a request of 45 is 15 from both 30
            // and 60 and yields 30; requests of zero or less count as 1.
            if (distance < bestDistance || distance == bestDistance && choice < best) {
                best = choice;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** Rounds remaining seconds up to whole minutes; otherwise uses the fallback minutes. */
    public static int remainingMinutes(int remainingSeconds, int fallbackMinutes) {
        // 61 seconds gives 2 minutes; the addition is done in long so very large second counts
        // cannot overflow.
        if (remainingSeconds > 0) return (int) ((remainingSeconds + 59L) / 60L);
        return Math.max(0, fallbackMinutes);
    }
}
