package com.welbera;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import io.kvh.media.amr.AmrEncoder;

import java.io.ByteArrayOutputStream;

/**
 * React Native module that records microphone PCM, encodes it as AMR MR475 and emits Base64 chunks
 * as "data" events.
 */
public class AmrAudioStreamEncodeModule extends ReactContextBaseJavaModule {

    private DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter;

    private final ReactApplicationContext reactContext;
    private volatile boolean isRecording;
    private AudioRecord recorder;
    /**
     * 160 samples per read, the 320-byte 16-bit PCM frame the encoder takes; the recorder buffer is
     * the larger of this in bytes and the device's minimum.
     */
    private int bufferSize = 320/*pcm size before encode*/ / 2;

    private int sampleRateInHz;
    private int channelConfig;
    private int audioFormat;
    private int audioSource;

    private ByteArrayOutputStream outputStream;

    public AmrAudioStreamEncodeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "AmrAudioEncodeStream";
    }

    /**
     * Must run before start, which uses the recorder created here. Defaults: 8000 Hz, mono,
     * 16-bit, voice recognition source; only channels 2 and bitsPerSample 8 change the format.
     */
    @ReactMethod
    public void init(ReadableMap option) {
        sampleRateInHz = 8000;
        if (option.hasKey("sampleRate")) {
            sampleRateInHz = option.getInt("sampleRate");
        }
        channelConfig = AudioFormat.CHANNEL_IN_MONO;
        if (option.hasKey("channels")) {
            int channels = option.getInt("channels");
            if (channels == 2) {
                channelConfig = AudioFormat.CHANNEL_IN_STEREO;
            }
        }
        audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        if (option.hasKey("bitsPerSample")) {
            int bitsPerSample = option.getInt("bitsPerSample");
            if (bitsPerSample == 8) {
                audioFormat = AudioFormat.ENCODING_PCM_8BIT;
            }
        }
        audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
        if (option.hasKey("audioSource")) {
            audioSource = option.getInt("audioSource");
        }

        isRecording = false;
        eventEmitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        Log.v("TAG",String.valueOf(bufferSize));
        recorder = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat,
                Math.max(bufferSize, AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat)));
    }

    @ReactMethod
    public void start() {
        isRecording = true;
        recorder.startRecording();

        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] amrFrame;
                int readLength;
                try {
                    short[] pcmData = new short[bufferSize];
                    // Output array for one encoded frame, sized for the 13-byte MR475 frames
                    // written below.
                    amrFrame = new byte[13];
                    AmrEncoder.init(0);
                    outputStream = new ByteArrayOutputStream( );
                    while (isRecording) {
                        readLength = recorder.read(pcmData, 0, bufferSize);
                        // A failed read is skipped without encoding, so no frame is written for
                        // it.
                        if (AudioRecord.ERROR_INVALID_OPERATION == readLength) {
                            continue;
                        }
                        AmrEncoder.encode(AmrEncoder.Mode.MR475.ordinal(), pcmData, amrFrame);
                        outputStream.write(amrFrame);
                        // Emit the collected AMR frames once at least 160 bytes are buffered
                        byte[] contents = outputStream.toByteArray();
                        // With 13-byte frames, 13 frames (169 bytes) are buffered before each emit.
                        if (contents.length >= 160) {

                            String emitData = Base64.encodeToString(contents, Base64.NO_WRAP);
                            eventEmitter.emit("data", emitData);

                            outputStream.reset();
                        }
                    }
                    if (outputStream.size() > 0) {
                        eventEmitter.emit("data", Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP));
                    }
                    AmrEncoder.exit();
                    recorder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Clears the flag and resolves the promise; the recording thread sees the flag after its
     * current read, then releases the encoder and stops the recorder.
     */
    @ReactMethod
    public void stop(Promise promise) {
        isRecording = false;
        promise.resolve(null);
    }

    /**
     * Empty hooks the React Native event emitter calls.
     */
    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(Integer count) {
    }
}
