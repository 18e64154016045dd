/*
 * Plays base64 AMR audio sent from JavaScript. playAudioStream turns the text into bytes and
 * passes a stream of them to start. On first use, start creates the decoder state, an 8 kHz mono
 * 16-bit streaming AudioTrack and the frame buffers. It then runs a thread that reads 13-byte
 * frames, decodes each into 160 samples and writes them to the track. stop ends that thread, then
 * frees the decoder and the track, so the next start builds them again.
 */
package com.welbera;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Base64;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import io.kvh.media.amr.AmrDecoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class AmrAudioStreamDecodeModule extends ReactContextBaseJavaModule
 {

  static final int SAMPLE_RATE = 8000;
  /**
   * Bytes read per AMR frame, the same frame length the encode module writes.
   */
  static final int AMR_FRAME_SIZE = 13;
  /**
   * Samples per decoded frame: 160 samples at 8000 Hz is 20 ms of audio.
   */
  static final int PCM_FRAME_SIZE = 160;
  int playerBufferSize = 0;

  /**
   * Volatile so the decode thread sees the false that stop writes.
   */
  volatile boolean isRunning;

  byte[] readBuffer;
  byte[] readBufferWithoutCompress;

  private Thread mDecodeThread;
  private AudioTrack mAudioTrack;
  private long mDecoderState;
  private final ReactApplicationContext reactContext;
  
  public AmrAudioStreamDecodeModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "AmrAudioDecodeStream";
  }

  /**
   * Not exposed to JavaScript; playAudioStream is the way in.
   */
  public void start(InputStream inputStream) {
    if (mAudioTrack == null)
    {
      mDecoderState = AmrDecoder.init();
      playerBufferSize = AudioTrack.getMinBufferSize(
         SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
      mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
              AudioFormat.ENCODING_PCM_16BIT, playerBufferSize, AudioTrack.MODE_STREAM);

      readBuffer = new byte[AMR_FRAME_SIZE];
      readBufferWithoutCompress = new byte[PCM_FRAME_SIZE];

      mAudioTrack.setVolume(AudioTrack.getMaxVolume());
    }
  
    final InputStream bufferedInputStream = new BufferedInputStream(inputStream);

    // A stream passed while playback runs waits for it to end, so streams play in turn.
    if (mDecodeThread != null) {
      try {
        mDecodeThread.join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    // After the join above, any earlier thread has ended, so a new thread is started.
    if (mDecodeThread == null || !mDecodeThread.isAlive()) {
      mAudioTrack.play();
      isRunning = true;

      mDecodeThread = new Thread(new Runnable() {
           @Override
           public void run() {

           try {
             while(isRunning && bufferedInputStream.read(readBuffer) != -1) {
           
               // The copy gives the decoder its own bytes while readBuffer is refilled on the next
               // loop.
               byte[] frameBytes = readBuffer.clone();
               short[] pcmData = new short[PCM_FRAME_SIZE];
               AmrDecoder.decode(mDecoderState, frameBytes, pcmData);
               // In stream mode this write blocks until the track has room, which paces the loop
               // to playback speed.
               mAudioTrack.write(pcmData, 0, PCM_FRAME_SIZE);
             } 
           } 
           catch (Exception e) {
              e.printStackTrace();
           }

         }
      });
      mDecodeThread.start();
    } 
  }

  /**
   * Calling this before start does nothing; the decoding thread ends before the decoder state is
   * released.
   */
  @ReactMethod public void stop() {
    if (mAudioTrack != null) {
         // Stop decoding thread
         isRunning = false;
         mDecodeThread.interrupt();
         try {
           mDecodeThread.join();
         } catch (InterruptedException e) {
           e.printStackTrace();
         }
         // The decoder state is freed only after the join, so no decode can still be using it.
         AmrDecoder.exit(mDecoderState);

         // Stop playing the audio
         mAudioTrack.stop();
         mAudioTrack.release();
         // Clearing this makes the next start create a new decoder, track and buffers.
         mAudioTrack = null;
     }
  }

  @ReactMethod public void playAudioStream(String base64Frames) {
    // NO_WRAP expects the frames as one line of base64 with no line breaks.
    byte[] decodedBytes = Base64.decode(base64Frames, Base64.NO_WRAP);
    start(new ByteArrayInputStream(decodedBytes));
  }
}
