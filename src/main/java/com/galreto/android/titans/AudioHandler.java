package com.galreto.android.titans;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

/**
 * Singleton that plays the game's background music (looped, one at a time) and its sounds (once
 * each). A file is looked up in the downloaded packages first, then in the assets and expansion
 * files.
 */
public class AudioHandler {
    private static final String TAG = "AudioHandler";

    private static AudioHandler instance = new AudioHandler();

    public static AudioHandler getInstance() { return instance; }

    private MediaPlayer musicPlayer = null;

    // The music asked for, kept while muted so that unmuting starts it
    private String musicFileName = null;
    private boolean musicMuted = false;

    private AudioHandler() {}

    /**
     * Replaces the current music with the given file, looped. While muted it only starts on unmute.
     */
    public synchronized void playMusic(String fileName) {
        stopMusic();
        musicFileName = fileName;
        if (!musicMuted) {
            musicPlayer = startPlayer(fileName, true);
        }
    }

    /**
     * Plays the given file once as a sound; the player is released when it completes.
     */
    public void playAudio(String fileName) {
        startPlayer(fileName, false);
    }

    public synchronized void stopMusic() {
        musicFileName = null;
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    /**
     * Muting pauses the music; unmuting resumes it, or starts the music asked for while muted.
     */
    public synchronized void setMusicMuted(boolean muted) {
        musicMuted = muted;
        if (muted) {
            if (musicPlayer != null && musicPlayer.isPlaying()) {
                musicPlayer.pause();
            }
        } else if (musicPlayer != null) {
            musicPlayer.start();
        } else if (musicFileName != null) {
            musicPlayer = startPlayer(musicFileName, true);
        }
    }

    private MediaPlayer startPlayer(String fileName, boolean looping) {
        AssetFileDescriptor fd = PackageDownloader.getInstance().pathForFileAssetDescriptor(fileName);
        if (fd == null) {
            fd = AssetRetriever.getInstance().getAssetFD(fileName);
        }
        if (fd == null) {
            Utils.log(TAG, "Audio file not found: " + fileName);
            return null;
        }

        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            player.setLooping(looping);
            if (!looping) {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
            }
            player.prepare();
            player.start();
            return player;
        } catch (Exception e) {
            Utils.log(TAG, "Failed to play audio file " + fileName + ": " + e);
            player.release();
            return null;
        }
    }
}
