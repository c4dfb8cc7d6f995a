/*
 * Gathers static helpers that the app calls from many places: Vorbis comment-header parsing over a
 * ByteReader, a home-screen widget built from a JSON theme kept in shared preferences, JSON
 * wrapping, stream copying and closing, deep equality and hashing, coroutine resumption and
 * exception reporting, lookup in a hash-sorted table, async task submission and SQLite
 * table-schema reading. The abstract class body only declares typeface-creation hooks for
 * subclasses, and every helper sits in the companion object. readComments validates its header
 * through checkVorbisHeader before reading, and createResponsiveViews delegates to buildWidget,
 * which reads each string field of the theme through optTrimmedString. deepEquals and deepHashCode
 * agree with each other: both treat -0.0 and 0.0 as the same value, so equal values hash alike.
 */
package unnamed

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.util.SizeF
import android.widget.RemoteViews
import online.ylchat.moonkept.MainActivity
import online.ylchat.moonkept.R
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.Serializable
import java.lang.reflect.Array as ReflectArray
import java.nio.charset.StandardCharsets
import java.util.ConcurrentModificationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

abstract class StreamUtils {
    init {
        ConcurrentHashMap<Any, Any>()
    }

    /**
     * The base version always throws, so only subclasses that override it can build a typeface
     * from a font list with fallback.
     */
    open fun createTypefaceWithFallback(context: Context, list: List<*>, style: Int): Typeface? {
        throw IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+")
    }

    abstract fun createFromFontFamily(context: Context, family: FontFamilyEntry,
                                      resources: Resources, id: Int): Typeface?

    abstract fun createFromFontFiles(context: Context, files: Array<FontFileEntry>,
                                     style: Int): Typeface?
    abstract fun createFromResource(context: Context, resources: Resources, id: Int, path: String?): Typeface?

