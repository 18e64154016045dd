/*
 * Checks the AMR modules end to end under Robolectric. It covers the shape of recorded chunks,
 * sample counts and loudness on playback, recorder settings from init, failed reads, an early
 * stop, and whether the WeChat entry activity is exported and resumes.
 */
package com.welbera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioRecord;

import com.facebook.react.bridge.JavaOnlyMap;
import com.welbera.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AmrAudioStreamTest {

  @Test
  public void recordEmitsChunksOfThirteenMr475Frames() throws Exception {
    TestHost host = new TestHost();
    for (String chunk : host.record(3)) {
      byte[] bytes = Base64.getDecoder().decode(chunk);
      // 169 bytes is thirteen 13-byte frames, and each frame starts with the header byte 0x04 that
      // the test name ties to MR475.
      assertEquals(169, bytes.length);
      for (int i = 0; i < bytes.length; i += 13) {
        assertEquals(0x04, bytes[i]);
      }
    }
    assertTrue(host.stopResolved);
  }

  @Test
  public void playGivesThirteenFramesOfSoundAChunkInTurn() throws Exception {
    TestHost host = new TestHost();
    List<String> chunks = host.record(3);
    host.play(List.of(TestHost.frames(1000), chunks.get(0), chunks.get(1), chunks.get(2)));
    // Each AMR frame yields one PCM block, so 1000 synthetic frames plus three chunks of 13 frames
    // gives 1000 + 39 = 1039.
    assertEquals(1039, TestHost.Speaker.played.size());
    assertTrue(TestHost.peak() > 1000);
  }

  @Test
  public void weChatOpensTheExportedEntryActivity() {
    Intent intent = new Intent().setClassName("com.welbera", WXEntryActivity.class.getName());
    assertTrue(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.exported);
    assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isResumed());
  }

  @Test
  public void initTakesDefaultsAndOnlyStereoAndEightBitChangeTheFormat() throws Exception {
    TestHost host = new TestHost();
    String formats = "";
    for (JavaOnlyMap options : List.of(new JavaOnlyMap(), JavaOnlyMap.of("channels", 2, "bitsPerSample", 8))) {
      host.encoder.init(options);
      AudioRecord recorder = (AudioRecord) TestHost.field(host.encoder, "recorder");
      formats += recorder.getSampleRate() + " " + recorder.getChannelCount() + " "
          + recorder.getAudioFormat() + " " + recorder.getAudioSource() + ";";
    }
    // With no options the recorder gets 8000 Hz, mono, PCM 16-bit (2) and the voice recognition
    // source (6). Setting channels to 2 and bitsPerSample to 8 changes only the channel count and
    // the format, which becomes PCM 8-bit (3).
    assertEquals("8000 1 2 6;8000 2 3 6;", formats);
  }

  @Test
  public void failedReadsWriteNoFrame() throws Exception {
    TestHost host = new TestHost();
    host.failReads = true;
    host.record(0);
    // Every read returns ERROR_INVALID_OPERATION, so even after more than 100 reads no data event
    // may appear.
    assertTrue(host.events.isEmpty());
  }

  @Test
  public void stopEndsPlaybackMidStreamAndWithoutFramesNothingPlays() throws Exception {
    TestHost host = new TestHost();
    host.decoder.stop();
    // An empty chunk holds no frame, so nothing should reach the speaker.
    host.play(List.of(""));
    assertTrue(TestHost.Speaker.played.isEmpty());
    host.decoder.playAudioStream(TestHost.frames(20000));
    TestHost.await(() -> TestHost.Speaker.played.size() > 10);
    host.decoder.stop();
    assertFalse(((Thread) TestHost.field(host.decoder, "mDecodeThread")).isAlive());
    // Stopping after about ten blocks must end the decode thread well before all 20000 frames are
    // written.
    assertTrue(TestHost.Speaker.played.size() < 20000);
  }
}
