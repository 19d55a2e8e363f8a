/*
 * Checks, under Robolectric, two app-wide setups that no screen triggers. The first is that the
 * Glide singleton is built with the app's ARGB_8888 decode format. The second is that the manifest
 * registers one receiver for the noisy-audio broadcast, and that handling it starts no activity or
 * service.
 */
package com.ixlerel.dev5820.app636799;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideAndReceiverTest {

    /**
     * The Robolectric application shared by both tests; Glide.get and the receiver lookup both
     * read the app's setup through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void glideStartsWithTheAppsModule() throws Exception {
        Glide glide = Glide.get(app);
        // Glide keeps the format it was built with in a package-private getter; its own default
        // is PREFER_RGB_565, so ARGB_8888 comes from GlideConfiguration found in the manifest.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // The getter is not public, so invoke would throw IllegalAccessException without this
        // call.
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }

    @Test
    public void audioIntentReceiverTakesTheIntentAndIgnoresIt() {
        // setPackage limits the broadcast to this app, so only receivers this app declares are
        // matched.
        Intent noisy = new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY).setPackage(app.getPackageName());
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(noisy);
        assertEquals(1, receivers.size());
        assertTrue(receivers.get(0) instanceof AudioIntentReceiver);
        app.sendBroadcast(noisy);
        // sendBroadcast only queues delivery on the main looper, so idling it runs onReceive
        // before the assertions look for started activities or services.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
