/*
 * Checks, under Robolectric, how the home-screen widget renders the JSON string saved under key
 * "data" in the "moonkept_widget" preferences. Each case writes that string first and then gets
 * the views either from a placed HisWidget or straight from StreamUtils.createResponsiveViews. The
 * assertions read text, text colours, the line limit, the avatar's centre pixel and the tap
 * PendingIntent. Bad JSON, a blank name or a missing avatar file must fall back to string
 * resources and fixed placeholder colours.
 */
package online.ylchat.moonkept;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.*;
import java.io.*;
import org.junit.Test;
import org.junit.runner.*;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.StreamUtils;

@RunWith(RobolectricTestRunner.class)
public class HisWidgetTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Saves with commit() so the data is stored before the views are built, then applies the
     * returned views to a fresh FrameLayout to get a tree that can be queried.
     */
    private View show(String data) {
        context.getSharedPreferences("moonkept_widget", 0).edit().putString("data", data).commit();
        return StreamUtils.createResponsiveViews(context, null).apply(context, new FrameLayout(context));
    }

    private static TextView text(View root, int id) {
        return root.findViewById(id);
    }

    /**
     * One centre pixel is enough to tell the loaded picture from the placeholder; this assumes the
     * ImageView holds a BitmapDrawable.
     */
    private static int avatarCentre(View root) {
        Bitmap avatar = ((BitmapDrawable) ((ImageView) root.findViewById(R.id.avatar)).getDrawable()).getBitmap();
        return avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2);
    }

    @Test
    public void placedWidgetShowsSavedData() throws Exception {
        // A solid red 300 by 300 PNG in app storage, so a correctly loaded avatar has a red
        // centre.
        File avatar = new File(context.getFilesDir(), "a.png");
        Bitmap red = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The spaces around the name must be trimmed, and text 4279312947 is 0xFF112233 in
        // unsigned decimal, the colour the name is later expected to have.
        show("{\"name\":\" Ann \",\"status\":\"online\",\"line\":\"See you\",\"route\":\"/chat/1\",\"dark\":true,"
                + "\"text\":4279312947,\"avatar\":\"" + avatar + "\"}");
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Places a real widget so that the provider's own update builds the views, not the show
        // helper.
        View view = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(HisWidget.class, R.layout.his_widget));
        assertEquals("Ann", text(view, R.id.name).getText().toString());
        assertEquals("online", text(view, R.id.status).getText().toString());
        assertEquals("See you", text(view, R.id.line).getText().toString());
        assertEquals(0xFF112233, text(view, R.id.name).getCurrentTextColor());
        assertEquals(0xFF8293B4, text(view, R.id.status).getCurrentTextColor());
        assertEquals(1, text(view, R.id.line).getMaxLines());
        assertEquals(Color.RED, avatarCentre(view));
        // FLAG_NO_CREATE returns only an existing PendingIntent with request code 7300, so this
        // finds the one the widget registered, whose intent must carry the route.
        PendingIntent tap = PendingIntent.getActivity(context, 7300, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        assertEquals("/chat/1", shadowOf(tap).getSavedIntent().getStringExtra("online.ylchat.moonkept.open"));
    }

    @Test
    public void emptyOrBadDataShowsPlaceholders() {
        String emptyLine = context.getString(R.string.widget_empty_line);
        // Both unparsable text and a record whose name is only spaces count as empty, even though
        // the second has a line.
        for (String data : new String[]{"not json", "{\"name\":\"  \",\"line\":\"x\"}"}) {
            View view = show(data);
            assertEquals(context.getString(R.string.widget_empty_name), text(view, R.id.name).getText().toString());
            assertEquals("", text(view, R.id.status).getText().toString());
            assertEquals(emptyLine, text(view, R.id.line).getText().toString());
            assertEquals(0xFF0A1E42, text(view, R.id.name).getCurrentTextColor());
            assertEquals(0xFF3D5788, avatarCentre(view));
        }
        // A valid name with an avatar path that does not exist still gets the placeholder avatar,
        // and an absent line shows the empty-line text.
        View view = show("{\"name\":\"Bo\",\"avatar\":\"/missing.png\"}");
        assertEquals(emptyLine, text(view, R.id.line).getText().toString());
        assertEquals(0xFF3D5788, avatarCentre(view));
    }
}
