package online.ylchat.moonkept;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

import unnamed.AudioImport;
import unnamed.BinaryMessenger;
import unnamed.JsonPair;
import unnamed.MapUtils;
import unnamed.MethodResult;
import unnamed.MusicMethodHandler;
import unnamed.MusicSession;

/** The start: hosts the Flutter UI's engine and the plugins that serve its channels. */
public class MainActivity extends Activity {
    public BinaryMessenger messenger;
    public MusicMethodHandler music;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messenger = new BinaryMessenger();
        music = new MusicMethodHandler(this, messenger);
        music.launchId = getIntent().getStringExtra(MusicSession.EXTRA_TRACK);
        messenger.runDartEntrypoint();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.hasExtra(MusicSession.EXTRA_TRACK)) {
            music.launchId = intent.getStringExtra(MusicSession.EXTRA_TRACK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MethodResult picked = requestCode == 4101 || requestCode == 4102 ? music.pendingResult : null;
        if (picked != null) {
            // Audio is imported (progress on the music event sink), lyrics are read; off the main thread.
            music.pendingResult = null;
            int room = music.pendingRoom;
            ArrayList<Uri> uris = new ArrayList<>();
            ClipData clip = data != null ? data.getClipData() : null;
            for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
            if (clip == null && data != null && data.getData() != null) {
                uris.add(data.getData());
            }
            if (resultCode != RESULT_OK) {
                picked.success(null);
            } else {
                new Thread(() -> {
                    Object reply = requestCode == 4102 ? AudioImport.readTextFiles(this, uris)
                            : AudioImport.importFiles(this, uris, room, new File(getFilesDir(), "music"),
                                    (position, total) -> runOnUiThread(() -> {
                                        if (music.eventSink != null) {
                                            music.eventSink.invoke(MapUtils.of(new JsonPair("type", "import"),
                                                    new JsonPair("position", position), new JsonPair("total", total)));
                                        }
                                    }));
                    runOnUiThread(() -> picked.success(reply));
                }).start();
            }
        }
    }
}
