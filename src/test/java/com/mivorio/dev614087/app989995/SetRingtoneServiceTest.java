/*
 * Runs SetRingtoneService.onHandleIntent directly against an in-memory media provider and collects
 * the local broadcasts it sends. FakeMediaProvider is registered under both "media" and the
 * user-prefixed "0@media" authority, keeps each inserted row's values and the bytes written to it,
 * and serves those bytes back through Robolectric's resolver. setUp must run first so its receiver
 * captures RINGTONE_SET or ERROR into answers. run then handles one intent on the test thread and
 * idles the main looper so the broadcast arrives. The tests compare the resulting default ringtone
 * uri, the row's values and its bytes with the asset.
 */
package com.mivorio.dev614087.app989995;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * A stand-in for the system's media store: rows and their bytes in memory. Streams go through
     * Robolectric's resolver (a real ParcelFileDescriptor cannot be closed on Java 17 here).
     */
    public static class FakeMediaProvider extends ContentProvider {
        /**
         * Keyed by the row uri without the user prefix; values are copied at insert and merged by
         * update.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();
        /**
         * Holds whatever the service writes to each row, for comparison with the asset.
         */
        final Map<Uri, ByteArrayOutputStream> data = new HashMap<>();
        int nextId = 1;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri row = Uri.withAppendedPath(uri, String.valueOf(nextId++));
            // The copy constructor stores an independent ContentValues, so later changes by the
            // caller to its own object do not reach the stored row.
            rows.put(row, new ContentValues(values));
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            data.put(row, bytes);
            ShadowContentResolver resolver = Shadows.shadowOf(getContext().getContentResolver());
            // Anything opened for writing on this row lands in bytes.
            resolver.registerOutputStream(row, bytes);
            // RingtoneManager reads the sound back under the user's form of the uri (0@media).
            resolver.registerInputStreamSupplier(
                    row.buildUpon().encodedAuthority("0@" + row.getEncodedAuthority()).build(),
                    () -> new ByteArrayInputStream(bytes.toByteArray()));
            return row;
        }

        @Override
        public String getType(Uri uri) {
            // Requests may arrive under the user form of the uri, so the prefix is stripped to
            // match the keys in rows; unknown rows give a null type.
            ContentValues values = rows.get(withoutUser(uri));
            return values != null ? values.getAsString("mime_type") : null;
        }

        /**
         * Drops everything up to and including the first '@': "0@media" becomes "media". With no
         * '@', indexOf gives -1 and substring(0) leaves the authority as it is.
         */
        static Uri withoutUser(Uri uri) {
            String authority = uri.getEncodedAuthority();
            return uri.buildUpon().encodedAuthority(authority.substring(authority.indexOf('@') + 1)).build();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // putAll merges, so keys set at insert and not named here keep their values; the
            // changed-row count is always 1.
            rows.get(uri).putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Reports 1 only when a row was stored under exactly this uri, otherwise 0.
            return rows.remove(uri) != null ? 1 : 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }
    }

    private FakeMediaProvider media;
    private final List<Intent> answers = new ArrayList<>();

    @Before
    public void setUp() {
        // Creates the provider and registers it under the plain "media" authority.
        media = Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
        // The same instance also answers the user-prefixed authority, so both forms of a uri reach
        // the same rows and data maps.
        ShadowContentResolver.registerProviderInternal("0@media", media);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // An intent's categories must all appear in the filter, so adding DEFAULT lets broadcasts
        // that carry CATEGORY_DEFAULT match; intents without categories still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Broadcasts are kept in delivery order; each test expects exactly one.
                        answers.add(intent);
                    }
                }, filter);
    }

    private void run(AudioItem item, int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio547615/playlist_2")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // create() runs the service's onCreate; calling onHandleIntent directly does the work
        // synchronously on the test thread, not on a worker thread.
        SetRingtoneService service = Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesTheAlarmSound() throws IOException {
        AudioItem item = new AudioItem("chime.ogg", AudioItem.TrackType.ASSET, "Chime", "");
        run(item, RingtoneManager.TYPE_ALARM);

        assertEquals(1, answers.size());
        assertEquals(SetRingtoneService.RINGTONE_SET, answers.get(0).getAction());
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_ALARM);
        // The stored default uri carries the "0@" user prefix, so it is mapped back to the key
        // used in rows.
        Uri row = FakeMediaProvider.withoutUser(set);
        ContentValues values = media.rows.get(row);
        assertEquals("audio/ogg", values.getAsString("mime_type"));
        assertEquals(Boolean.TRUE, values.getAsBoolean("is_alarm"));
        // The row is expected to end with is_pending 0, so a row first written as pending must
        // have been updated through update.
        assertEquals(Integer.valueOf(0), values.getAsInteger("is_pending"));
        // The bytes written to the row must equal the packaged asset byte for byte.
        assertArrayEquals(read(RuntimeEnvironment.getApplication().getAssets().open("Audio547615/playlist_2/chime.ogg")),
                media.data.get(row).toByteArray());
    }

    @Test
    public void liveStreamIsAnsweredWithError() {
        // A live stream cannot become a ringtone; the loopback address on port 1 keeps any
        // accidental connection local.
        AudioItem item = new AudioItem("http://127.0.0.1:1/live", AudioItem.TrackType.LIVE_STREAM, "Live", "");
        run(item, RingtoneManager.TYPE_RINGTONE);

        assertEquals(1, answers.size());
        assertEquals(SetRingtoneService.ERROR, answers.get(0).getAction());
        // No default ringtone was stored, so an error leaves the setting untouched.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1; the finally block closes the
     * stream even when a read throws.
     */
    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
