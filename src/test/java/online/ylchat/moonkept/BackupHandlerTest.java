/*
 * Robolectric tests that drive BackupHandler through the activity's messenger and also call it
 * directly. Channel calls go in through call, and await polls the Reply while the main looper runs
 * what background work posts. documentScreen then answers the activity's started request as the
 * document screen would. The remaining tests exercise BackupHandler's tint lists, colour filter,
 * media-period matching and candidate tracking with hand-made timelines and players.
 */
package online.ylchat.moonkept;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import unnamed.BackupHandler;
import unnamed.MapStore;
import unnamed.MethodResult;
import unnamed.ObjectList;
import unnamed.Target;
import unnamed.Player;
import unnamed.Period;
import unnamed.Timeline;

@RunWith(RobolectricTestRunner.class)
public class BackupHandlerTest {
    /**
     * A fully set-up activity for each test instance, and JUnit builds a new instance for every
     * test, so no state carries over.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** A reply from the backup channel; answered is null until the plugin answers. */
    static final class Reply implements MethodResult {
        /**
         * It is volatile because the answer may come from the background copy while await polls on
         * the test thread. Wrapping it in an array tells a null answer apart from no answer yet.
         */
        volatile Object[] answered;

        @Override
        public void success(Object result) {
            answered = new Object[]{result};
        }

        @Override
        public void notImplemented() {
            // Stored as a marker string so that tests compare it like any other answer.
            answered = new Object[]{"notImplemented"};
        }

        /** The answer, letting the main thread run what the background copy posts. */
        Object await() throws InterruptedException {
            // Polls for up to 10 s, running queued main-looper tasks and sleeping 5 ms between
            // checks; a timeout ends in the assertNotNull failure.
            for (long end = System.currentTimeMillis() + 10_000; answered == null && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertNotNull("no answer", answered);
            return answered[0];
        }
    }

    private Reply call(String method, Map<String, Object> args) {
        Reply reply = new Reply();
        // Returns before the answer may exist, so callers use await or read answered directly.
        activity.messenger.invokeMethod("online.ylchat.moonkept/backup", method, args, reply);
        return reply;
    }

    /** Plays the document screen: answers the started request with the document (null cancels). */
    private void documentScreen(String action, int requestCode, Uri document) {
        // Takes the started request rather than peeking, so each documentScreen consumes one
        // launch.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        assertEquals(requestCode, request.requestCode);
        // A null document answers RESULT_CANCELED with no data; otherwise RESULT_OK carries the
        // uri as the intent's data.
        shadowOf(activity).receiveResult(request.intent, document == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                document == null ? null : new Intent().setData(document));
    }

    @Test
    public void pickCopiesTheDocumentIntoDir() throws Exception {
        File dir = new File(activity.getFilesDir(), "backups");
        Uri document = Uri.parse("content://docs/one");
        // These are the bytes the content resolver hands back when the document is opened.
        shadowOf(activity.getContentResolver()).registerInputStream(document, new ByteArrayInputStream("backup".getBytes()));
        Reply reply = call("pick", Map.of("dir", dir.getPath()));
        // While the first pick still waits on the document screen, the second call is answered
        // null at once.
        assertNull(call("pick", Map.of("dir", dir.getPath())).await()); // one request at a time
        // Asserts an OPEN_DOCUMENT launch with request code 4201, then answers it with the
        // document.
        documentScreen(Intent.ACTION_OPEN_DOCUMENT, 4201, document);
        File copy = new File((String) reply.await());
        assertEquals(dir, copy.getParentFile());
        // The copy lands directly in dir under a name of picked-, digits and .mkbackup, so dir
        // must exist afterwards.
        assertTrue(copy.getName().matches("picked-\\d+\\.mkbackup"));
        assertEquals("backup", new String(Files.readAllBytes(copy.toPath())));

        Reply cancelled = call("pick", Map.of("dir", dir.getPath()));
        documentScreen(Intent.ACTION_OPEN_DOCUMENT, 4201, null);
        // Cancelling the document screen answers null.
        assertNull(cancelled.await());
        // Without a dir argument, pick answers null.
        assertNull(call("pick", Map.of()).await());
    }

    @Test
    public void pickRefusesADocumentOver8GiB() throws Exception {
        // A provider for the authority big reports a _size one byte over 8 GiB for any query. The
        // registered stream holds only one byte, so only the reported size can cause the refusal.
        ShadowContentResolver.registerProviderInternal("big", new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[]{"_size"});
                // 8L << 30 is 8 × 2^30 = 8,589,934,592 bytes, and adding one gives the smallest
                // size over 8 GiB.
                cursor.addRow(new Object[]{(8L << 30) + 1});
                return cursor;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        Uri document = Uri.parse("content://big/huge");
        shadowOf(activity.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(new byte[1]));
        File dir = new File(activity.getFilesDir(), "big");
        Reply reply = call("pick", Map.of("dir", dir.getPath()));
        documentScreen(Intent.ACTION_OPEN_DOCUMENT, 4201, document);
        assertNull(reply.await());
        // A refused document leaves no directory behind.
        assertFalse(dir.exists());
    }