    companion object {
        @JvmField
        val sharedLock = Tracer()

        @JvmField
        val NO_OWNER_STATE: OwnerState = OwnerState("NO_OWNER", 6)
        @JvmField
        val NONE_STATE: OwnerState = OwnerState("NONE", 6)
        @JvmField
        val PENDING_STATE: OwnerState =
            OwnerState("PENDING", 6)

        // Parses a Vorbis comment header and returns its comment strings. With isFirst the 7-byte
        // type-and-signature prefix is checked and consumed first, with 3 passed as the expected
        // type. The vendor string is read and discarded. The count is then checked against the
        // remaining bytes before an array of that size is allocated. With framingFlagBit, one more
        // byte must have its low bit set. Any failure throws MediaParseException, and the reader
        // is left wherever parsing stopped.
        @JvmStatic
        @kotlin.jvm.Throws(MediaParseException::class)
        fun readComments(
            reader: ByteReader,
            isFirst: Boolean,
            framingFlagBit: Boolean
        ): VorbisComments {
            if (isFirst) {
                checkVorbisHeader(3, reader, false)
            }

            // read vendor string
            reader.readString(reader.readUnsignedInt().toInt(), StandardCharsets.UTF_8)

            // read comments count
            val commentsCount = reader.readUnsignedInt()
            // each comment is preceded by a 4-byte length field
            if (commentsCount > reader.bytesLeft() / 4) {
                // Every comment needs at least its 4-byte length, so a count above bytesLeft/4
                // cannot be satisfied. Rejecting it here keeps a corrupt count from allocating a
                // huge array. For example, 40 bytes left allows at most 10 comments.
                throw MediaParseException.create("comments count exceeds remaining data: $commentsCount", null)
            }
            val comments = arrayOfNulls<String>(commentsCount.toInt())
            for (i in 0 until commentsCount) {
                // Each comment is a 32-bit length followed by that many UTF-8 bytes. The length is
                // read fresh on every pass, so the reader advances entry by entry.
                comments[i.toInt()] = reader.readString(reader.readUnsignedInt().toInt(), StandardCharsets.UTF_8)
            }

            // read and verify framing flag
            if (framingFlagBit && (reader.readUnsignedByte() and 0x01) == 0) {
                throw MediaParseException.create("framing bit expected to be set", null)
            }

            return VorbisComments(25, comments)
        }

        /**
         * Resumes [continuation] with the value or the exception held by [outcome].
         *
         * @param undispatched Whether [continuation] is a [ScopedContinuation] whose delegate is resumed
         * directly inside its thread context.
         */
        @JvmStatic
        fun resumeSafely(
            outcome: Outcome,
            continuation: Continuation<Any?>,
            undispatched: Boolean,
        ) {
            // The state is read once and passed to both exceptionOf and valueOf, so both decisions
            // are made on the same snapshot.
            val state = outcome.state

            // A non-null exception means failure, otherwise resume with the value.
            val result: Result<Any?> = outcome.exceptionOf(state).let { exception ->
                when {
                    exception != null -> Result.failure(exception)
                    else -> Result.success(outcome.valueOf(state))
                }
            }
            when {
                // On this path the cast to ScopedContinuation is unchecked, so callers must only
                // pass undispatched = true for such continuations, or a ClassCastException is
                // thrown.
                undispatched -> {
                    val scoped = continuation as ScopedContinuation<Any?>
                    val delegate = scoped.delegate
                    val countOrElement = scoped.countOrElement
                    val context = delegate.context
                    // The thread-context elements of the delegate's context are installed before
                    // resuming, so code running inside resumeWith sees them on the current thread.
                    val threadState = CoroutineSupport.updateThreadContext(context, countOrElement)
                    val completion =
                        when {
                            // A completion is only looked up when updateThreadContext actually
                            // installed something. When it returns NO_THREAD_ELEMENTS, completion
                            // stays null and the restore in finally still runs.
                            threadState !== CoroutineSupport.NO_THREAD_ELEMENTS ->
                                RuntimeHelpers.updateUndispatchedCompletion(delegate, context, threadState)
                            else -> null
                        }
                    try {
                        delegate.resumeWith(result)
                    } finally {
                        // The restore sits in finally so that it also runs when resumeWith throws.
                        // It is skipped only when a completion exists and is not transparent.
                        if (completion == null || completion.isTransparent)
                            CoroutineSupport.restoreThreadContext(context, threadState)
                    }
                }
                else -> {
                    // A dispatched continuation is resumed directly with no thread-context
                    // handling.
                    continuation.resumeWith(result)
                }
            }
        }

        // Reports whether bytes begins with prefix. A null prefix, or one longer than bytes, gives
        // false. An empty prefix gives true because the loop never runs.
        @JvmStatic
        fun startsWithBytes(bytes: ByteArray, prefix: ByteArray?): Boolean {
            if (prefix == null || bytes.size < prefix.size) {
                return false
            }

            for (i in prefix.indices) {
                if (bytes[i] != prefix[i]) {
                    return false
                }
            }

            return true
        }

        // Returns the trimmed string at key, or an empty string when obj is null or the key is
        // missing or mapped to JSON null. optString turns non-string values such as numbers into
        // their text.
        @JvmStatic
        fun optTrimmedString(obj: JSONObject?, key: String): String {
            if (obj == null || obj.isNull(key)) return ""
            val text = obj.optString(key)
            return text.trim()
        }

        // Checks a 7-byte Vorbis header prefix: one type byte followed by the six ASCII letters of
        // "vorbis". With quiet it returns false instead of throwing. Either way, the bytes already
        // read stay consumed.
        @JvmStatic
        @kotlin.jvm.Throws(MediaParseException::class)
        fun checkVorbisHeader(type: Int, reader: ByteReader, quiet: Boolean): Boolean {
            if (reader.bytesLeft() < 7) {
                if (!quiet) {
                    throw MediaParseException.create("too short header: " + reader.bytesLeft(), null)
                }
                return false
            }
            if (reader.readUnsignedByte() != type) {
                if (!quiet) {
                    throw MediaParseException.create("expected header type " + Integer.toHexString(type), null)
                }
                return false
            }
            // The || chain stops at the first mismatching letter, so on failure the reader may
            // have advanced by fewer than all six letter bytes.
            if (reader.readUnsignedByte() != 'v'.code
                || reader.readUnsignedByte() != 'o'.code
                || reader.readUnsignedByte() != 'r'.code
                || reader.readUnsignedByte() != 'b'.code
                || reader.readUnsignedByte() != 'i'.code
                || reader.readUnsignedByte() != 's'.code
            ) {
                if (!quiet) {
                    throw MediaParseException.create("expected characters 'vorbis'", null)
                }
                return false
            }
            return true
        }

        // From API 31 on, the launcher is handed two layouts keyed by size and picks between them
        // itself. Older versions get a single layout chosen from the max-height option.
        @JvmStatic
        fun createResponsiveViews(context: Context, options: Bundle?): RemoteViews {
            if (Build.VERSION.SDK_INT >= 31) {
                return ResponsiveViewsBuilder.build(
                    mapOf(
                        SizeF(110f, 40f) to buildWidget(context, maxLines = 1),
                        SizeF(110f, 96f) to buildWidget(context, maxLines = 2)
                    )
                )
            }
            // Missing options or a missing key give height 0. For example, h = 0 or 95 gives a
            // one-line widget, while h = 96 or more gives two lines, matching the 96 threshold of
            // the sized map above.
            val h = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0) ?: 0
            return buildWidget(context, if (h < 96) 1 else 2)
        }

