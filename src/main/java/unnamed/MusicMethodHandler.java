/*
 * Serves Dart method calls against the static MusicSession state and its player, and registers
 * this object on one method channel and one event channel. Most commands that change the queue
 * call MusicSession.ensureSession first and re-read the player. Pause, seek, remove and dismiss do
 * nothing when no player exists yet. Queue changes are reported through MusicSession.notifyChange.
 * While Dart listens on the event channel, a ChannelCallback installed as MusicSession.listener
 * carries them out. The file-picker commands keep the MethodResult pending until an activity
 * result arrives.
 */
package unnamed;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import online.ylchat.moonkept.MainActivity;

/**
 * Bridge between Dart and the [MusicSession]. Dart drives the queue over the
 * method channel; the event channel carries the session's changes back.
 */
public final class MusicMethodHandler implements MethodCallHandler, EventStreamHandler {
    private static final int REQ_PICK_AUDIO = 4101;
    private static final int REQ_PICK_LYRICS = 4102;

    // Handed to Dart once by "takeLaunch", then cleared.
    public String launchId;

    public final MainActivity activity;
    public final Handler mainHandler;

    public final MethodChannelWrapper methodChannel;

    public final EventChannel eventChannel;

    public EventSink eventSink;

    // The file picker is one at a time, so a single pending call is enough.
    public MethodResult pendingResult;

    /**
     * Room number given with pickAudio, or 0 for lyrics picks and when no room is sent; stored
     * together with pendingResult.
     */
    public int pendingRoom;

    /**
     * Both channels are created on the given messenger, and this handler is registered for each of
     * them, so construction alone wires the bridge.
     */
    public MusicMethodHandler(MainActivity activity, BinaryMessenger messenger) {
        this.activity = activity;
        this.methodChannel = new MethodChannelWrapper(messenger, "online.ylchat.moonkept/music");
        this.eventChannel = new EventChannel(messenger, "online.ylchat.moonkept/music/events");
        this.mainHandler = new Handler(Looper.getMainLooper());

        methodChannel.setMethodCallHandler(this);
        eventChannel.setStreamHandler(this);
    }

    @Override
    public final void onListen(EventSink eventSink) {
        this.eventSink = eventSink;
        // The session's listener is static, so only the most recent listening handler receives
        // changes, and onCancel clears it for everyone.
        MusicSession.listener = new ChannelCallback(3, MusicMethodHandler.this);
    }

