/*
 * Drives both modules through TestHost the way a JavaScript caller would. It records three chunks,
 * plays them back and opens the WeChat entry activity, printing what each step yields.
 */
package com.welbera;

import android.content.Intent;

import com.welbera.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;
import java.util.List;

/** A JavaScript caller of both modules, then WeChat opening its entry activity. */
@RunWith(RobolectricTestRunner.class)
public class AmrAudioStreamExample {

  @Test
  public void run() throws Exception {
    TestHost host = new TestHost();
    System.out.println("modules: " + host.modules.keySet());
    List<String> chunks = host.record(3);
    // The size is counted after Base64 decoding, and the tests expect 169 bytes: thirteen frames
    // of 13 bytes.
    System.out.println(chunks.size() + " \"data\" chunks of " + Base64.getDecoder().decode(chunks.get(0)).length
        + " bytes, stop() resolved: " + host.stopResolved);
    host.play(chunks);
    System.out.println("played " + TestHost.Speaker.played.size() + " PCM frames, peak " + TestHost.peak());
    // The intent names the activity by its class in the com.welbera package, the way WeChat would
    // address it from outside.
    Intent intent = new Intent().setClassName("com.welbera", WXEntryActivity.class.getName());
    System.out.println("WXEntryActivity resumed: "
        + Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isResumed());
  }
}