        /**
         * Converts [value] into a value that can be stored in a [JSONObject] or [JSONArray],
         * or returns null if it cannot be converted.
         */
        @JvmStatic
        fun wrapJson(value: Any?): Any? {
            if (value == null) {
                return JSONObject.NULL
            }
            if (value is JSONArray || value is JSONObject) {
                return value
            }
            if (value == JSONObject.NULL) {
                return value
            }
            try {
                if (value is Collection<*>) {
                    val array = JSONArray()
                    for (item in value) {
                        array.put(wrapJson(item))
                    }
                    return array
                }
                // Reflection handles both object and primitive arrays, such as IntArray, which are
                // not Collections. Each element goes through wrapJson in index order.
                if (value.javaClass.isArray) {
                    val array = JSONArray()
                    val length = ReflectArray.getLength(value)
                    for (i in 0 until length) {
                        array.put(wrapJson(ReflectArray.get(value, i)))
                    }
                    return array
                }
                if (value is Map<*, *>) {
                    val obj = JSONObject()
                    for ((key, item) in value) {
                        // Map keys are cast to String. A non-String key throws, and the catch
                        // below makes the whole call return null, not just the offending entry.
                        obj.put(key as String, wrapJson(item))
                    }
                    return obj
                }
                if (value is Boolean || value is Byte || value is Char || value is Double
                    || value is Float || value is Int || value is Long || value is Short) {
                    return value
                }
                if (value is String) {
                    return value
                }
                // Only types from java.* packages are turned into text. Application classes fall
                // through to null.
                if (value.javaClass.getPackage().name.startsWith("java.")) {
                    return value.toString()
                }
            } catch (e: Exception) {
            }
            return null
        }

