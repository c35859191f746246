/*
 * Sets a playlist audio item as the default ringtone through SetRingtoneService and checks the
 * local broadcast it answers with: success for a file present in the folder, and an error with no
 * change for a missing one.
 */
package com.elnovan.tokyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.elnovan.tokyo.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the actions of each RINGTONE_SET or ERROR local broadcast the service sends while
     * handling one request, in arrival order.
     */
    private List<String> setAsRingtone(String uri) throws Exception {
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("Sample", "", uri, PlayerType.FILE))
                .putExtra(PREFIX + "AUDIO_FOLDER", "Radio177861/radio_playlist_630050_504518_177861")
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The service is only created, not started; TestHost.handle runs onHandleIntent directly
        // on the test thread.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        TestHost.handle(service, intent);
        // LocalBroadcastManager delivers through a handler on the main looper, so the receiver
        // runs only once that looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return actions;
    }

    @Test
    public void anItemOfThePlaylistFolderBecomesTheDefaultRingtone() throws Exception {
        assertEquals("[" + PREFIX + "RINGTONE_SET]", setAsRingtone("sample.mp3").toString());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        try (InputStream in = context.getContentResolver().openInputStream(sound)) {
            // The new default is read back through the content resolver; 8571 is the byte count
            // expected for the sample file.
            assertEquals(8571, in.readAllBytes().length);
        }
    }

    @Test
    public void aMissingFileSendsErrorAndChangesNothing() throws Exception {
        assertEquals("[" + PREFIX + "ERROR]", setAsRingtone("missing.mp3").toString());
        // A failed request leaves the default ringtone unset, so it still resolves to null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
