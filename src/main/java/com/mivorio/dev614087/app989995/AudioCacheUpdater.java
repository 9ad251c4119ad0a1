/*
 * Handles SET_DOWNLOADED requests on the IntentService worker thread: it finds the named map in
 * AudioCacheService, or loads it from disk, or starts a new one, marks the key downloaded at the
 * given path, saves the map at once and broadcasts the result.
 */
package com.mivorio.dev614087.app989995;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (SET_DOWNLOADED: extras AUDIO_CACHE_FILENAME, KEY, PATH) in the
 * cache map file it belongs to, which need not be the service's current one, and answers SAVED or
 * ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is ignored with no reply.
        if (intent == null || !"com.mivorio.dev614087.app989995.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fname = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev614087.app989995.extra.PATH");
        String action = "com.mivorio.dev614087.app989995.AudioCacheUpdater.broadcast.ERROR";
        // A missing file name or key gives ERROR; a null path is allowed and stored as empty by
        // setPath.
        if (fname != null && fname.length() > 0 && key != null && key.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(fname);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.load(this, fname);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                    // Registered in the service so later requests for the same file reuse this
                    // map.
                    AudioCacheService.putCache(fname, map);
                }
                // setPath goes first because it creates the item when missing, while setDownloaded
                // only changes an existing one.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.save(this, fname, map);
                action = "com.mivorio.dev614087.app989995.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied back, so the receiver gets the key, path and file name
        // it sent.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