        // Builds the widget's RemoteViews from the JSON stored under "data" in the widget's
        // private preferences file. Missing or unparseable JSON leaves theme null, which gives the
        // light colours, the placeholder name and line, the launcher icon and no route. maxLines
        // limits only the secondary line view.
        @JvmStatic
        fun buildWidget(context: Context, maxLines: Int): RemoteViews {
            val prefs = context.getSharedPreferences("moonkept_widget", Context.MODE_PRIVATE)
            val theme = prefs
                .getString("data", null)
                ?.let { runCatching { JSONObject(it) }.getOrNull() }
            // Only an explicit true counts, so a null theme or a missing flag selects the light
            // drawable and colours.
            val dark = theme?.optBoolean("dark", false) == true
            val views = RemoteViews(context.packageName, R.layout.his_widget).apply {
                setInt(R.id.card, "setBackgroundResource", if (dark) R.drawable.widget_card_night else R.drawable.widget_card)
                // Each colour is read as a Long and then truncated to an Int colour. The fallback
                // appears twice: once as the optLong default for a missing key, and once after ?:
                // for the case where theme itself is null.
                setTextColor(R.id.name, (theme?.optLong("text", if (dark) 0xFFE0E6F2 else 0xFF0A1E42) ?: if (dark) 0xFFE0E6F2 else 0xFF0A1E42).toInt())
                setTextColor(R.id.status, (theme?.optLong("muted", if (dark) 0xFF8293B4 else 0xFF687FA6) ?: if (dark) 0xFF8293B4 else 0xFF687FA6).toInt())
                setTextColor(R.id.line, (theme?.optLong("secondary", if (dark) 0xFFADB8D0 else 0xFF3D5788) ?: if (dark) 0xFFADB8D0 else 0xFF3D5788).toInt())
                setInt(R.id.line, "setMaxLines", maxLines)
                val name = optTrimmedString(theme, "name")
                // An empty trimmed name is treated as no profile, and every field gets a
                // placeholder. The other theme strings are ignored in that case.
                if (name.isEmpty()) {
                    setTextViewText(R.id.name, context.getString(R.string.widget_empty_name))
                    setTextViewText(R.id.status, "")
                    setTextViewText(R.id.line, context.getString(R.string.widget_empty_line))
                    setImageViewResource(R.id.avatar, R.mipmap.ic_launcher_round)
                } else {
                    setTextViewText(R.id.name, name)
                    setTextViewText(R.id.status, optTrimmedString(theme, "status"))
                    // A blank line text falls back to the same placeholder that the empty-profile
                    // branch uses.
                    setTextViewText(R.id.line, optTrimmedString(theme, "line").ifEmpty { context.getString(R.string.widget_empty_line) })
                    // When the bitmap cannot be loaded and the load returns null, the launcher
                    // icon is shown in its place.
                    BitmapLoader.loadBitmap(144, context, optTrimmedString(theme, "avatar"))?.let { avatar ->
                        setImageViewBitmap(R.id.avatar, avatar)
                    } ?: setImageViewResource(R.id.avatar, R.mipmap.ic_launcher_round)
                }
            }
            // The route is read even when the name is empty, so a tap can carry it regardless of
            // which branch filled the views.
            val route = optTrimmedString(theme, "route")
            val intent = Intent(context, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // The extra is only added for a non-blank route, so the activity can tell a plain
                // launch from a routed one by whether the extra is present.
                if (route.isNotEmpty()) putExtra("online.ylchat.moonkept.open", route)
            }
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // request code, so a rebuilt widget always opens with the latest route. FLAG_IMMUTABLE
            // is required for PendingIntents from API 31 on.
            views.setOnClickPendingIntent(
                R.id.card,
                PendingIntent.getActivity(
                    context,
                    7300,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            return views
        }

        // Returns 0 when pkg is one of the packages that share uid, 2 when the uid has no
        // packages, and 1 when pkg is null or not among them. The null check comes first, so a
        // null pkg returns 1 without querying the package manager.
        @JvmStatic
        fun checkPackageUid(uid: Int, context: Context, pkg: String?): Int {
            if (pkg == null) {
                return 1
            }

            val packages: Array<String>? = context.packageManager.getPackagesForUid(uid)
            if (packages == null || packages.size == 0) {
                return 2
            }

            for (p in packages) {
                if (p.equals(pkg)) {
                    return 0
                }
            }
            return 1
        }

        // With no pending cause, an exception from close propagates. With a cause, a close failure
        // is attached to the cause as suppressed, so the original error is not masked.
        @JvmStatic
        fun Closeable?.closeWithSuppressed(cause: Throwable?) {
            when {
                this == null -> return
                cause == null -> close()
                else ->
                    try {
                        close()
                    } catch (exception: Throwable) {
                        cause.addSuppressed(exception)
                    }
            }
        }

        // Checked exceptions from close are swallowed, but RuntimeExceptions are rethrown. Errors
        // are not caught at all.
        @JvmStatic
        fun Closeable?.closeQuietly() {
            try {
                this?.close()
            } catch (e: RuntimeException) {
                throw e
            } catch (e: Exception) {
            }
        }

        /**
         * Invokes the callback with a failed [Result] holding [exception].
         */
        @JvmStatic
        fun ((Result<Any?>) -> Unit).resumeWithException(
            exception: FailureException,
        ) = invoke(Result.failure(exception))


        /**
         * Returns a new long array containing all the elements of each of the given arrays, in order.
         *
         * Fails if the total number of elements in `arrays` does not fit in an `int`.
         */
        @JvmStatic
        fun concatLongArrays(vararg arrays: LongArray): LongArray {
            // The total is summed as a Long so that it cannot overflow while adding. For example,
            // two arrays of 2^30 elements sum to 2^31, which truncates to a different Int and
            // fails the check below.
            var length: Long = 0
            for (array in arrays) {
                length += array.size
            }
            val size = length.toInt()
            Checks.checkArgument(
                length == size.toLong(),
                "the total number of elements (%s) in the arrays must fit in an int",
                length
            )
            val result = LongArray(size)
            var pos = 0
            for (array in arrays) {
                System.arraycopy(array, 0, result, pos, array.size)
                pos += array.size
            }
            return result
        }

        // Turns an IntArray into a new widened LongArray and returns a LongArray as the same
        // instance. Any other value, including null, gives null.
        @JvmStatic
        fun toLongArray(value: Serializable?): LongArray? {
            if (value is IntArray) {
                val intArray = value
                return LongArray(intArray.size) { index -> intArray[index].toLong() }
            } else if (value is LongArray) {
                return value
            }

            return null
        }

        /**
         * Copies exactly [bytes] bytes from the source to the output stream. Does not close or flush
         * either stream.
         *
         * @param from the source to read from
         * @param to the output stream to write to
         * @param bytes the number of bytes to copy
         * @throws IOException if fewer bytes could be read or an I/O error occurs
         */
        @JvmStatic
        @Throws(IOException::class)
        fun copy(from: ByteSource, to: OutputStream, bytes: Int) {
            // Copies in chunks of at most 8192 bytes. For example, bytes = 10000 asks for 8192 and
            // then 1808. Zero or negative bytes copy nothing.
            val CHUNK_SIZE = 8192
            val buf = ByteArray(CHUNK_SIZE)

            var count = bytes
            while (count > 0) {
                val n = kotlin.math.min(count, CHUNK_SIZE)
                val read: Int = from.read(buf, 0, n)

                // if we didn't read as much data as we prepared, throw exception
                if (read != n) {
                    throw IOException(
                        "Failed to copy the given amount of bytes from the inputstream to the output stream."
                    )
                }

                count -= read

                to.write(buf, 0, read)
            }
        }

        // Copies until end of stream, writing each chunk as soon as it is read. Neither stream is
        // flushed or closed.
        @JvmStatic
        @Throws(IOException::class)
        fun copy(from: InputStream, to: OutputStream) {
            val buf = ByteArray(8192)
            while (true) {
                val r = from.read(buf)
                if (r == -1) {
                    break
                }
                to.write(buf, 0, r)
            }
        }

        // Returns the number of bytes copied. Every read of zero or more bytes is written before
        // the next read, and the loop ends only when read returns -1.
        @JvmStatic
        @Throws(IOException::class)
        fun FileInputStream.copySized(out: OutputStream, bufferSize: Int): Long {
            var bytesCopied: Long = 0
            val buffer = ByteArray(bufferSize)
            var bytes = read(buffer)
            while (bytes >= 0) {
                out.write(buffer, 0, bytes)
                bytesCopied += bytes
                bytes = read(buffer)
            }
            return bytesCopied
        }

        // Structural equality: primitive arrays, object arrays, lists and maps are compared
        // element by element and recursively, and -0.0 equals 0.0 and NaN equals NaN for doubles
        // and floats. Values of different kinds, such as an Int and a Long, fall to == and so
        // compare unequal.
        @JvmStatic
        fun deepEquals(a: Any?, b: Any?): Boolean {
            when {
                a === b -> return true
                a == null || b == null -> return false

                a is ByteArray && b is ByteArray -> return a.contentEquals(b)
                a is IntArray && b is IntArray -> return a.contentEquals(b)
                a is LongArray && b is LongArray -> return a.contentEquals(b)
                a is DoubleArray && b is DoubleArray -> return a.size == b.size && a.indices.all { doubleEquals(a[it], b[it]) }
                a is FloatArray && b is FloatArray -> return a.size == b.size && a.indices.all { floatEquals(a[it], b[it]) }
                a is Array<*> && b is Array<*> -> return a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
                a is List<*> && b is List<*> -> return a.size == b.size && a.zip(b).all { (eA, eB) -> deepEquals(eA, eB) }
                // Maps of equal size are only checked in one direction: each entry of a must find
                // a matching key in b with a deep-equal value. Keys are matched by deepEquals, not
                // by hash lookup, so each check scans b linearly.
                a is Map<*, *> && b is Map<*, *> -> return a.size == b.size && a.all { (k, v) ->
                    // the value is compared only against the first entry whose key matches
                    val match = b.entries.firstOrNull { deepEquals(k, it.key) }
                    match != null && deepEquals(v, match.value)
                }

                a is Double && b is Double -> return doubleEquals(a, b)
                a is Float && b is Float -> return floatEquals(a, b)

                else -> return (a == b)
            }
        }

        // Zeros are normalized so that -0.0 and 0.0 hash alike, matching deepEquals.
        @JvmStatic
        fun deepHashCode(a: Any?): Int = when (a) {
            // Null hashes to 0. Lists and arrays are folded with 31, starting from 1. Map entries
            // contribute (keyHash * 31) xor valueHash, and the entries are summed, so iteration
            // order does not matter. NaN hashes alike because Double.hashCode canonicalises NaN
            // bits.
            null -> 0
            is ByteArray -> a.contentHashCode()
            is IntArray -> a.contentHashCode()
            is LongArray -> a.contentHashCode()
            is DoubleArray -> a.fold(1) { hc, d -> hc * 31 + (if (d == 0.0) 0.0 else d).hashCode() }
            is FloatArray -> a.fold(1) { hc, f -> hc * 31 + (if (f == 0.0f) 0.0f else f).hashCode() }
            is Array<*> -> a.fold(1) { hc, e -> hc * 31 + deepHashCode(e) }
            is List<*> -> a.fold(1) { hc, e -> hc * 31 + deepHashCode(e) }
            is Map<*, *> -> a.map { deepHashCode(it.key) * 31 xor deepHashCode(it.value) }.sum()
            is Double -> {
                val d = a.toDouble()
                (if (d != 0.0) d else 0.0).hashCode()
            }
            is Float -> {
                val f = a.toFloat()
                (if (f != 0.0f) f else 0.0f).hashCode()
            }
            else -> a.hashCode()
        }

        // Only RemoteException from disconnect is swallowed. A null connection is a no-op.
        @JvmStatic
        fun disconnectQuietly(connection: RemoteConnection?) {
            try {
                connection?.disconnect()
            } catch (e: RemoteException) {
            }
        }

        // Normalises both zeros before comparing, and treats two NaNs as equal, which IEEE ==
        // alone would not. For example, (-0.0, 0.0) is true and (NaN, NaN) is true.
        @JvmStatic
        fun doubleEquals(a: Double, b: Double) =
            (if (a == 0.0) 0.0 else a) == (if (b == 0.0) 0.0 else b) ||
                    (a.isNaN() && b.isNaN())

        /**
         * Collects [source] into a result holder and returns the held value, treating an abort
         * raised by this call's own collector as normal completion.
         */
        @JvmStatic
        suspend fun invokeCoroutine(source: SuspendSource): Any? {
            // The collector writes into output. The value is read only after collection ends,
            // normally or through this collector's own abort.
            val output = ResultBox()
            val switcher = ResultCollector(2, output)
            try {
                source.collect(switcher)
            } catch (abort: SuspendAbort) {
                // An abort carrying a different collector as token belongs to another collection
                // and is rethrown untouched. For this collector's own abort, the coroutine context
                // is checked through ensureActive before the stored value is returned.
                if (abort.token !== switcher) throw abort
                CoroutineSupport.ensureActive(coroutineContext)
            }
            return output.value
        }

        // Float counterpart of doubleEquals, with the same zero and NaN rules.
        @JvmStatic
        fun floatEquals(a: Float, b: Float) =
            (if (a == 0.0f) 0.0f else a) == (if (b == 0.0f) 0.0f else b) ||
                    (a.isNaN() && b.isNaN())

        /**
         * Passes [exception] to every registered handler and then to the current thread's
         * uncaught exception handler.
         */
        @JvmStatic
        fun handleCoroutineException(context: CoroutineContext, exception: Throwable) {
            // A handler that throws does not stop the loop. Its failure is reported to the
            // thread's uncaught handler, and the remaining handlers still run.
            for (handler in ExceptionHandlers.handlers) {
                try {
                    handler.handleException(exception)
                } catch (t: Throwable) {
                    // Use cause is a root exception and exception is suppressed
                    val cause = if (exception === t) exception else RuntimeException(
                        "Exception while trying to handle coroutine exception",
                        t
                    ).apply { addSuppressed(exception) }
                    val thread = Thread.currentThread()
                    val uncaughtHandler = thread.uncaughtExceptionHandler
                    try {
                        uncaughtHandler.uncaughtException(thread, cause)
                    } catch (ignored: Throwable) {
                    }
                }
            }
            try {
                // The coroutine context is attached as a suppressed diagnostic before the final
                // report. A failure while attaching it is ignored.
                exception.addSuppressed(ContextDiagnosticException(context))
            } catch (ignored: Throwable) {
            }
            val thread = Thread.currentThread()
            val uncaughtHandler = thread.uncaughtExceptionHandler
            try {
                // The final report always goes to the current thread's uncaught handler, after all
                // registered handlers. Anything it throws is swallowed so this method never
                // throws.
                uncaughtHandler.uncaughtException(thread, exception)
            } catch (ignored: Throwable) {
            }
        }

        // Folds the high 32 bits into the low ones. For example, value = (1L shl 32) or 1 gives
        // 0x100000001 xor 1 in the low word, so the result is 0.
        @JvmStatic
        fun longHash(value: Long): Int = (value xor (value ushr 32)).toInt()

        /**
         * Returns the number of bits needed to represent [value], or 0 if it is not positive.
         */
        @JvmStatic
        fun bitLength(value: Int): Int {
            // Counts right shifts until the value reaches zero. For example, 5 (binary 101) gives
            // 3 and 1 gives 1. Zero and every negative input give 0, because the loop needs
            // remaining > 0.
            var remaining = value
            var count = 0
            while (remaining > 0) {
                count++
                remaining = remaining ushr 1
            }
            return count
        }

        // Finds value in a table whose hashes are sorted, and returns the index of a matching
        // entry. Otherwise it returns a negative number: either the search's own negative result,
        // or the bitwise inverse of the slot just past the run of equal hashes.
        @JvmStatic
        fun indexOfValue(array: HashIndexTable, value: Any?, hashCode: Int): Int {
            val size = array.size
            if (size == 0) return -1
            // Size is read before the search. If the table shrinks in between, the search
            // overruns, and that is reported as ConcurrentModificationException.
            var index: Int = try {
                RuntimeHelpers.binarySearch(array.hashes, size, hashCode)
            } catch (e: IndexOutOfBoundsException) {
                throw ConcurrentModificationException()
            }
            // A negative index means the hash is absent and is returned unchanged. Otherwise the
            // entry that the search landed on is checked first.
            if (index < 0 || value == array.values[index]) return index

            // Several values can share one hash, so the run of equal hashes is scanned forward and
            // then backward from the hit.
            var end: Int = index + 1
            while (end < size && array.hashes[end] == hashCode) {
                if (value == array.values[end]) return end
                end++
            }

            run {
                var i: Int = index - 1
                while (i >= 0 && array.hashes[i] == hashCode) {
                    if (value == array.values[i]) return i
                    i--
                }
            }

            // The inverse of end marks where a new entry with this hash should go. For example,
            // with hashes [3,5,5,7], searching for an absent value with hash 5 gives end = 3 and a
            // result of -4.
            return end.inv()
        }

        @JvmStatic
        fun executeAsync(
            tracer: Tracer,
            label: String,
            executor: Executor,
            block: Finishable,
        ): PendingResult {
            // The request gets its cancellation future and its CompleterFuture before the task is
            // submitted, so the task can see both as soon as it runs.
            val state = TaskState()
            val request = TaskRequest()
            request.cancellationFuture = ResolvableResult()
            val future = CompleterFuture(request)
            request.future = future
            request.tag = ResultSupport::class.java
            // The tag changes from ResultSupport's class to Unit only after execute returns, so
            // the tag shows whether submission completed. If the executor throws, for example on
            // rejection, the failure is put into the future and not thrown to the caller.
            try {
                executor.execute(OperationTask(tracer, label, block, state, request))
                request.tag = Unit
            } catch (e: Exception) {
                future.delegate.setException(e)
            }
            return PendingResult(state, future)
        }

        /**
         * Reads the table's info to construct a [TableSchema] object accordingly.
         *
         * @param connection The database connection.
         * @param tableName The table name.
         * @return A [TableSchema] containing the schema information for the provided table name.
         */
        @JvmStatic
        fun readTableInfo(connection: DatabaseConnection,
                          tableName: String): TableSchema {
            fun foreignKeysOf(db: DatabaseConnection, tableName: String): Set<ForeignKeyInfo> {
                db.query("PRAGMA foreign_key_list(`$tableName`)").use { cursor ->
                    val idColumnIndex = CursorUtils.getColumnIndex(cursor, "id")
                    val seqColumnIndex = CursorUtils.getColumnIndex(cursor, "seq")
                    val tableColumnIndex = CursorUtils.getColumnIndex(cursor, "table")
                    val onDeleteColumnIndex = CursorUtils.getColumnIndex(cursor, "on_delete")
                    val onUpdateColumnIndex = CursorUtils.getColumnIndex(cursor, "on_update")
                    val columnNames = SchemaReader.readForeignKeys(cursor)
                    cursor.reset()
                    val foreignKeys = buildSet<ForeignKeyInfo> {
                        while (cursor.moveToNext()) {
                            // Only the seq-0 row of each constraint is used to create its entry.
                            // The other rows of a multi-column key would otherwise add duplicate
                            // entries.
                            if (cursor.getLong(seqColumnIndex) != 0L) {
                                continue
                            }
                            val id = cursor.getLong(idColumnIndex).toInt()
                            val fks: MutableList<String?> = java.util.ArrayList()
                            val refFks: MutableList<String?> = java.util.ArrayList()
                            val applicableColumns = arrayListOf<ForeignKeyColumnInfo>()
                            // All pairs with this constraint id are gathered in the order
                            // SchemaReader returned them, so the from and to lists stay aligned
                            // index by index.
                            columnNames.forEach {
                                if (it.id == id) {
                                    applicableColumns += it
                                }
                            }
                            for (columnName in applicableColumns) {
                                fks.add(columnName.fromColumn)
                                refFks.add(columnName.toColumn)
                            }
                            add(
                                ForeignKeyInfo(
                                    cursor.getString(tableColumnIndex),
                                    cursor.getString(onDeleteColumnIndex),
                                    cursor.getString(onUpdateColumnIndex),
                                    fks,
                                    refFks
                                )
                            )
                        }
                    }
                    return foreignKeys
                }
            }

            // Returns the columns keyed by name, or an empty map when the table has no rows in
            // table_info, for example because it does not exist. The column indices are looked up
            // only after the first row is known to exist.
            fun columnsOf(db: DatabaseConnection, tableName: String): Map<String, ColumnSchema> {
                db.query("PRAGMA table_info(`$tableName`)").use { cursor ->
                    if (cursor.moveToNext()) {
                        val nameIndex = CursorUtils.getColumnIndex(cursor, "name")
                        val typeIndex = CursorUtils.getColumnIndex(cursor, "type")
                        val notNullIndex = CursorUtils.getColumnIndex(cursor, "notnull")
                        val pkIndex = CursorUtils.getColumnIndex(cursor, "pk")
                        val defaultValueIndex = CursorUtils.getColumnIndex(cursor, "dflt_value")
                        val columns: Map<String, ColumnSchema> = buildMap {
                            do {
                                val columnName = cursor.getString(nameIndex)
                                val columnType = cursor.getString(typeIndex)
                                val columnNotNull = cursor.getLong(notNullIndex) != 0L
                                // The pk value is the column's position in the primary key, with 0
                                // meaning it is not part of it. It is kept as an Int and not
                                // reduced to a flag.
                                val columnPk = cursor.getLong(pkIndex).toInt()
                                // A SQL NULL default stays null, unlike a default that is an empty
                                // string.
                                val defaultValue = if (cursor.isNull(
                                        defaultValueIndex
                                    )
                                ) null else cursor.getString(defaultValueIndex)
                                put(
                                    columnName,
                                    ColumnSchema(
                                        columnPk,
                                        2,
                                        columnName,
                                        columnType,
                                        defaultValue,
                                        columnNotNull
                                    )
                                )
                            } while (cursor.moveToNext())
                        }
                        return columns
                    }
                    return emptyMap()
                }
            }

            fun indicesOf(db: DatabaseConnection, tableName: String): Set<IndexInfo>? {
                db.query("PRAGMA index_list(`$tableName`)").use { cursor ->
                    val nameColumnIndex = CursorUtils.getColumnIndex(cursor, "name")
                    val originColumnIndex = CursorUtils.getColumnIndex(cursor, "origin")
                    val uniqueColumnIndex = CursorUtils.getColumnIndex(cursor, "unique")
                    // If any needed column is missing from index_list, the whole index set is null
                    // rather than a partial or empty set.
                    if (nameColumnIndex == -1 || originColumnIndex == -1 || uniqueColumnIndex == -1) {
                        // we cannot read them so opt out
                        return null
                    }
                    val indices = buildSet<IndexInfo> {
                        while (cursor.moveToNext()) {
                            // Only indexes with origin "c", those made by CREATE INDEX, are kept.
                            // Indexes created implicitly for UNIQUE or PRIMARY KEY constraints are
                            // skipped.
                            if ("c" != cursor.getString(originColumnIndex)) {
                                continue
                            }
                            val indexName = cursor.getString(nameColumnIndex)
                            val unique = cursor.getLong(uniqueColumnIndex) == 1L
                            // A single index that SchemaReader cannot read makes the whole result
                            // null, so a null set means the indices are unknown, not that there
                            // are none.
                            val index = SchemaReader.readIndex(connection, indexName, unique)
                                ?: // we cannot read it properly so opt out
                                return null
                            add(index)
                        }
                    }
                    return indices
                }
            }

            val columns: Map<String, ColumnSchema> = columnsOf(connection, tableName)
            val foreignKeys: Set<ForeignKeyInfo> = foreignKeysOf(connection, tableName)
            val indices: Set<IndexInfo>? = indicesOf(connection, tableName)
            return TableSchema(tableName, columns, foreignKeys, indices)
        }
    }
}
