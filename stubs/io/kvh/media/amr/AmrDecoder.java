// Stand-in for io.kvh.media.amr.AmrDecoder (the io.kvh:amr JNI wrapper): the decoder state is
// opencore-amrnb's, handed on through OpenCoreAmrNb and carried as a long.
package io.kvh.media.amr;

import com.sun.jna.Pointer;

public class AmrDecoder {
    public static long init() {
        return Pointer.nativeValue(OpenCoreAmrNb.LIB.Decoder_Interface_init());
    }

    /** Decodes one AMR frame, header byte first, into 160 PCM samples. */
    public static void decode(long state, byte[] frame, short[] pcm) {
        OpenCoreAmrNb.LIB.Decoder_Interface_Decode(new Pointer(state), frame, pcm, 0);
    }

    public static void exit(long state) {
        OpenCoreAmrNb.LIB.Decoder_Interface_exit(new Pointer(state));
    }
}
