/*
 * Runs the AMR modules in Robolectric as they run in the app. It supplies a microphone that yields
 * a sine tone, a proxy bridge whose emitter collects "data" payloads, and the modules collected by
 * name from the application's packages. record and play drive the encoder and decoder and poll
 * until their threads are done, while Speaker keeps each PCM block written to an AudioTrack.
 */
package com.welbera;

import android.media.AudioRecord;
import android.media.AudioTrack;

import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.soloader.SoLoader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;

/** React Native and the device under Robolectric: the bridge, a microphone and a speaker. */
public class TestHost {

  /** The application of robolectric.properties: SoLoader in React Native's JVM mode. */
  public static class App extends MainApplication {
    @Override
    public void onCreate() {
      // This must come before super.onCreate, which calls SoLoader.init.
      SoLoader.setInTestMode();
      super.onCreate();
    }
  }

  @Implements(AudioTrack.class)
  public static class Speaker extends ShadowAudioTrack {
    /**
     * The list is static, so it outlives any one TestHost and the constructor clears it. It is a
     * Vector because the decode thread adds to it while the test reads it.
     */
    static final List<short[]> played = new Vector<>();

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
      // Keeps a copy of only the written range, so later writes into the same buffer cannot change
      // what was recorded.
      played.add(Arrays.copyOfRange(data, offset, offset + size));
      return size;
    }
  }

  final List<String> events = new Vector<>();
  final Map<String, NativeModule> modules = new HashMap<>();
  final AmrAudioStreamEncodeModule encoder;
  final AmrAudioStreamDecodeModule decoder;
  /**
   * These are volatile because the test thread shares them with the recording thread or with the
   * promise callback.
   */
  volatile boolean failReads;
  volatile boolean stopResolved;
  volatile int reads;

  TestHost() {
    Speaker.played.clear();
    // Each instance replaces the shadow's global read source, and phase carries across reads so
    // the tone stays continuous.
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      int phase;

      @Override
      public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        reads++;
        if (failReads) {
          return AudioRecord.ERROR_INVALID_OPERATION;
        }
        for (int i = offset; i < offset + size; i++) {
          // This is a 440 Hz sine with amplitude 8000, sampled at 8000 Hz. For example, phase 5
          // gives 8000 * sin(1.728), which is about 7901.
          data[i] = (short) (8000 * Math.sin(phase++ * 2 * Math.PI * 440 / 8000));
        }
        return size;
      }
    });
    App app = (App) RuntimeEnvironment.getApplication();
    ReactApplicationContext context = new ReactApplicationContext(app);
    // Only "data" events are kept, as their Base64 chunk strings.
    RCTDeviceEventEmitter emitter = (name, data) -> {
      if (name.equals("data")) events.add((String) data);
    };
    Object queues = ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault(), null);
    // The proxy returns the emitter for getJSModule and the queue configuration for any other
    // method.
    context.initializeWithInstance((CatalystInstance) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {CatalystInstance.class},
        (proxy, method, args) -> method.getName().equals("getJSModule") ? emitter : queues));
    for (ReactPackage reactPackage : app.getReactNativeHost().getReactInstanceManager().getPackages()) {
      // TurboReactPackage instances are skipped, and every other package contributes its modules
      // keyed by getName.
      if (!(reactPackage instanceof TurboReactPackage)) {
        for (NativeModule module : reactPackage.createNativeModules(context)) {
          modules.put(module.getName(), module);
        }
      }
    }
    encoder = (AmrAudioStreamEncodeModule) modules.get("AmrAudioEncodeStream");
    decoder = (AmrAudioStreamDecodeModule) modules.get("AmrAudioDecodeStream");
  }

  List<String> record(int chunks) throws Exception {
    encoder.init(new JavaOnlyMap());
    encoder.start();
    // Also waiting for more than 100 reads keeps the recorder running when no chunk is wanted, as
    // with failing reads.
    await(() -> events.size() >= chunks && reads > 100);
    // Resolving only sets stopResolved, and the reject side is null.
    encoder.stop(new PromiseImpl(args -> stopResolved = true, null));
    awaitStopped();
    return events.subList(0, chunks);
  }

  void awaitStopped() throws Exception {
    AudioRecord recorder = (AudioRecord) field(encoder, "recorder");
    await(() -> recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED);
  }

  void play(List<String> chunks) throws Exception {
    for (String chunk : chunks) {
      decoder.playAudioStream(chunk);
    }
    Thread thread = (Thread) field(decoder, "mDecodeThread");
    // The decoder is stopped only after its decode thread has ended.
    await(() -> !thread.isAlive());
    decoder.stop();
  }

  static String frames(int count) {
    // For example, frames(2) gives 26 bytes with 0x04 at offsets 0 and 13 and zeros elsewhere.
    byte[] stream = new byte[count * 13];
    for (int i = 0; i < stream.length; i += 13) {
      stream[i] = 0x04;
    }
    return java.util.Base64.getEncoder().encodeToString(stream);
  }

  static int peak() {
    int peak = 0;
    for (short[] frame : Speaker.played) {
      for (short sample : frame) {
        peak = Math.max(peak, Math.abs(sample));
      }
    }
    return peak;
  }

  static Object field(Object owner, String name) throws Exception {
    // getDeclaredField searches only the object's own class, not its superclasses.
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls every 10 ms up to 1000 times, about ten seconds, then checks once more before failing.
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
    }
    if (!condition.getAsBoolean()) {
      throw new AssertionError("timed out");
    }
  }
}
