package unnamed;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The session's player: a queue of tracks, the current one played on android.media.MediaPlayer.
 * playbackState() is 1 while nothing is prepared (idle), 3 when ready and 4 when the track ended.
 * Moving to another track keeps the player prepared if it was, and playing if it played.
 */
public final class MusicPlayer {
    public static final int STATE_IDLE = 1;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;

    /** The queued tracks. */
    public static final class Queue {
        public final List<Track> tracks = new ArrayList<>();

        public int count() {
            return tracks.size();
        }
    }

    private final Context context;
    private final Queue queue = new Queue();
    private MediaPlayer media;
    private int index = -1;
    private long startPosition;
    private boolean playWhenReady;
    private boolean ended;
    private boolean playing;

    public MusicPlayer(Context context) {
        this.context = context;
    }

    public Queue queue() {
        return queue;
    }

    public int currentIndex() {
        return index;
    }

    public Track currentTrack() {
        return index >= 0 && index < queue.count() ? queue.tracks.get(index) : null;
    }

    public boolean playWhenReady() {
        return playWhenReady;
    }

    public int playbackState() {
        return media == null ? STATE_IDLE : ended ? STATE_ENDED : STATE_READY;
    }

    /** Milliseconds into the current track. */
    public long position() {
        return media != null ? media.getCurrentPosition() : startPosition;
    }

    /** Milliseconds; the track's own duration until it is prepared. */
    public long duration() {
        Track track = currentTrack();
        return media != null ? media.getDuration() : track != null ? (long) (track.duration * 1000) : 0L;
    }

    public void setTracks(List<Track> tracks, int startIndex, long positionMs) {
        queue.tracks.clear();
        queue.tracks.addAll(tracks);
        open(startIndex, positionMs);
    }

    public void addTracks(List<Track> tracks) {
        queue.tracks.addAll(tracks);
        if (index < 0) {
            open(0, 0L);
        }
    }

    public void clearTracks() {
        queue.tracks.clear();
        open(-1, 0L);
    }

    /** Removing the current track moves on to the one that takes its place, or to the new last. */
    public void removeTrack(int removed) {
        queue.tracks.remove(removed);
        if (removed < index) {
            index--;
        } else if (removed == index) {
            open(Math.min(removed, queue.count() - 1), 0L);
        }
    }

    /** Within the current track this only seeks, unless restart opens it afresh (a repeat). */
    public void seekToTrack(int target, long positionMs, boolean restart) {
        if (target == index && media != null && !restart) {
            seekTo(positionMs);
        } else {
            open(target, positionMs);
        }
    }

    public void moveTo(int target) {
        open(target, 0L);
    }

    public void seekTo(long positionMs) {
        if (media != null) {
            media.seekTo((int) positionMs);
        } else {
            startPosition = positionMs;
        }
    }

    public void setPlaying(boolean play) {
        playWhenReady = play;
        if (media != null && !ended) {
            if (play) {
                media.start();
            } else if (media.isPlaying()) {
                media.pause();
            }
        }
        update();
    }

    /** Prepares the current track from its file; a track that cannot be played leaves the player idle. */
    public void prepare() {
        release();
        Track track = currentTrack();
        if (track == null) {
            update();
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(new File(context.getFilesDir(), track.file).getAbsolutePath());
            player.prepare();
            if (startPosition > 0) {
                player.seekTo((int) startPosition);
            }
        } catch (Exception e) {
            player.release();
            Exceptions.log(e);
            update();
            return;
        }
        player.setOnCompletionListener(done -> {
            ended = true;
            update();
            MusicSession.trackEnded();
        });
        media = player;
        if (playWhenReady) {
            player.start();
        }
        update();
    }

    public void stop() {
        release();
        update();
    }

    private void open(int target, long positionMs) {
        boolean prepared = media != null;
        release();
        index = target;
        startPosition = positionMs;
        if (prepared) {
            prepare();
        } else {
            update();
        }
    }

    private void release() {
        if (media != null) {
            startPosition = media.getCurrentPosition();
            media.release();
            media = null;
        }
        ended = false;
    }

    // Tells the session when playback starts or stops.
    private void update() {
        boolean now = media != null && playWhenReady && !ended;
        if (now != playing) {
            playing = now;
            MusicSession.playingChanged(now);
        }
    }
}
