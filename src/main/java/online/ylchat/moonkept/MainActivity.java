package online.ylchat.moonkept;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

import unnamed.BackupHandler;
import unnamed.BinaryMessenger;
import unnamed.Exceptions;
import unnamed.MethodResult;

/** The start: hosts the Flutter UI's engine and the plugins that serve its channels. */
public class MainActivity extends Activity {
    public BinaryMessenger messenger;
    private BackupHandler backupHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messenger = new BinaryMessenger();
        backupHandler = new BackupHandler(this, messenger);
        messenger.runDartEntrypoint();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4201 || requestCode == 4202) {
            backupResult(requestCode == 4201, resultCode == RESULT_OK && data != null ? data.getData() : null);
        }
    }

    /** Answers the pending backup pick (copied into its dir) or save (written from its file) off the main thread; a cancel answers null / false. */
    private void backupResult(boolean pick, Uri uri) {
        MethodResult reply = (MethodResult) backupHandler.pending;
        if (reply == null) {
            return;
        }
        backupHandler.pending = null;
        File dir = (File) backupHandler.current;
        String path = (String) backupHandler.extra;
        new Thread(() -> {
            Object answer = pick ? null : Boolean.FALSE;
            try {
                if (uri != null) {
                    answer = pick ? backupHandler.copyPickedFile(uri, dir) : backupHandler.writeBackup(uri, new File(path));
                }
            } catch (Exception e) {
                Exceptions.log(e);
            }
            Object done = answer;
            runOnUiThread(() -> reply.success(done));
        }).start();
    }
}
