/*
 * Tests StreamUtils and the helpers around it under Robolectric, feeding each one hand-built input
 * and checking its result. The inputs are Vorbis comment packets, JSON and deep-equality values,
 * long and hash helpers, a hash index table, stream copy and close calls, async blocks, a live
 * SQLite schema, seek maps, message-info lookup and typeface fallback. Each test builds its own
 * data, so the tests share no state.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.RemoteException;
import java.io.*;
import java.util.*;
import java.util.concurrent.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreamUtilsTest {
    /**
     * Builds a packet of a type byte, the marker, a length-prefixed vendor string, a four-byte
     * little-endian comment count and the comments, then a final byte 1. The count is written
     * apart from the comments, so a test can claim more comments than it supplies.
     */
    private static ByteReader vorbis(int type, String marker, int count, String... comments) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        out.writeBytes(marker.getBytes());
        put(out, "vendor");
        out.writeBytes(new byte[]{(byte) count, (byte) (count >> 8), 0, 0});
        for (String c : comments) put(out, c);
        out.write(1);
        return new ByteReader(out.toByteArray());
    }

    /**
     * Writes a four-byte little-endian length with only the low byte set, so strings must stay
     * under 256 bytes. It uses the char count, which equals the byte count only for ASCII text.
     */
    private static void put(ByteArrayOutputStream out, String s) {
        out.writeBytes(new byte[]{(byte) s.length(), 0, 0, 0});
        out.writeBytes(s.getBytes());
    }

    @Test
    public void vorbisCommentHeader() throws Exception {
        assertArrayEquals(new String[]{"TITLE=Mond", "A=b"},
                StreamUtils.readComments(vorbis(3, "vorbis", 2, "TITLE=Mond", "A=b"), true, true).comments);
        // Six zero bytes carry type 0, not 3. With the flag true, a wrong type yields false rather
        // than an exception.
        assertFalse(StreamUtils.checkVorbisHeader(3, new ByteReader(new byte[6]), true));
        assertFalse(StreamUtils.checkVorbisHeader(3, vorbis(1, "vorbis", 0), true));
        // With the flag false, a wrong marker throws instead of returning false.
        assertThrows(MediaParseException.class, () -> StreamUtils.checkVorbisHeader(3, vorbis(3, "vorbiz", 0), false));
        // The packet claims 1000 comments but holds only one, so reading runs past the data.
        assertThrows(MediaParseException.class, () -> StreamUtils.readComments(vorbis(3, "vorbis", 1000, "A=b"), true, true));
    }

    @Test
    public void jsonEqualityArraysAndLookups() throws Exception {
        Map<Object, Object> map = new LinkedHashMap<>();
        map.put("list", Arrays.asList(1, null, new int[]{2}));
        map.put("big", new java.math.BigInteger("12"));
        map.put("own", this);
        // The int array becomes a nested array and the BigInteger a string. The entry holding the
        // test instance is dropped.
        assertEquals("{\"list\":[1,null,[2]],\"big\":\"12\"}", StreamUtils.wrapJson(map).toString());
        // A map with a non-string key wraps to null.
        assertNull(StreamUtils.wrapJson(Collections.singletonMap(1, "a")));

        // The two values differ only in the sign of zero. They must still compare and hash equal,
        // with NaN equal to NaN, and the int-array keys compared by content.
        Object a = Arrays.asList(new double[]{0.0, Double.NaN}, Collections.singletonMap(new int[]{1}, -0.0f));
        Object b = Arrays.asList(new double[]{-0.0, Double.NaN}, Collections.singletonMap(new int[]{1}, 0.0f));
        assertTrue(StreamUtils.deepEquals(a, b));
        assertEquals(StreamUtils.deepHashCode(a), StreamUtils.deepHashCode(b));

        assertArrayEquals(new long[]{1, 2, 3}, StreamUtils.concatLongArrays(new long[]{1}, new long[]{2, 3}));
        assertArrayEquals(new long[]{-1}, StreamUtils.toLongArray(new int[]{-1}));
        // The expected 2 equals 3 XOR 1, the two 32-bit halves.
        assertEquals(2, StreamUtils.longHash(0x0000000300000001L));
        // 5 is binary 101, three bits.
        assertEquals(3, StreamUtils.bitLength(5));

        // The hashes are sorted and the 5s repeat, so a lookup must scan the run of equal hashes
        // for the value.
        HashIndexTable table = new HashIndexTable(new int[]{3, 5, 5, 7}, new Object[]{"a", "b", "c", "d"}, 4);
        assertEquals(2, StreamUtils.indexOfValue(table, "c", 5));
        // -4 is ~3, the slot after the run of 5s. Below, -2 is ~1, where hash 4 would go.
        assertEquals(-4, StreamUtils.indexOfValue(table, "x", 5));
        assertEquals(-2, StreamUtils.indexOfValue(table, "x", 4));

        assertEquals("x", StreamUtils.optTrimmedString(new JSONObject("{\"k\":\" x \"}"), "k"));
        // A JSON null yields an empty string rather than null.
        assertEquals("", StreamUtils.optTrimmedString(new JSONObject("{\"k\":null}"), "k"));
        Context context = RuntimeEnvironment.getApplication();
        // The Robolectric shadow maps uid 1234 to two packages, so the second package must be
        // found too.
        shadowOf(context.getPackageManager()).setPackagesForUid(1234, "p.one", "p.two");
        assertEquals(0, StreamUtils.checkPackageUid(1234, context, "p.two"));
        assertEquals(2, StreamUtils.checkPackageUid(999, context, "p.two"));
        // The RemoteException must be swallowed, or the test fails.
        StreamUtils.disconnectQuietly(() -> { throw new RemoteException(); });
    }

    @Test
    public void byteAndStreamHelpers() throws Exception {
        assertTrue(StreamUtils.startsWithBytes(new byte[]{1, 2, 3}, new byte[]{1, 2}));
        assertFalse(StreamUtils.startsWithBytes(new byte[]{1, 3}, new byte[]{1, 2}));
        byte[] data = new byte[10000];
        // The fixed seed keeps the data the same on every run.
        new Random(1).nextBytes(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new ByteArrayInputStream(data);
        StreamUtils.copy(in::read, out, 9000);
        assertArrayEquals(Arrays.copyOf(data, 9000), out.toByteArray());
        // Only 1000 bytes remain after the 9000 copied, so asking for 2000 must throw.
        assertThrows(IOException.class, () -> StreamUtils.copy(in::read, out, 2000));
        File file = File.createTempFile("copy", ".bin");
        file.deleteOnExit();
        try (FileOutputStream f = new FileOutputStream(file)) {
            StreamUtils.copy(new ByteArrayInputStream(data), f);
        }
        out.reset();
        try (FileInputStream f = new FileInputStream(file)) {
            // The return value is the full file length, though 4096 does not divide 10000.
            assertEquals(10000L, StreamUtils.copySized(f, out, 4096));
        }
        assertArrayEquals(data, out.toByteArray());

        IOException closing = new IOException();
        Exception cause = new Exception();
        // The close failure is attached to the cause as suppressed instead of being thrown.
        StreamUtils.closeWithSuppressed(() -> { throw closing; }, cause);
        assertSame(closing, cause.getSuppressed()[0]);
        StreamUtils.closeQuietly(() -> { throw closing; });
        // Only the IOException is swallowed; runtime exceptions pass through.
        assertThrows(IllegalStateException.class, () -> StreamUtils.closeQuietly(() -> { throw new IllegalStateException(); }));
    }

    @Test
    public void executeAsyncRecordsHowTheBlockEnded() throws Exception {
        // Runnable::run runs the block inline, so the future is complete when read.
        PendingResult ok = StreamUtils.executeAsync(new Tracer(), "ok", Runnable::run, () -> { });
        assertEquals("SUCCESS", ok.future.delegate.get());
        IllegalStateException boom = new IllegalStateException();
        PendingResult failed = StreamUtils.executeAsync(new Tracer(), "fail", Runnable::run, () -> { throw boom; });
        assertEquals("FAILURE", failed.state.value);
        assertSame(boom, assertThrows(ExecutionException.class, failed.future.delegate::get).getCause());
        RejectedExecutionException refused = new RejectedExecutionException();
        // The executor refuses the task, so the block never runs (fail() would trip). The future
        // fails with the refusal as its cause.
        PendingResult rejected = StreamUtils.executeAsync(new Tracer(), "refused", r -> { throw refused; }, () -> fail());
        assertSame(refused, assertThrows(ExecutionException.class, rejected.future.delegate::get).getCause());
    }

    @Test
    public void readTableInfoOfRealDatabase() {
        // A null path opens an in-memory database.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE parent (id INTEGER PRIMARY KEY, code TEXT, UNIQUE(id, code))");
        db.execSQL("CREATE TABLE child (id INTEGER PRIMARY KEY, pid INTEGER NOT NULL DEFAULT 0, pcode TEXT, "
                + "name TEXT, UNIQUE(name, pcode), FOREIGN KEY(pid, pcode) REFERENCES parent(id, code) "
                + "ON DELETE CASCADE, FOREIGN KEY(name) REFERENCES parent(code))");
        db.execSQL("CREATE INDEX child_name ON child(name DESC, pid)");
        TableSchema schema = StreamUtils.readTableInfo(new DatabaseConnection(db), "child");
        // Columns keep their declared order.
        assertEquals(List.of("id", "pid", "pcode", "name"), new ArrayList<>(schema.columns.keySet()));
        assertEquals(new ColumnSchema(1, 2, "id", "INTEGER", null, false), schema.columns.get("id"));
        // Only pid has NOT NULL and its default, kept as the text 0.
        assertEquals(new ColumnSchema(0, 2, "pid", "INTEGER", "0", true), schema.columns.get("pid"));
        // The keys are compared as a set, so order is ignored. An unspecified action reads as NO
        // ACTION.
        assertEquals(Set.of(
                new ForeignKeyInfo("parent", "CASCADE", "NO ACTION", List.of("pid", "pcode"), List.of("id", "code")),
                new ForeignKeyInfo("parent", "NO ACTION", "NO ACTION", List.of("name"), List.of("code"))),
                schema.foreignKeys);
        // pid has no order in the index and reads as ASC. Only the named index is expected, not
        // those behind UNIQUE.
        assertEquals(Set.of(new IndexInfo("child_name", false, List.of("name", "pid"), List.of("DESC", "ASC"))),
                schema.indices);
        db.close();
    }

    /**
     * Answers dynamicMethod 3 with its INFO and anything else with null, which the factory relies
     * on to find message info.
     */
    public static class Message extends GeneratedMessage {
        static final MessageInfo INFO = new MessageInfo() { };

        @Override
        protected Object dynamicMethod(int method) {
            return method == 3 ? INFO : null;
        }
    }

    @Test
    public void seekOffsetsMessageInfoAndTypefaceBase() {
        SeekMap map = t -> new SeekPoints(new SeekPoint(t, 100), new SeekPoint(t + 1, 200));
        // The offset 10 shifts positions but not times: 100 becomes 110 and 200 becomes 210.
        SeekPoints shifted = new StartOffsetSeekMap(new StartOffsetExtractorOutput(10), map, map).getSeekPoints(5);
        assertEquals(List.of(5L, 110L, 6L, 210L), List.of(shifted.first.timeUs, shifted.first.position, shifted.second.timeUs, shifted.second.position));

        assertTrue(GeneratedMessageInfoFactory.INSTANCE.isSupported(Message.class));
        assertFalse(GeneratedMessageInfoFactory.INSTANCE.isSupported(String.class));
        assertSame(Message.INFO, GeneratedMessageInfoFactory.INSTANCE.messageInfoFor(Message.class));
        assertNull(GeneratedMessageInfoFactory.INSTANCE.messageInfoFor(String.class));
        // A factory built with 1 throws on lookup, where the shared instance succeeds.
        assertThrows(IllegalStateException.class, () -> new GeneratedMessageInfoFactory(1).messageInfoFor(Message.class));

        // Each creation hook returns null, so with an empty font list the fallback ends in
        // IllegalStateException.
        StreamUtils fonts = new StreamUtils() {
            public Typeface createFromFontFamily(Context c, FontFamilyEntry f, Resources r, int id) { return null; }

            public Typeface createFromFontFiles(Context c, FontFileEntry[] f, int s) { return null; }

            public Typeface createFromResource(Context c, Resources r, int id, String p) { return null; }
        };
        assertThrows(IllegalStateException.class,
                () -> fonts.createTypefaceWithFallback(RuntimeEnvironment.getApplication(), List.of(), 0));
    }
}
