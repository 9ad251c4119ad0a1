/*
 * Reads a saved cache map from the app's files folder into AudioCacheService, one request at a
 * time on the IntentService worker thread, and reports the outcome as a local broadcast; load is
 * also called directly by AudioCacheUpdater.
 */
package com.mivorio.dev614087.app989995;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map file (extra FILENAME, in the app's files folder) into AudioCacheService's
 * maps and answers LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and MERGE_AND_DELETE as
 * asked.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads the map kept in the file fname; throws FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String fname) throws IOException {
        // openRead restores the backup left by an unfinished AtomicFile write, and throws
        // FileNotFoundException when there is no file at all.
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fname));
        FileInputStream stream = file.openRead();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(stream))) {
            // The map starts with the default size and no delete listener; a file with more items
            // than that size loses its eldest ones on read, and their files are deleted.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.read(in);
            return map;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing is broadcast for a null intent.
        if (intent == null) {
            return;
        }
        String fname = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.mivorio.dev614087.app989995.extra.MERGE_AND_DELETE", false);
        String action;
        if (fname == null || fname.length() == 0) {
            action = "com.mivorio.dev614087.app989995.AudioCacheLoader.broadcast.ERROR";
        } else {
            try {
                // putCache runs only after a full read, so a failed load leaves whatever the
                // service holds for fname unchanged.
                AudioCacheService.putCache(fname, load(this, fname));
                action = "com.mivorio.dev614087.app989995.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                action = "com.mivorio.dev614087.app989995.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.mivorio.dev614087.app989995.AudioCacheLoader.broadcast.ERROR";
            }
        }
        // The reply repeats the file name, possibly null, and the merge flag, which the loader
        // never acts on itself, so the receiver can match the answer to its request.
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev614087.app989995.extra.FILENAME", fname);
        reply.putExtra("com.mivorio.dev614087.app989995.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
