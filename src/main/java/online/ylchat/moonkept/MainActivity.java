package online.ylchat.moonkept;

import android.app.Activity;
import android.os.Bundle;

import unnamed.BinaryMessenger;

/** The start: hosts the Flutter UI's engine and the plugins that serve its channels. */
public class MainActivity extends Activity {
    public BinaryMessenger messenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messenger = new BinaryMessenger();
        new unnamed.VoiceMethodHandler(this, messenger);
        messenger.runDartEntrypoint();
    }
}
