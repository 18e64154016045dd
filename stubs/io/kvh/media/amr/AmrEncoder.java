// Stand-in for io.kvh.media.amr.AmrEncoder (the io.kvh:amr JNI wrapper): one encoder at a time,
// handed on to opencore-amrnb through OpenCoreAmrNb.
package io.kvh.media.amr;

import com.sun.jna.Pointer;

public class AmrEncoder {
    /** AMR-NB modes in opencore's order; MR475 is 0. */
    public enum Mode { MR475 }

    private static Pointer state;

    public static void init(int dtx) {
        state = OpenCoreAmrNb.LIB.Encoder_Interface_init(dtx);
    }

    /** Encodes 160 PCM samples into one frame; returns the frame's length in bytes. */
    public static int encode(int mode, short[] pcm, byte[] frame) {
        return OpenCoreAmrNb.LIB.Encoder_Interface_Encode(state, mode, pcm, frame, 0);
    }

    public static void exit() {
        OpenCoreAmrNb.LIB.Encoder_Interface_exit(state);
        state = null;
    }
}
