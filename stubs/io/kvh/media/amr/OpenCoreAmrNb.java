// Stand-in for the io.kvh:amr JNI wrapper, which no reachable registry serves: Debian's
// libopencore-amrnb0, called through JNA, does the AMR-NB coding for AmrEncoder and AmrDecoder.
package io.kvh.media.amr;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

interface OpenCoreAmrNb extends Library {
    OpenCoreAmrNb LIB = Native.load("opencore-amrnb", OpenCoreAmrNb.class);

    Pointer Encoder_Interface_init(int dtx);

    int Encoder_Interface_Encode(Pointer state, int mode, short[] speech, byte[] out, int forceSpeech);

    void Encoder_Interface_exit(Pointer state);

    Pointer Decoder_Interface_init();

    void Decoder_Interface_Decode(Pointer state, byte[] in, short[] out, int bfi);

    void Decoder_Interface_exit(Pointer state);
}