    @Override
    public final void onCancel() {
        this.eventSink = null;
        MusicSession.listener = null;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodResult result) {
        // May be null before any session exists; cases that need a player either re-read it after
        // ensureSession or guard against null.
        MusicPlayer player = MusicSession.player;
        switch (call.method) {
            case "state": {
                result.success(MusicSession.state());

                break;
            }

            case "load": {
                List<Map<?, ?>> raw = extractTracks(call);
                String id = (String) call.argument("id");
                Number posNumber = (Number) call.argument("position");
                // A missing position becomes 0, and play counts only when the argument is exactly
                // Boolean true.
                long position = posNumber != null ? posNumber.longValue() : 0L;
                boolean playNow = Objects.equals(call.argument("play"), true);
                String mode = (String) call.argument("mode");
                if (mode == null) {
                    mode = "list";
                }

                // The session must exist before the player is read again, because the snapshot
                // taken above may be null.
                MusicSession.ensureSession(activity);
                player = MusicSession.player;
                List<Track> tracks = new ArrayList<>();
                for (Map<?, ?> map : raw) {
                    Track track = MusicSession.toTrack(map);
                    if (track != null) {
                        tracks.add(track);
                    }
                }
                // Any mode other than "one" or "shuffle", for example "repeat", is stored as
                // "list", and the play order is then recomputed.
                MusicSession.repeatMode = mode.equals("one") || mode.equals("shuffle")? mode : "list";
                MusicSession.updateOrder();

                if (!tracks.isEmpty()) {
                    // Finds the requested id, falling back to the first track; with ids a, b, c
                    // and id "b" playback starts at index 1 at the given position, while with id
                    // "z" it starts at index 0 from position 0.
                    int startIndex = -1;
                    for (int i = 0; i < tracks.size(); i++) {
                        if (Objects.equals(tracks.get(i).id, id)) {
                            startIndex = i;
                            break;
                        }
                    }
                    if (startIndex < 0) {
                        startIndex = 0;
                    }
                    // The position only applies when the requested track was found.
                    player.setTracks(tracks, startIndex,
                            startIndex >= 0 && Objects.equals(tracks.get(startIndex).id, id) && position >= 0 ? position : 0L);

                    if (playNow) {
                        MusicSession.play(activity);
                    } else {
                        MusicSession.notifyChange("state");
                    }
                } else {
                    // Nothing usable arrived, because the argument was missing or no entry
                    // converted into a Track, so the queue is stopped and emptied instead of
                    // replaced.
                    player.stop();
                    player.clearTracks();
                    MusicSession.notifyChange("state");
                }

                result.success(MusicSession.state());

                break;
            }

            // Appends to the existing queue without changing the current track; the state change
            // is announced even when nothing was added.
            case "add": {
                List<Map<?, ?>> raw = extractTracks(call);

                MusicSession.ensureSession(activity);
                player = MusicSession.player;
                List<Track> tracks = new ArrayList<>();
                for (Map<?, ?> map : raw) {
                    Track track = MusicSession.toTrack(map);
                    if (track != null) {
                        tracks.add(track);
                    }
                }
                if (!tracks.isEmpty()) {
                    player.addTracks(tracks);
                }

                MusicSession.notifyChange("state");
                result.success(MusicSession.state());

                break;
            }

            // A missing or unknown id leaves playback untouched, but the current state is still
            // returned.
            case "select": {
                String id = (String) call.argument("id");
                if (id != null) {
                    boolean playNow = Objects.equals(call.argument("play"), true);
                    Number posNumber = (Number) call.argument("position");
                    long position = posNumber != null ? posNumber.longValue() : 0L;

                    MusicSession.ensureSession(activity);
                    player = MusicSession.player;
                    int index = MusicSession.indexOf(id);
                    if (index >= 0) {
                        // Switching tracks always seeks to a position, using 0 when none was sent.
                        // On the current track a seek happens only when a position was actually
                        // sent, and negative values are clamped to 0.
                        if (index != player.currentIndex()) {
                            player.seekToTrack(index, Math.max(position, 0L), false);
                        } else if (posNumber != null) {
                            player.seekTo(Math.max(position, 0L));
                        }
                        if (playNow) {
                            MusicSession.play(activity);
                        } else {
                            MusicSession.notifyChange("state");
                        }
                    }
                }

                result.success(MusicSession.state());

                break;
            }

            case "remove": {
                String id = (String) call.argument("id");
                // Unlike load and select, remove does not create a session, so it is a no-op
                // before one exists.
                if (id != null && player != null) {
                    int index = MusicSession.indexOf(id);
                    if (index >= 0) {
                        boolean current = index == player.currentIndex();
                        // Captured before playback is paused below, so the resume decision
                        // reflects the state before removal.
                        boolean wasPlaying = player.playWhenReady();
                        if (!current) {
                            player.removeTrack(index);
                            MusicSession.notifyChange("state");
                        } else {
                            // Removing the playing track moves on to the one that took its
                            // place, or to the new last one; an emptied queue stops.
                            int count = player.queue().count();
                            player.setPlaying(false);
                            player.removeTrack(index);
                            if (count - 1 <= 0) {
                                player.stop();
                            } else {
                                // The new last index after removal; with 3 tracks and the current
                                // one at index 2 removed, last is 1 and the player moves to 1.
                                // Removing current index 0 moves to index 0, which now holds the
                                // former second track.
                                int last = count - 2;
                                player.moveTo(index > last ? last : index);
                                if (wasPlaying) {
                                    // When playbackState reports 1, prepare is called before
                                    // playback is resumed.
                                    if (player.playbackState() == 1) {
                                        player.prepare();
                                    }
                                    player.setPlaying(true);
                                }
                            }
                            MusicSession.notifyChange("state");
                        }
                    }
                }

                result.success(MusicSession.state());

                break;
            }

            case "play": {
                MusicSession.play(activity);
                result.success(null);

                break;
            }

            case "takeListened": {
                // Flush the open segment, then drain whole seconds and keep the rest.
                long now = SystemClock.elapsedRealtime();
                // A positive start time marks an open listening segment; resetting it to now keeps
                // that span from being counted again on the next call.
                if (MusicSession.playStartedAt > 0) {
                    MusicSession.listenedMillis += (now - MusicSession.playStartedAt);
                    MusicSession.playStartedAt = now;
                }
                long total = MusicSession.listenedMillis;
                long seconds = total / 1000;
                // Only whole seconds are handed out; 2500 ms yields 2 seconds and leaves 500 ms
                // for the next call.
                MusicSession.listenedMillis = total - seconds * 1000;
                // The id is null when there is no player or no current track.
                Track traked = player != null? player.currentTrack() : null;
                result.success(MapUtils.of(new JsonPair("seconds", seconds), new JsonPair("id", traked != null? traked.id : null)));

                break;
            }

            case "pause": {
                if (player != null) {
                    player.setPlaying(false);
                }
                result.success(null);

                break;
            }

            case "toggle": {
                // Pausing goes straight to the player, while starting goes through
                // MusicSession.play with the activity.
                if (MusicSession.isPlaying()) {
                    if (player != null) {
                        player.setPlaying(false);
                    }
                } else {
                    MusicSession.play(activity);
                }
                result.success(null);

                break;
            }

            case "next": {
                // Progress tracking is stopped before skipping, and the session is created first
                // so skipping has a player to act on.
                MusicSession.ensureSession(activity);
                MusicSession.stopProgress(activity);
                MusicSession.skip(1);
                result.success(null);

                break;
            }

            case "prev": {
                MusicSession.ensureSession(activity);
                MusicSession.stopProgress(activity);
                MusicSession.previous();
                result.success(null);

                break;
            }

            case "seek": {
                Number p = (Number) call.argument("position");
                // A missing position seeks to 0, and negative values are clamped; only a "time"
                // change is announced, not a full state change.
                long position = p != null ? p.longValue() : 0L;
                if (player != null) {
                    player.seekTo(Math.max(position, 0L));
                    MusicSession.notifyChange("time");
                }
                result.success(null);

                break;
            }

            case "dismiss": {
                // Playing is switched off before stop, and nothing is sent when no player exists.
                if (player != null) {
                    player.setPlaying(false);
                    player.stop();
                    MusicSession.notifyChange("state");
                }
                result.success(null);

                break;
            }

            case "mode": {
                String mode = (String) call.argument("mode");
                if (mode == null) {
                    mode = "list";
                }

                // Same normalization as in load; the order is recomputed for the existing queue
                // and the change is announced.
                MusicSession.repeatMode = mode.equals("one") || mode.equals("shuffle")? mode : "list";
                MusicSession.updateOrder();
                MusicSession.notifyChange("state");
                result.success(null);

                break;
            }

            case "takeLaunch": {
                // The id is returned once and then cleared, so a second call answers null.
                result.success(launchId);
                launchId = null;

                break;
            }

            case "pickAudio": {
                Number room = (Number) call.argument("room");
                // A missing room is sent on as 0.
                launchFilePicker(REQ_PICK_AUDIO, room != null? room.intValue() : 0, result);

                break;
            }

            case "pickLyrics": {
                launchFilePicker(REQ_PICK_LYRICS, 0, result);

                break;
            }

            default: {
                // Unknown method names answer notImplemented rather than an error or a null
                // success.
                result.notImplemented();
            }
        }
    }

    // Keeps only the entries of the "tracks" argument that are maps.
    public static ArrayList<Map<?, ?>> extractTracks(MethodCall call) {
        List<?> tracks = (List<?>) call.argument("tracks");
        // A missing "tracks" argument gives an empty list instead of failing.
        Iterable<?> items = tracks == null ? Collections.emptyList() : tracks;
        ArrayList<Map<?, ?>> list = new ArrayList<>();
        for (Object item : items) {
            Map<?, ?> map = item instanceof Map ? (Map<?, ?>) item : null;
            if (map != null) {
                list.add(map);
            }
        }
        return list;
    }

    // Answers null straight away while another pick is pending or when no picker can be opened.
    public final void launchFilePicker(int requestCode, int room, MethodResult result) {
        if (this.pendingResult != null) {
            result.success(null);
            return;
        }
        // The result is stored before launching so the activity result can answer it later; while
        // it is stored, further picks answer null.
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType(requestCode == REQ_PICK_AUDIO ? "audio/*" : "*/*");
        // Multiple documents may be selected in one pick.
        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
        this.pendingResult = result;
        this.pendingRoom = room;
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            // Cleared on failure so that a failed launch does not block every later pick.
            this.pendingResult = null;
            result.success(null);
        }
    }
}
