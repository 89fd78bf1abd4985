/*
 * Checks that the file exists, then reads its duration with MediaMetadataRetriever on a background
 * thread. It passes either an AudioInfo or an error code to the callback on the main thread. error
 * is set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards.
 */
package com.torsavel.playday;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

/**
 * Reads the AudioInfo of an audio file off the main thread.
 */
public class AudioInfoRetriever extends AsyncTask<Void, Void, AudioInfo> {

    public interface Callback {
        void onAudioInfo(AudioInfo audioInfo);

        // error is -1 when the file is missing, -3 when it can't be read
        void onAudioInfoError(String filename, int error);
    }

    private final String filename;
    private final Callback callback;
    private int error;

    public AudioInfoRetriever(String filename, Callback callback) {
        this.filename = filename;
        this.callback = callback;
    }

    @Override
    protected AudioInfo doInBackground(Void... params) {
        if (!new File(filename).exists()) {
            error = -1;
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filename);
            // A missing duration makes parseLong throw NumberFormatException, which is a
            // RuntimeException, so it also yields error -3.
            return new AudioInfo(Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        } catch (RuntimeException e) {
            error = -3;
            return null;
        } finally {
            try {
                // Released in finally, so the retriever is freed on the success and the failure
                // path.
                retriever.release();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(AudioInfo audioInfo) {
        if (audioInfo != null) {
            callback.onAudioInfo(audioInfo);
        } else {
            callback.onAudioInfoError(filename, error);
        }
    }
}
