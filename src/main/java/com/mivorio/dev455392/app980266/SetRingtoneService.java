/*
 * For each intent, on the IntentService worker thread, it reads a track, an asset folder and a
 * RingtoneManager type from extras. It then copies the track's bytes through MediaStore into the
 * public Alarms, Notifications or Ringtones directory and makes the new entry the default sound of
 * that type. The result goes out as a local broadcast whose action is the prefix followed by
 * RINGTONE_SET or ERROR. open picks the source, store picks the destination and copy moves the
 * bytes; store closes the input and copy closes the output.
 */
package com.mivorio.dev455392.app980266;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Stores a track's sound in the shared media folder for a ringtone, notification or alarm, and
 * makes it the default sound of that type
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev455392.app980266.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no extra, the sound becomes the default ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless the new entry became the default, so a refused insert and a thrown
        // exception are reported the same way.
        String result = "ERROR";
        try {
            Uri soundUri = store(item, folder, type);
            if (soundUri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // Failures are swallowed here so that the broadcast below is always sent.
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent(PREFIX + result);
        // Receivers must list CATEGORY_DEFAULT in their IntentFilter, because an intent that
        // carries a category matches only filters that contain it.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Copies the sound into Ringtones, Notifications or Alarms and registers it with MediaStore
     * @return the sound's content URI, or null if MediaStore refused it
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // TYPE_ALARM goes to Alarms, TYPE_NOTIFICATION to Notifications, and every other type to
        // Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // The last segment of the track's address serves as the file name, the display name and
        // the source of the extension; a path ending in /sounds/tone.wav gives tone.wav.
        String name = Uri.parse(item.uri).getLastPathSegment();
        // MediaStore files a sound only under an audio type
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null || !mimeType.startsWith("audio/")) {
            // A name like clip.xyz with no known audio MIME type gives audio/xyz, and a name with
            // no extension gives audio/mpeg.
            mimeType = extension.length() > 0 ? "audio/" + extension : "audio/mpeg";
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // Opened before the branch so the finally block closes it on both paths, even when the
        // copy throws.
        InputStream in = open(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file itself
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    copy(in, getContentResolver().openOutputStream(uri));
                }
                return uri;
            }
            File targetDir = Environment.getExternalStoragePublicDirectory(directory);
            // isDirectory is checked first because mkdirs returns false for a directory that
            // already exists.
            if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
                throw new IOException("Unable to create " + targetDir);
            }
            File target = new File(targetDir, name);
            copy(in, new FileOutputStream(target));
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            // Returns null if MediaStore refuses the row, even though the file has already been
            // written.
            return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
        } finally {
            in.close();
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the optional folder: folder sounds with uri tone.wav
            // opens sounds/tone.wav, and a null or empty folder opens tone.wav.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8 KiB chunks until read returns -1. The output is closed even when a read
            // or write fails, and the input is left for the caller to close.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
