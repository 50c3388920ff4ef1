/*
 * Decides whether a verified outgoing BR62 frame needs a reply and how long to wait, matching the
 * request's command id against the action frame's command id.
 */
package com.b9x.controller.br62;

/** Timing policy for BR62 responses. */
public final class Br62ResponsePolicy {
    private Br62ResponsePolicy() { }

    public static boolean requiresResponse(byte[] frame) {
        if (!Br62Protocol.isVerifiedTxFrame(frame)) return false;
        int cmd = Br62Protocol.commandId(frame);
        // Because && binds tighter than ||, the length-60 and byte-3 checks apply only to command
        // 0x12.
        return cmd == 0xC4
                || cmd == 0xC6
                || cmd == 0x12 && frame.length == 60 && (frame[3] & 0xFF) == 0x02;
    }

    /** Returns -1 to suppress the response when a 0xC4 action reports a non-zero result. */
    public static long responseDelay(byte[] request, byte[] action) {
        if (!requiresResponse(request) || !Br62EvidenceProtocol.valid(action) || Br62Protocol.commandId(request) != Br62Protocol.commandId(action)) return 0;
        int cmd = Br62Protocol.commandId(request);
        if (cmd == 0x12) return Br62EvidenceProtocol.MACRO_DELAY_MS;
        if (cmd == 0xC6) return Br62EvidenceProtocol.IMAGE_DELAY_MS;
        // A 0xC4 action shorter than five bytes gets 0 rather than -1, so only a readable non-zero
        // result byte suppresses the reply.
        if (cmd != 0xC4 || action.length < 5) return 0;
        int result = action[3] & 0xFF;
        if (result == 0x00) return Br62EvidenceProtocol.IMAGE_INITIAL_DELAY_MS;
        return -1;
    }
}
