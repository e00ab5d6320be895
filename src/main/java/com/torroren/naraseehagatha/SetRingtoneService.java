/*
 * Turns an AudioItem into a system sound on the IntentService's background thread. It copies the
 * audio bytes from an asset, a local file or a URL into the public Alarms, Notifications or
 * Ringtones folder, then inserts a media store row for the copy flagged as that sound type. It
 * then makes that row's uri the default for the type. The intent carries the item, an asset folder
 * and a RingtoneManager type, which defaults to ring tone. Each non-null intent ends with one
 * local broadcast: RINGTONE_SET on success, ERROR otherwise.
 */
package com.torroren.naraseehagatha;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * Copies a track to the shared ringtone, notification or alarm folder, registers it with the media
 * store and makes it the default sound of that type. Answers with a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.torroren.naraseehagatha.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.torroren.naraseehagatha.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.torroren.naraseehagatha.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.torroren.naraseehagatha.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.torroren.naraseehagatha.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and changes only after the default has been set, so a failure at any
        // step, or a null uri from the insert, answers ERROR.
        String action = BROADCAST_ERROR;
        try {
            File file = copy(item, folder, type);
            Uri uri = register(file, item, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent answer = new Intent(action);
        // An intent filter matches this broadcast only if it lists CATEGORY_DEFAULT, so receivers
        // must register with that category.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /** The track copied into the public folder of the sound type, under its own file name. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification types get their own folders; every other type, TYPE_RINGTONE
        // included, goes to Ringtones.
        File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1; the try closes both streams, even when
            // a read or write fails.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // The order decides the source: asset first, then local file, and anything else is opened
        // as a URL.
        if (item.isAsset()) {
            return getAssets().open(item.assetPath(folder));
        }
        if (item.isLocal()) {
            // A file: uri is reduced to its path, and any other local uri is used as a path as it
            // stands.
            return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        }
        return new URL(item.uri).openStream();
    }

    /** Replaces any media store row of the file by one that marks it as a sound of the type. */
    private Uri register(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Deleting any existing row for this path first keeps the same file from being listed
        // twice.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
        // For the three known types exactly one of these flags is true, and IS_MUSIC is false for
        // every type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // A null return from insert makes onHandleIntent answer ERROR.
        return getContentResolver().insert(table, values);
    }
}
