/*
 * Writes the map AudioCacheService holds for a file name to disk through AtomicFile, on the
 * IntentService worker thread, and answers by local broadcast. save is shared with
 * AudioCacheUpdater, and so is startForeground, which both services call in onCreate.
 */
package com.mivorio.dev614087.app989995;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the map AudioCacheService keeps under extra FILENAME to the file of that name (in the
 * app's files folder) and answers SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Writes map to the file fname, replacing it whole or not at all. */
    static void save(Context context, String fname, AudioCacheMap map) throws IOException {
        // startWrite moves any existing file to a backup; finishWrite then deletes the backup and
        // failWrite puts it back, so readers see either the old map or the new one.
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fname));
        FileOutputStream stream = file.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
            map.write(out);
            // Needed because finishWrite closes only the FileOutputStream, so bytes still in the
            // buffer would be lost.
            out.flush();
            file.finishWrite(stream);
        } catch (IOException | RuntimeException e) {
            file.failWrite(stream);
            throw e;
        }
    }

    /** Puts a service started with startForegroundService in the foreground, as Android O asks. */
    static void startForeground(Service service) {
        // Below Android O nothing happens and the service runs in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOnlyAlertOnce(true)
                    .build();
            // AudioCacheUpdater uses the same notification id, since it calls this same method.
            service.startForeground(R.id.audio_cache_file_notification, notification);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fname = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.FILENAME");
        // With no map held for fname the answer is ERROR and the file on disk is not touched.
        AudioCacheMap map = AudioCacheService.getCache(fname);
        String action = "com.mivorio.dev614087.app989995.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                save(this, fname, map);
                action = "com.mivorio.dev614087.app989995.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader's reply, this one carries no MERGE_AND_DELETE flag.
        reply.putExtra("com.mivorio.dev614087.app989995.extra.FILENAME", fname);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
