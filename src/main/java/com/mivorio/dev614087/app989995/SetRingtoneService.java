/*
 * Each intent runs on the IntentService worker thread. onHandleIntent reads the extras, and
 * setSound checks them and opens the track through openTrack. The stream is then copied into the
 * media store, by insertMedia on Android 10 and later or by insertFile before it. setSound closes
 * the input stream itself, however the copy ends. Any IOException or RuntimeException in these
 * steps is logged and becomes an ERROR answer, so each non-null intent gets exactly one answer
 * carrying the requested type.
 */
package com.mivorio.dev614087.app989995;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies the track (an asset, a
 * file or a remote file) into the shared media store, where the system can play it, and makes it
 * the default sound of the asked type through RingtoneManager. Answers with a local RINGTONE_SET
 * or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    /**
     * The class name prefix keeps these extra and action names apart from those of other
     * components.
     */
    private static final String PREFIX = "com.mivorio.dev614087.app989995.SetRingtoneService.";

    /** The AudioItem to set (Parcelable). */
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** The playlist's assets folder that an asset track's uri is relative to. */
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; also sent with the answer. */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /** Broadcast once the sound is set. */
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    /** Broadcast when the sound could not be set. */
    public static final String ERROR = PREFIX + "ERROR";

    /**
     * Applied separately to connecting and to each read of a remote download.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        // The name is given to the IntentService's worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // A null intent gets no answer.
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type becomes -1, which getDirectory maps to null, so the answer is ERROR.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        boolean set = false;
        try {
            set = setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set the sound", e);
        }
        // set stays false when setSound throws, so a failure at any step answers ERROR.
        Intent answer = new Intent(set ? RINGTONE_SET : ERROR);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_RINGTONE_TYPE, type);
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /** True once the copied track is the default sound of the type; false if it cannot be. */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory = getDirectory(type);
        // Rejects a missing or empty uri, any type other than the three sounds, and live streams,
        // which have no file to copy; each of these answers ERROR without opening anything.
        if (item == null || item.uri == null || item.uri.length() == 0 || directory == null
                || (item.type != null && item.type.isLiveStream())) {
            return false;
        }
        String fileName = getFileName(item.uri);
        String mimeType = getMimeType(fileName);
        ContentResolver resolver = getContentResolver();
        Uri soundUri;
        // Opened before the version branch so that the finally below closes it whether the copy
        // succeeds or throws.
        InputStream in = openTrack(item, folder);
        try {
            soundUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? insertMedia(resolver, in, fileName, mimeType, item.title, directory, type)
                    : insertFile(resolver, in, fileName, mimeType, item.title, directory, type);
        } finally {
            in.close();
        }
        if (soundUri == null) {
            return false;
        }
        // Success is judged by reading the default back: true only if the system then reports a
        // non-null uri for the type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return RingtoneManager.getActualDefaultRingtoneUri(this, type) != null;
    }

    /** The shared media folder of a sound type, or null for a type that is none of the three. */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Opens the track: an asset under folder, a file on the device, or a remote file, read from
     * its offline copy when the audio cache keeps one and else downloaded.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "audio" and uri "bell.ogg" open the asset "audio/bell.ogg"; a
            // null or empty folder opens the uri as it is.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        if (!item.isRemote()) {
            // A track that is neither an asset nor remote is read with its uri as a file path.
            return new FileInputStream(item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCache(PlaylistAdapter.CACHE_FILE);
        // The offline copy is used only when the cache marks the track as cached and the file
        // exists; otherwise the track is downloaded.
        if (cache != null && cache.isCached(item.uri)) {
            File copy = new File(cache.getFilePath(item.uri));
            if (copy.isFile()) {
                return new FileInputStream(copy);
            }
        }
        // An https uri also passes the cast, since HttpsURLConnection extends HttpURLConnection.
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        int code = connection.getResponseCode();
        // Any code but 200, such as 206 or 404, drops the connection and throws, which becomes an
        // ERROR answer.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /** Android 10 on: a new entry in the shared audio collection, written through the resolver. */
    private static Uri insertMedia(ContentResolver resolver, InputStream in, String fileName,
            String mimeType, String title, String directory, int type) throws IOException {
        ContentValues values = describe(fileName, mimeType, title, type);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        // IS_PENDING 1 keeps the entry hidden from other apps until the copy finishes and the
        // update below clears it.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        // The entry goes into the audio collection of the primary external volume, under the
        // folder set by RELATIVE_PATH.
        Uri uri = resolver.insert(
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (uri == null) {
            return null;
        }
        try {
            OutputStream out = resolver.openOutputStream(uri);
            if (out == null) {
                throw new IOException("No output for " + uri);
            }
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            // A failed copy removes the half-written entry before the exception is rethrown, so no
            // pending entry is left behind.
            resolver.delete(uri, null, null);
            throw e;
        }
        ContentValues done = new ContentValues();
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, done, null, null);
        return uri;
    }

    /** Before Android 10: a file in the shared folder, then its entry in the media store. */
    private static Uri insertFile(ContentResolver resolver, InputStream in, String fileName,
            String mimeType, String title, String directory, int type) throws IOException {
        File folder = Environment.getExternalStoragePublicDirectory(directory);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Unable to make " + folder);
        }
        // A file of the same name already in the folder is overwritten, because FileOutputStream
        // truncates it.
        File file = new File(folder, fileName);
        OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
        String path = file.getAbsolutePath();
        // Picks the internal or the external audio collection from the path.
        Uri collection = MediaStore.Audio.Media.getContentUriForPath(path);
        // An older entry for the same file would stand beside the new one.
        resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        ContentValues values = describe(fileName, mimeType, title, type);
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // insert may give null, which setSound turns into false.
        return resolver.insert(collection, values);
    }

    /** The media store columns shared by both ways: names, type and which kind of sound it is. */
    private static ContentValues describe(String fileName, String mimeType, String title, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        // Without a title, the file name is shown.
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // For each of the three accepted types exactly one of these flags is true, and IS_MUSIC is
        // always false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /** The last path segment of uri without its query, for example "a.ogg" for "http://h/x/a.ogg?s=1". */
    static String getFileName(String uri) {
        String path = uri;
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = path.indexOf('#');
        // A '#' after the '?' is already cut away with the query; for example "a.ogg?x#y" ends at
        // the '?' and "b.mp3#t" ends at the '#'.
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        path = path.substring(0, end);
        // With no '/', lastIndexOf gives -1, so the whole path is the name; a path ending in '/'
        // gives an empty name, which becomes "sound".
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.length() > 0 ? name : "sound";
    }

    /** The audio MIME type of a file name's extension; audio/mpeg when it is not known. */
    static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // For example "Bell.OGG" gives "ogg"; a name with no dot, such as the fallback "sound",
        // gives an empty extension.
        String extension = dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // A type the map knows but that is not audio, such as a video type, falls through to the
        // switch just like an unknown one.
        if (mimeType != null && (mimeType.startsWith("audio/") || mimeType.equals("application/ogg"))) {
            return mimeType;
        }
        switch (extension) {
            case "ogg":
            case "oga":
                return "audio/ogg";
            case "wav":
                return "audio/x-wav";
            case "m4a":
                return "audio/mp4";
            default:
                return "audio/mpeg";
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KiB chunks until the end of the stream; it closes neither stream, which is
        // left to the callers.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