    @Test
    public void saveWritesTheFileIntoTheDocument() throws Exception {
        File file = new File(activity.getFilesDir(), "out.mkbackup");
        Files.write(file.toPath(), "saved bytes".getBytes());
        Uri document = Uri.parse("content://docs/saved");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Everything written to the document collects in written.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        Reply reply = call("save", Map.of("path", file.getPath(), "name", "mine.mkbackup"));
        // A save refused this way answers false rather than the null that pick answers.
        assertEquals(false, call("save", Map.of("path", file.getPath())).await()); // one request at a time
        // Peeks so that the request is still there for documentScreen; the title extra carries the
        // suggested name.
        assertEquals("mine.mkbackup", shadowOf(activity).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE));
        documentScreen(Intent.ACTION_CREATE_DOCUMENT, 4202, document);
        assertEquals(true, reply.await());
        assertEquals("saved bytes", written.toString());

        Reply cancelled = call("save", Map.of("path", file.getPath()));
        documentScreen(Intent.ACTION_CREATE_DOCUMENT, 4202, null);
        assertEquals(false, cancelled.await());
        // A source path with no file behind it answers false.
        assertEquals(false, call("save", Map.of("path", file.getPath() + ".missing")).await());
    }

    @Test
    public void restartRelaunchesInAFreshTaskAfterTheAnswer() throws Exception {
        Reply reply = call("restart", null);
        // Read directly rather than through await, because the answer must already be there before
        // the looper runs anything.
        assertArrayEquals(new Object[]{null}, reply.answered);
        // 149 ms of main-looper time pass with no relaunch, and one more millisecond reaches 150
        // ms, when the delayed relaunch runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(149));
        assertNull(shadowOf(activity).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // The flags must be exactly these two, so the relaunch starts a new task and clears the
        // old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, relaunch.getFlags());
        // Robolectric's process shadow records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        // backupNow is not a handled method, so the Reply stores its marker string.
        assertEquals("notImplemented", call("backupNow", null).await());
    }

    @Test
    public void tintListsComeFromTheTheme() {
        BackupHandler tints = new BackupHandler();
        int enabled = android.R.attr.state_enabled;
        // A plain tint, so only its default colour is checked.
        assertEquals(0xFF757575, tints.getTintList(activity, R.drawable.abc_ic_menu_copy_mtrl_am_alpha).getDefaultColor());
        ColorStateList edit = tints.getTintList(activity, R.drawable.abc_edit_text_material);
        // The edit-text list differs by state: enabled alone gives one colour, and enabled with
        // focused gives another.
        assertEquals(0xFF757575, edit.getColorForState(new int[]{enabled}, 0));
        assertEquals(0xFF3F51B5, edit.getColorForState(new int[]{enabled, android.R.attr.state_focused}, 0));
        ColorStateList check = tints.getTintList(activity, R.drawable.abc_btn_radio_material_anim);
        assertEquals(0xFF3F51B5, check.getColorForState(new int[]{enabled, android.R.attr.state_checked}, 0));
        ColorStateList thumb = tints.getTintList(activity, R.drawable.abc_switch_thumb_material);
        assertEquals(0xFFF1F1F1, thumb.getDefaultColor());
        assertEquals(0xFF3F51B5, thumb.getColorForState(new int[]{enabled, android.R.attr.state_checked}, 0));
        // With no state set, the thumb takes its disabled colour, whose alpha is below opaque.
        assertTrue(thumb.getColorForState(new int[0], 0) >>> 24 < 0xFF);
        // The accent under the 25 % black highlight when pressed, faded button colour when disabled.
        ColorStateList colored = tints.getTintList(activity, R.drawable.abc_btn_colored_material);
        assertEquals(0xFFFF4081, colored.getDefaultColor());
        // Worked out: black at alpha 0x40 over 0xFF4081 scales each channel by (255 − 64) / 255
        // and truncates. Red gives 255 → 191 = 0xBF, green 64 × 191 / 255 = 47.9 → 0x2F, and blue
        // 129 × 191 / 255 = 96.6 → 0x60.
        assertEquals(0xFFBF2F60, colored.getColorForState(new int[]{enabled, android.R.attr.state_pressed}, 0));
        // Only the RGB part is compared, and the alpha bits are masked off.
        assertEquals(0xD6D7D7, colored.getColorForState(new int[0], 0) & 0xFFFFFF);
        // A drawable with no tint rule gets null.
        assertNull(tints.getTintList(activity, R.drawable.abc_popup_background_mtrl_mult));
    }

    @Test
    public void applyTintFiltersOnlyTheTintedDrawable() {
        Drawable tinted = activity.getDrawable(R.drawable.abc_tab_indicator_material);
        Drawable other = activity.getDrawable(R.drawable.abc_tab_indicator_material);
        // Passing null here still yields a SRC_IN filter, as the next assertion checks.
        BackupHandler.applyTint(tinted, 0xFF3F51B5, null);
        assertEquals(new PorterDuffColorFilter(0xFF3F51B5, PorterDuff.Mode.SRC_IN), tinted.getColorFilter());
        // A second drawable from the same resource stays unfiltered.
        assertNull(other.getColorFilter());
    }

    /** Periods "p0" and "p1"; each has one ad group at 5 s. */
    static final class OnePeriodTimeline implements Timeline {
        /**
         * The only uid that getIndexOfPeriod finds, at index 0; every other uid gives -1.
         */
        final String known;

        OnePeriodTimeline(String known) {
            this.known = known;
        }

        public boolean isEmpty() {
            return false;
        }

        public Object getUidOfPeriod(int index) {
            // A uid is "p" plus the index, so index 0 gives "p0".
            return "p" + index;
        }

        public Period getPeriod(int index, Period period, boolean setIds) {
            // Every period gets one ad group at 5,000,000 µs = 5 s, and the period's other fields
            // keep their values.
            period.adGroupTimesUs = new long[]{5_000_000};
            return period;
        }

        public int getIndexOfPeriod(Object uid) {
            return uid.equals(known) ? 0 : -1;
        }
    }

    /**
     * The player always sits at period 0 of a timeline that knows only p0; the ad flag, group,
     * index and content position are the values passed in.
     */
    static Player player(boolean ad, int group, int index, long positionMs) {
        return new Player() {
            public Timeline getCurrentTimeline() {
                return new OnePeriodTimeline("p0");
            }

            public int getCurrentPeriodIndex() {
                return 0;
            }

            public boolean isPlayingAd() {
                return ad;
            }

            public int getCurrentAdGroupIndex() {
                return group;
            }

            public int getCurrentAdIndexInAdGroup() {
                return index;
            }

            public long getContentPosition() {
                return positionMs;
            }
        };
    }

    @Test
    public void findCurrentMatchesThePlayingPeriod() {
        Target content = new Target("p0", -1, -1, 0);
        Target ad = new Target("p0", 0, 1, -1);
        Target other = new Target("p1", -1, -1, 0);
        Period period = new Period();
        // Content at 1000 ms lies before the 5 s ad group; of the two candidates, only the p0
        // content target with nextGroupIndex 0 is returned.
        assertSame(content, BackupHandler.findCurrent(player(false, -1, -1, 1000), new ObjectList(other, content), null, period));
        // While ad 1 of group 0 plays, the ad target is returned rather than the content target of
        // the same period.
        assertSame(ad, BackupHandler.findCurrent(player(true, 0, 1, 6000), new ObjectList(content, ad), null, period));
        // The fallback is tried only with no candidates.
        assertSame(content, BackupHandler.findCurrent(player(false, -1, -1, 1000), new ObjectList(), content, period));
        // other is for p1, which the player is not in, so the result is null and content is not
        // used.
        assertNull(BackupHandler.findCurrent(player(false, -1, -1, 1000), new ObjectList(other), content, period));
    }

    @Test
    public void refreshCandidatesKeepsTheTimelinesOfKnownTargets() {
        Target current = new Target("p0", -1, -1, 0);
        Target gone = new Target("gone", -1, -1, 0);
        // Fields are set directly, and extra is equal to current by value.
        BackupHandler tracker = new BackupHandler(new Period());
        tracker.current = current;
        tracker.extra = new Target("p0", -1, -1, 0);
        tracker.pending = gone;
        OnePeriodTimeline first = new OnePeriodTimeline("p0");
        tracker.refreshCandidates(first);
        // cache maps each target to a timeline that knew its period: first knows p0, so current
        // maps to it, while gone gets no entry.
        assertSame(first, ((MapStore) tracker.cache).get(current));
        assertNull(((MapStore) tracker.cache).get(gone));
        // A timeline that no longer knows the target leaves the previous one.
        tracker.queue = new ObjectList(current);
        tracker.refreshCandidates(new OnePeriodTimeline("p1"));
        assertSame(first, ((MapStore) tracker.cache).get(current));
        // Targets no longer candidates drop out; pending is added once.
        tracker.queue = new ObjectList(gone);
        OnePeriodTimeline next = new OnePeriodTimeline("gone");
        tracker.refreshCandidates(next);
        // gone is both pending and in the queue, and it ends up with next's timeline.
        assertSame(next, ((MapStore) tracker.cache).get(gone));
        assertNull(((MapStore) tracker.cache).get(current));
    }
}
