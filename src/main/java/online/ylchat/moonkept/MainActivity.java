package online.ylchat.moonkept;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import unnamed.BinaryMessenger;
import unnamed.ChoresPlugin;
import unnamed.MethodResult;
import unnamed.NotificationHelper;
import unnamed.hs0;

/** The start: hosts the Flutter UI's engine and the plugins that serve its channels. */
public class MainActivity extends Activity {
    public BinaryMessenger messenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messenger = new BinaryMessenger();
        new ChoresPlugin(this, messenger, this, null, null);
        openRoute(getIntent());
        messenger.runDartEntrypoint();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openRoute(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ChoresPlugin chores = ChoresPlugin.instance;
        if (requestCode == 4201 && chores != null && chores.pendingPermissionResult != null) {
            MethodResult pending = chores.pendingPermissionResult;
            chores.pendingPermissionResult = null;
            pending.success(new hs0(this).b.areNotificationsEnabled());
        }
    }

    /** A widget or notification tap: its route waits for "takeLaunch" and goes to a listening Dart. */
    void openRoute(Intent intent) {
        String route = intent == null ? null : intent.getStringExtra(NotificationHelper.ROUTE_EXTRA);
        ChoresPlugin chores = ChoresPlugin.instance;
        if (route != null && chores != null) {
            chores.launchRoute = route;
            if (chores.eventSink != null) {
                chores.eventSink.invoke(route);
            }
        }
    }
}
