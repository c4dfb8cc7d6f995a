package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import online.ylchat.moonkept.MainActivity;
import online.ylchat.moonkept.R;

/**
 * The music session: one player for the app's life, the repeat mode, the listening time and the
 * playback notification (shown while a track is loaded; its tap opens MainActivity with the
 * track's id in {@link #EXTRA_TRACK}).
 */
public final class MusicSession {
    public static final String EXTRA_TRACK = "online.ylchat.moonkept.track";
    static final String CHANNEL = "moonkept.music";
    static final int NOTIFICATION_ID = 4100;

    public static MusicPlayer player;
    public static ChannelCallback listener;
    /** "list", "one" or "shuffle". */
    public static String repeatMode = "list";
    /** elapsedRealtime when playback started, 0 while it is stopped. */
    public static long playStartedAt;
    public static long listenedMillis;

    static Context context;
    static List<Track> order;
    static final Handler handler = new Handler(Looper.getMainLooper());
    static final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                notifyChange("time");
                handler.postDelayed(this, 1000);
            }
        }
    };

    private MusicSession() {
    }

    public static Map<String, Object> state() {
        List<String> queue = new ArrayList<>();
        Track current = null;
        if (player != null) {
            for (Track track : player.queue().tracks) {
                queue.add(track.id);
            }
            current = player.currentTrack();
        }
        return MapUtils.of(new JsonPair("queue", queue), new JsonPair("id", current != null ? current.id : null),
                new JsonPair("playing", isPlaying()), new JsonPair("position", player != null ? player.position() : 0L),
                new JsonPair("duration", player != null ? player.duration() : 0L), new JsonPair("mode", repeatMode));
    }

    public static void ensureSession(MainActivity activity) {
        if (player == null) {
            context = activity.getApplicationContext();
            context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL, context.getString(R.string.music_channel), NotificationManager.IMPORTANCE_LOW));
            player = new MusicPlayer(context);
        }
    }

    /** A track from Dart's map, or null without an id or a file. */
    public static Track toTrack(Map<?, ?> map) {
        Object id = map.get("id");
        Object file = map.get("file");
        if (!(id instanceof String) || ((String) id).isEmpty() || !(file instanceof String) || ((String) file).isEmpty()) {
            return null;
        }
        Track track = new Track();
        track.id = (String) id;
        track.file = (String) file;
        track.title = text(map.get("title"));
        track.artist = text(map.get("artist"));
        track.album = text(map.get("album"));
        track.cover = text(map.get("cover"));
        track.duration = map.get("duration") instanceof Number ? ((Number) map.get("duration")).doubleValue() : 0;
        return track;
    }

    private static String text(Object value) {
        return value instanceof String ? (String) value : "";
    }

    /** Deals a new shuffle order of the queue; other modes play it in order. */
    public static void updateOrder() {
        order = null;
        if (repeatMode.equals("shuffle") && player != null) {
            order = new ArrayList<>(player.queue().tracks);
            Collections.shuffle(order);
        }
    }

    public static void play(MainActivity activity) {
        ensureSession(activity);
        if (player.currentTrack() != null) {
            if (player.playbackState() == MusicPlayer.STATE_IDLE) {
                player.prepare();
            }
            player.setPlaying(true);
        }
        notifyChange("state");
    }

    /** "state" also updates the notification and (re)starts the periodic "time" change while playing. */
    public static void notifyChange(String kind) {
        if (kind.equals("state")) {
            showNotification();
            handler.removeCallbacks(ticker);
            if (isPlaying()) {
                handler.postDelayed(ticker, 1000);
            }
        }
        if (listener != null) {
            listener.onChange(kind);
        }
    }

    public static int indexOf(String id) {
        List<Track> tracks = player != null ? player.queue().tracks : Collections.<Track>emptyList();
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isPlaying() {
        return player != null && player.playWhenReady() && player.playbackState() == MusicPlayer.STATE_READY;
    }

    public static void stopProgress(MainActivity activity) {
        handler.removeCallbacks(ticker);
    }

    /** Moves by delta tracks in the queue's order (the shuffle order in "shuffle"), wrapping round. */
    public static void skip(int delta) {
        List<Track> tracks = player.queue().tracks;
        if (tracks.isEmpty()) {
            return;
        }
        int next = Math.floorMod(player.currentIndex() + delta, tracks.size());
        if (repeatMode.equals("shuffle")) {
            if (order == null || order.size() != tracks.size() || !new HashSet<>(order).containsAll(tracks)) {
                updateOrder();
            }
            next = tracks.indexOf(order.get(Math.floorMod(order.indexOf(player.currentTrack()) + delta, tracks.size())));
        }
        player.seekToTrack(next, 0L, true);
        notifyChange("state");
    }

    /** Starts the track over when more than 3 s of it were played, else goes to the previous one. */
    public static void previous() {
        if (player.position() > 3000) {
            player.seekTo(0L);
            notifyChange("state");
        } else {
            skip(-1);
        }
    }

    /** A finished track starts over in "one", else the next one follows. */
    static void trackEnded() {
        if (repeatMode.equals("one")) {
            player.seekToTrack(player.currentIndex(), 0L, true);
            notifyChange("state");
        } else {
            skip(1);
        }
    }

    /** Folds the listening time: an open segment starts with playback and ends when it stops. */
    static void playingChanged(boolean playing) {
        if (playing) {
            playStartedAt = SystemClock.elapsedRealtime();
        } else if (playStartedAt > 0) {
            listenedMillis += SystemClock.elapsedRealtime() - playStartedAt;
            playStartedAt = 0;
        }
        notifyChange("state");
    }

    static void showNotification() {
        // Without a session (e.g. "mode" before any load) there is nothing to show.
        if (player == null) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Track track = player.currentTrack();
        if (track == null || player.playbackState() == MusicPlayer.STATE_IDLE) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        Intent open = new Intent(context, MainActivity.class).putExtra(EXTRA_TRACK, track.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification.Builder builder = new Notification.Builder(context, CHANNEL);
        builder.setSmallIcon(R.drawable.ic_stat_moon)
                .setContentTitle(track.title.isEmpty() ? new File(track.file).getName() : track.title)
                .setContentText(track.artist)
                .setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(isPlaying())
                .setOnlyAlertOnce(true);
        if (!track.cover.isEmpty()) {
            builder.setLargeIcon(BitmapFactory.decodeFile(new File(context.getFilesDir(), track.cover).getPath()));
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
