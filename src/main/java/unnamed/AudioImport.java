/*
 * Copies picked audio content URIs into a music folder and returns metadata for each file; it also
 * reads picked lyric or subtitle files as text. importFiles looks up each URI's display name, size
 * and MIME type through queryUriInfo and keeps only audio. It copies each chosen item under a
 * generated id with copyUriToFile, then gets title, artist, album, duration and a cover image from
 * readAudioMetadata. readAudioMetadata parses ID3v2 frames itself before falling back to
 * MediaMetadataRetriever. readTextFiles shares queryUriInfo and getExtension and picks a charset
 * by byte order mark or by strict trials through decodeText. Results are maps built from JsonPair
 * entries, and the static fileCounter is state shared by every import.
 */
package unnamed;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

import online.ylchat.moonkept.MainActivity;

/**
 * Holds only static members, so every helper is called directly on the class.
 */
public abstract class AudioImport {

    /**
     * Upper limit for one imported audio file, 120 MiB (125,829,120 bytes). It is checked against
     * the provider's declared size before copying and against the running byte count while
     * copying.
     */
    static final int MAX_AUDIO_BYTES = 120 * 1024 * 1024;
    /**
     * Read cap for lyric files, 512 KiB (524,288 bytes); a longer file is cut at this length
     * rather than rejected.
     */
    static final int MAX_TEXT_BYTES = 512 * 1024;

    /**
     * Lowercase extensions without the dot; they admit a file as audio when its MIME type does not
     * start with "audio/".
     */
    public static final Set audioExtensions = ArraysKt.toSet(new String[]{"mp3", "m4a", "mp4", "aac", "wav", "flac", "ogg", "oga", "opus", "webm", "amr", "3gp", "caf", "aif", "aiff"});
    /**
     * Only names whose getExtension result is in this set are read by readTextFiles; the others
     * get the "type" error.
     */
    public static final Set lyricExtensions = ArraysKt.toSet(new String[]{"lrc", "srt", "vtt"});

    /**
     * Incremented once for each item that reaches the copy step and written in base 36 into the
     * id, so two imports in the same millisecond still get different file names.
     */
    public static int fileCounter;

    /**
     * Its pattern decides whether four header bytes form a frame id, and the first mismatch ends
     * frame parsing.
     */
    public static final FramePatterns framePatterns = new FramePatterns();

    /**
     * Returns a map with "added" (one metadata map per copied file), "tooBig", "failed", "full",
     * "notAudio" and "over". Before each item, onProgress gets the 1-based position and the number
     * of items taken. The loop stops at the first out-of-space error, so no further copies are
     * attempted after it.
     */
    public static Map importFiles(MainActivity mainActivity, ArrayList uris, int maxCount, File musicDir, ProgressCallback onProgress) {
        // Info for every URI is gathered first, so the count of rejected non-audio items can be
        // reported at the end.
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(uris, 10));
        int size = uris.size();
        int i = 0;
        while (i < size) {
            Object obj = uris.get(i);
            i++;
            arrayList.add(queryUriInfo(mainActivity, (Uri) obj));
        }
        ArrayList audioInfos = new ArrayList();
        int infoCount = arrayList.size();
        int infoIndex = 0;
        while (infoIndex < infoCount) {
            Object infoObj = arrayList.get(infoIndex);
            infoIndex++;
            UriInfo uriInfo = (UriInfo) infoObj;
            String mime = uriInfo.mime;
            Locale locale = Locale.ROOT;
            String lowerCase = mime.toLowerCase(locale);
            // A MIME type starting with "audio/" is enough; otherwise the name's extension must be
            // in audioExtensions, so an item with an empty MIME type and no extension is dropped.
            boolean audioExt = lowerCase.startsWith("audio/");
            if (!(audioExt)) {
                String extension = getExtension(uriInfo.name);
                if (!(audioExtensions.contains(extension))) {
                    continue;
                }
            }
            audioInfos.add(uriInfo);
        }
        // A negative maxCount is treated as zero, so nothing is copied and every audio item counts
        // toward "over".
        List take = CollectionsKt.take(audioInfos, maxCount < 0 ? 0 : maxCount);
        ArrayList added = new ArrayList();
        // The result of mkdirs is ignored; a missing directory shows up later as an exception in
        // the copy and is counted as failed.
        musicDir.mkdirs();
        Iterator it = take.iterator();
        int processed = 0;
        int tooBig = 0;
        int failed = 0;
        boolean isFull = false;
        while (it.hasNext()) {
            // position is 1-based, and processed is the count of items already finished, so the
            // two differ by one while an item is in progress.
            int position = processed + 1;
            UriInfo item = (UriInfo) it.next();
            onProgress.report(position, take.size());
            long declaredSize = item.size;
            String name = item.name;
            // A declared size of -1, which queryUriInfo reports when the size is unknown, passes
            // this check; copyUriToFile still enforces the limit on the bytes actually read.
            if (declaredSize > MAX_AUDIO_BYTES) {
                tooBig++;
                processed = position;
                continue;
            }
            fileCounter++;
            long currentTimeMillis = System.currentTimeMillis();
            CharsKt.checkRadix(36);
            String timePart = Long.toString(currentTimeMillis, 36);
            int counter = fileCounter;
            CharsKt.checkRadix(36);
            String counterPart = Integer.toString(counter, 36);
            // The id is "t", then the current millisecond time in base 36, then the counter in
            // base 36; for example, a counter of 37 adds "11".
            String fileId = "t" + timePart + counterPart;
            String extension = getExtension(name);
            // A name with no extension that getExtension accepts is stored with the generic
            // extension "audio".
            if (extension.length() == 0) {
                extension = "audio";
            }
            File file = new File(musicDir, fileId + "." + extension);
            long copied;
            boolean noSpace;
            try {
                copied = copyUriToFile(mainActivity, item.uri, file);
                noSpace = false;
            } catch (Exception ex) {
                // look through the cause chain for an out-of-space error
                noSpace = false;
                // Each cause in the chain is checked, so a wrapped storage error is still found.
                // "ENOSPC" must match case-sensitively, while "No space left" matches in any case.
                Throwable t = ex;
                while (t != null) {
                    String message = t.getMessage();
                    if (message == null) {
                        message = "";
                    }
                    if (StringsKt.contains(message, "ENOSPC", false) || StringsKt.contains(message, "No space left", true)) {
                        noSpace = true;
                        break;
                    }
                    t = t.getCause();
                }
                // Any other exception is treated like a URI that cannot be opened and ends up
                // counted in "failed".
                copied = -1;
            }
            if (noSpace) {
                file.delete();
                // processed excludes the current item, so the current item and every remaining one
                // count as failed. With 5 items taken and the third hitting a full disk, processed
                // is 2 and failed grows by 3.
                failed += take.size() - processed;
                isFull = true;
                break;
            }
            // -2 means the stream ran past MAX_AUDIO_BYTES, and the partial file is removed.
            if (copied == -2) {
                file.delete();
                tooBig++;
            } else if (copied <= 0) {
                file.delete();
                failed++;
            } else {
                Object runCatching;
                try {
                    // Any metadata failure is replaced by a fresh AudioMeta, so the copied file is
                    // still listed.
                    runCatching = Result.constructor_impl(readAudioMetadata(file, musicDir, fileId));
                } catch (Throwable th) {
                    runCatching = ResultKt.createFailure(th);
                }
                if (Result.exceptionOrNull_impl(runCatching) != null) {
                    runCatching = new AudioMeta();
                }
                AudioMeta meta = (AudioMeta) runCatching;
                JsonPair[] pairArr = new JsonPair[10];
                pairArr[0] = new JsonPair("id", fileId);
                // The provider's display name, cut to at most 200 characters.
                pairArr[1] = new JsonPair("name", StringsKt.take(name, 200));
                pairArr[2] = new JsonPair("title", meta.title);
                pairArr[3] = new JsonPair("artist", meta.artist);
                pairArr[4] = new JsonPair("album", meta.album);
                // The retriever's duration is in milliseconds, so 215,000 becomes 215.0 seconds.
                pairArr[5] = new JsonPair("duration", meta.duration / 1000.0);
                pairArr[6] = new JsonPair("size", copied);
                pairArr[7] = new JsonPair("mime", item.mime);
                // File and cover paths are relative, with a "music/" prefix and the generated file
                // name; "cover" is an empty string when no cover was written.
                pairArr[8] = new JsonPair("file", "music/" + file.getName());
                pairArr[9] = new JsonPair("cover", meta.cover != null ? "music/" + meta.cover.getName() : "");
                added.add(MapUtils.of(pairArr));
            }
            // processed is set only here and in the too-big branch, so it equals the number of
            // items fully handled when the out-of-space branch reads it.
            processed = position;
        }
        JsonPair[] pairs = new JsonPair[6];
        pairs[0] = new JsonPair("added", added);
        pairs[1] = new JsonPair("tooBig", tooBig);
        pairs[2] = new JsonPair("failed", failed);
        pairs[3] = new JsonPair("full", isFull);
        // notAudio counts queried URIs that the filter rejected, and over counts audio items
        // beyond maxCount.
        pairs[4] = new JsonPair("notAudio", arrayList.size() - audioInfos.size());
        pairs[5] = new JsonPair("over", audioInfos.size() - take.size());
        return MapUtils.of(pairs);
    }

    /**
     * Returns title, artist, album, duration in milliseconds and an optional saved cover file.
     * ID3v2 text frames take priority; the retriever fills only fields still blank and supplies
     * the duration. Its embedded picture is used only when no APIC image was found. The cover is
     * written to musicDir as id + ".cover." + extension. Only the two tag reads can throw
     * IOException; retriever and cover-write failures are absorbed.
     */
    public static AudioMeta readAudioMetadata(File audioFile, File musicDir, String id) throws IOException {
        AudioMeta meta = new AudioMeta();
        // Frames start right after the 10-byte tag header unless an extended header moves this
        // start.
        int offset = 10;
        byte[] header = new byte[10];
        int read;
        try (FileInputStream fileInputStream = new FileInputStream(audioFile)) {
            read = fileInputStream.read(header);
        }
        // A file shorter than 10 bytes gets no tag parsing at all.
        int tagSize = (read == 10) ? id3TagSize(header) : 0;
        String coverExt = "jpg";
        byte[] cover = null;
        if (tagSize > 0) {
            // Reads the whole tag, but at most 4 MiB (4,194,304 bytes) and no more than the file
            // holds; frames beyond that cut are never reached.
            int min = Math.min(tagSize, Math.min(4194304, (int) audioFile.length()));
            byte[] tag = new byte[min];
            try (FileInputStream tagStream = new FileInputStream(audioFile)) {
                int filled = 0;
                // A single read may return fewer bytes than asked, so this loops until the buffer
                // is full or the stream ends; unread tail bytes stay zero.
                while (filled < min) {
                    int count = tagStream.read(tag, filled, min - filled);
                    if (count < 0) {
                        break;
                    }
                    filled += count;
                }
            }
            String title = "";
            String artist = "";
            String album = "";
            // tag starts with the same header, so this repeats the marker check and gives the full
            // tag length including its 10-byte header.
            int tagEnd = id3TagSize(tag);
            // only ID3v2.3 and ID3v2.4 frames are parsed
            if (tagEnd != 0 && (tag[3] == 3 || tag[3] == 4)) {
                byte version = tag[3];
                // Frames may not run past either the bytes actually read or the declared tag end.
                int limit = Math.min(min, tagEnd);
                // skip the extended header when its flag is set
                if (((tag[5] & 0x40) != 0) && min >= 14) {
                    // In version 4 the extended header size is sync-safe and counts itself. In
                    // version 3 it is a plain big-endian number that excludes its own 4 size
                    // bytes, hence the +4; a version 3 size of 6 moves frames to offset 20.
                    offset = 10 + (version == 4 ? syncsafeInt(10, tag) : bigEndianInt(10, tag) + 4);
                }
                while (true) {
                    // Each frame has a 10-byte header: a 4-byte id, a 4-byte size and 2 flag
                    // bytes. dataStart is where the frame body begins.
                    int dataStart = offset + 10;
                    if (dataStart > limit) {
                        break;
                    }
                    String frameId = new String(tag, offset, 4, Charsets.ISO_8859_1);
                    // Padding or other bytes after the last frame fail the id check and end the
                    // loop.
                    if (!(framePatterns.pattern.matcher(frameId).matches())) {
                        break;
                    }
                    // Frame sizes are sync-safe in version 4 and plain big-endian in version 3;
                    // reading them the wrong way would misplace every following frame.
                    int size = (version == 4) ? syncsafeInt(offset + 4, tag) : bigEndianInt(offset + 4, tag);
                    if (size <= 0) {
                        break;
                    }
                    // The loop jumps to frameEnd after each frame, so a frame reaching past limit
                    // stops parsing instead of reading outside the tag.
                    int frameEnd = size + dataStart;
                    if (frameEnd > limit) {
                        break;
                    }
                    boolean textFrame = false;
                    // Switching on the hash and confirming with equals selects the picture frame
                    // and the three text frames; every other frame is skipped.
                    switch (frameId.hashCode()) {
                        case 2015625:
                            // Only the first picture frame with a recognizable image is used; once
                            // cover is set, later ones are ignored.
                            if (frameId.equals("APIC") && cover == null) {
                                byte[] imageData = ArraysKt.copyOfRange(tag, dataStart, frameEnd);
                                // find the start of a JPEG or PNG image inside the frame
                                JsonPair signature = null;
                                // The scan starts at 1 to skip the encoding byte. The bound keeps
                                // start + 3 inside the array.
                                int start = 1;
                                // The MIME string, picture type and description before the image
                                // are not parsed; the scan simply looks for the image's own
                                // signature.
                                while (start < imageData.length - 8) {
                                    byte b = imageData[start];
                                    if (b == -1 && imageData[start + 1] == -40 && imageData[start + 2] == -1) {
                                        signature = new JsonPair(start, "jpg");
                                        break;
                                    }
                                    if (b == -119 && imageData[start + 1] == 80 && imageData[start + 2] == 78 && imageData[start + 3] == 71) {
                                        signature = new JsonPair(start, "png");
                                        break;
                                    }
                                    start++;
                                }
                                // Without a signature the frame is ignored, and a later APIC frame
                                // can still supply the cover.
                                if (signature != null) {
                                    int imageStart = ((Number) signature.first).intValue();
                                    coverExt = (String) signature.second;
                                    // Everything from the signature to the end of the frame is
                                    // kept as the image bytes.
                                    cover = ArraysKt.copyOfRange(imageData, imageStart, imageData.length);
                                }
                            }
                            break;
                        case 2567331:
                            textFrame = frameId.equals("TALB");
                            break;
                        case 2575251:
                            textFrame = frameId.equals("TIT2");
                            break;
                        case 2581512:
                            textFrame = frameId.equals("TPE1");
                            break;
                        default:
                            break;
                    }
                    if (textFrame) {
                        // The text starts one byte past dataStart, after the encoding byte read on
                        // the next line.
                        byte[] textData = ArraysKt.copyOfRange(tag, offset + 11, frameEnd);
                        byte encoding = tag[dataStart];
                        String text;
                        // Encoding 1 is UTF-16 read as little-endian unless a byte order mark says
                        // otherwise, and encoding 2 is read as big-endian; both stop at the first
                        // zero code unit.
                        if (encoding == 1) {
                            try {
                                text = readUtf16String(textData, false);
                            } catch (Exception ex) {
                                text = "";
                            }
                        } else if (encoding == 2) {
                            try {
                                text = readUtf16String(textData, true);
                            } catch (Exception ex) {
                                text = "";
                            }
                        } else {
                            try {
                                // For single-byte and UTF-8 text, the value ends at the first zero
                                // byte, which also drops any further values stored in the frame.
                                int zeroIndex = -1;
                                for (int k = 0; k < textData.length; k++) {
                                    if (textData[k] == 0) {
                                        zeroIndex = k;
                                        break;
                                    }
                                }
                                if (zeroIndex >= 0) {
                                    textData = ArraysKt.copyOfRange(textData, 0, zeroIndex);
                                }
                                // Encoding 3 is UTF-8, decoded leniently, so invalid bytes become
                                // replacement characters.
                                if (encoding == 3) {
                                    text = new String(textData, Charsets.UTF_8);
                                } else {
                                    // non-ASCII Latin-1 text is tried as GBK first
                                    text = null;
                                    // Only a byte above 0x7F (negative as a Java byte) triggers
                                    // the GBK attempt, so plain ASCII always takes the ISO-8859-1
                                    // path; a null from decodeText also falls through to it.
                                    for (int k = 0; k < textData.length; k++) {
                                        if (textData[k] < 0) {
                                            text = decodeText("GBK", textData);
                                            break;
                                        }
                                    }
                                    if (text == null) {
                                        text = new String(textData, Charsets.ISO_8859_1);
                                    }
                                }
                            } catch (Exception ex) {
                                text = "";
                            }
                        }
                        // Blank values are dropped, so they never overwrite a field; a later
                        // non-blank frame with the same id does replace an earlier one.
                        String value = StringsKt.trim(text).toString();
                        if (value.length() > 0) {
                            if (frameId.equals("TIT2")) {
                                title = value;
                            } else if (frameId.equals("TPE1")) {
                                artist = value;
                            } else {
                                // Only TALB reaches this branch, because textFrame is true for the
                                // three text ids alone.
                                album = value;
                            }
                        }
                    }
                    offset = frameEnd;
                }
            }
            meta.title = title;
            meta.artist = artist;
            meta.album = album;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(audioFile.getAbsolutePath());
            String extractMetadata = retriever.extractMetadata(9);
            Long parsed;
            // A missing or non-numeric value gives a duration of 0.
            meta.duration = (extractMetadata != null && (parsed = StringsKt.toLongOrNull(extractMetadata)) != null) ? parsed : 0L;
            // Retriever values fill only fields that ID3 parsing left blank, and a null result
            // becomes an empty string.
            if (StringsKt.isBlank(meta.title)) {
                String title = retriever.extractMetadata(7);
                meta.title = title != null ? title : "";
            }
            if (StringsKt.isBlank(meta.artist)) {
                String artist = retriever.extractMetadata(2);
                meta.artist = artist != null ? artist : "";
            }
            if (StringsKt.isBlank(meta.album)) {
                String album = retriever.extractMetadata(1);
                meta.album = album != null ? album : "";
            }
            // A retriever picture is named png only when it is longer than 4 bytes and starts with
            // the first two PNG signature bytes tested above; otherwise it is named jpg. An APIC
            // cover keeps the type detected from its signature.
            String pictureExt = "png";
            if (cover == null) {
                cover = retriever.getEmbeddedPicture();
                if (cover == null || cover.length <= 4 || cover[0] != -119 || cover[1] != 80) {
                    pictureExt = coverExt;
                }
            } else {
                pictureExt = coverExt;
            }
            // If the retriever throws before this line, coverExt keeps its earlier value and any
            // APIC cover is still saved below.
            coverExt = pictureExt;
        } catch (Exception ex) {
            // metadata from the retriever is optional
        } finally {
            try {
                // release is guarded on its own, so its failure does not replace the metadata
                // result.
                retriever.release();
            } catch (Throwable th) {
                Exceptions.ignoreFailure(th);
            }
        }
        // An image of 16 bytes or fewer is treated as absent and is not written.
        byte[] data = (cover == null || cover.length <= 16) ? null : cover;
        if (data != null) {
            File coverFile = new File(musicDir, id + ".cover." + coverExt);
            Object runCatching;
            try {
                try (FileOutputStream fileOutputStream = new FileOutputStream(coverFile)) {
                    fileOutputStream.write(data);
                }
                runCatching = Result.constructor_impl(Unit.INSTANCE);
            } catch (Throwable th) {
                runCatching = ResultKt.createFailure(th);
            }
            // meta.cover is set only when the write succeeded, so a failed write yields no cover
            // path.
            if (Result.isSuccess_impl(runCatching)) {
                meta.cover = coverFile;
            }
        }
        return meta;
    }

    public static int id3TagSize(byte[] header) {
        // Returns 0 when the array is shorter than 10 bytes or its first three bytes lack the tag
        // marker; otherwise returns the size field plus the 10-byte header. Size bytes 00 00 02 01
        // give 257, so the result is 267.
        return (header.length < 10 || header[0] != 73 || header[1] != 68 || header[2] != 51) ? 0 : 10 + syncsafeInt(6, header);
    }

    // ID3 sync-safe integer: 7 bits per byte
    public static int syncsafeInt(int offset, byte[] data) {
        // Example: bytes 00 00 02 01 give (2 << 7) | 1 = 257; four bytes therefore hold at most 28
        // bits.
        return ((data[offset] & 0x7f) << 21) | ((data[offset + 1] & 0x7f) << 14) | ((data[offset + 2] & 0x7f) << 7) | (data[offset + 3] & 0x7f);
    }

    public static int bigEndianInt(int offset, byte[] data) {
        // Example: bytes 00 00 01 00 give 256. A first byte of 0x80 or higher gives a negative
        // int, which the frame loop rejects as a size of zero or less.
        return ((data[offset] & 255) << 24) | ((data[offset + 1] & 255) << 16) | ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255);
    }

    // a byte order mark overrides the given byte order
    public static String readUtf16String(byte[] data, boolean defaultBigEndian) {
        int index = 0;
        boolean bigEndian = defaultBigEndian;
        // A two-byte mark sets the byte order and is skipped, so it never appears in the text.
        if (data.length >= 2) {
            byte b = data[0];
            if (b == -1 && data[1] == -2) {
                bigEndian = false;
                index = 2;
            } else if (b == -2 && data[1] == -1) {
                bigEndian = true;
                index = 2;
            }
        }
        StringBuilder sb = new StringBuilder();
        // An odd trailing byte is ignored and the first zero unit ends the string; little-endian
        // bytes 41 00 42 00 give "AB".
        while (index + 1 < data.length) {
            int high = (bigEndian ? (data[index] & 255) : (data[index + 1] & 255)) << 8;
            int low = bigEndian ? data[index + 1] : data[index];
            int ch = high | (low & 255);
            if (ch == 0) {
                break;
            }
            sb.append((char) ch);
            index += 2;
        }
        return sb.toString();
    }

    /**
     * Returns one map per URI, in input order: the name with its text, or the name with error
     * "type" or error "read". "type" is for an extension outside lyricExtensions, and "read" is
     * for a stream that cannot be opened or a read that fails.
     */
    public static ArrayList readTextFiles(MainActivity mainActivity, ArrayList uris) {
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(uris, 10));
        int size = uris.size();
        int i = 0;
        while (i < size) {
            Object obj = uris.get(i);
            i++;
            Uri uri = (Uri) obj;
            String name = queryUriInfo(mainActivity, uri).name;
            Map map;
            if (!lyricExtensions.contains(getExtension(name))) {
                map = MapUtils.of(new JsonPair("name", name), new JsonPair("error", "type"));
            } else {
                Object runCatching;
                try {
                    byte[] read = null;
                    InputStream openInputStream = mainActivity.getContentResolver().openInputStream(uri);
                    if (openInputStream != null) {
                        try (InputStream input = openInputStream) {
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            byte[] chunk = new byte[16384];
                            // Reads in 16 KiB chunks and never asks for more than what remains
                            // under MAX_TEXT_BYTES, so a longer file stops at exactly 524,288
                            // bytes.
                            while (buffer.size() < MAX_TEXT_BYTES) {
                                int count = input.read(chunk, 0, Math.min(16384, MAX_TEXT_BYTES - buffer.size()));
                                if (count < 0) {
                                    break;
                                }
                                buffer.write(chunk, 0, count);
                            }
                            read = buffer.toByteArray();
                        }
                    }
                    runCatching = Result.constructor_impl(read);
                } catch (Throwable th) {
                    runCatching = ResultKt.createFailure(th);
                }
                byte[] bytes = null;
                // A failed result holds the throwable instead of bytes, so the cast happens only
                // on success.
                if (!Result.isFailure_impl(runCatching)) {
                    bytes = (byte[]) runCatching;
                }
                if (bytes == null) {
                    map = MapUtils.of(new JsonPair("name", name), new JsonPair("error", "read"));
                } else {
                    JsonPair namePair = new JsonPair("name", name);
                    String text;
                    // A UTF-16 or UTF-8 byte order mark picks the charset and is stripped from the
                    // text.
                    if (bytes.length >= 2 && bytes[0] == -1 && bytes[1] == -2) {
                        text = new String(bytes, 2, bytes.length - 2, Charsets.UTF_16LE);
                    } else if (bytes.length >= 2 && bytes[0] == -2 && bytes[1] == -1) {
                        text = new String(bytes, 2, bytes.length - 2, Charsets.UTF_16BE);
                    } else if (bytes.length >= 3 && bytes[0] == -17 && bytes[1] == -69 && bytes[2] == -65) {
                        text = new String(bytes, 3, bytes.length - 3, Charsets.UTF_8);
                    } else {
                        // Without a mark, strict UTF-8 is tried first, then strict GBK. If both
                        // reject the bytes, lenient UTF-8 with replacement characters is used, so
                        // any file that was read always yields text.
                        text = decodeText("UTF-8", bytes);
                        if (text == null) {
                            text = decodeText("GBK", bytes);
                            if (text == null) {
                                text = new String(bytes, Charsets.UTF_8);
                            }
                        }
                    }
                    map = MapUtils.of(namePair, new JsonPair("text", text));
                }
            }
            arrayList.add(map);
        }
        return arrayList;
    }

    public static String getExtension(String name) {
        // The name is lowercased first, so "Song.MP3" gives "mp3" and "a.tar.gz" gives "gz".
        // "notes." and "x.mp-3" give "", because only letters and digits may follow the last dot
        // up to the end.
        Pattern pattern = Pattern.compile("\\.([a-z0-9]+)$");
        Locale locale = Locale.ROOT;
        String lowerCase = name.toLowerCase(locale);
        Matcher matcher = pattern.matcher(lowerCase);
        // match keeps the matcher and the lowercased input; its groups are built on first use and
        // cached on it.
        RegexMatch match = !matcher.find(0) ? null : new RegexMatch(matcher, lowerCase);
        if (match == null) {
            return "";
        }
        MatchGroups groups = (MatchGroups) match.groups;
        if (groups == null) {
            groups = new MatchGroups(match);
            match.groups = groups;
        }
        return (String) groups.get(1);
    }

    // returns the copied byte count, -1 if the uri cannot be opened, -2 if the file is too big
    public static long copyUriToFile(MainActivity mainActivity, Uri uri, File file) throws IOException {
        // The caller deletes the output file on -2 or on an exception. Exceptions from creating
        // the file or from reading and writing propagate to the caller.
        InputStream openInputStream = mainActivity.getContentResolver().openInputStream(uri);
        if (openInputStream == null) {
            return -1;
        }
        try (InputStream input = openInputStream; FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            byte[] buffer = new byte[65536];
            long total = 0;
            while (true) {
                int read = input.read(buffer);
                if (read < 0) {
                    // An empty stream returns 0, which importFiles counts as failed.
                    return total;
                }
                total += read;
                // The limit is checked before writing, so the chunk that crosses it is never
                // written and the file never exceeds MAX_AUDIO_BYTES.
                if (total > MAX_AUDIO_BYTES) {
                    return -2;
                }
                fileOutputStream.write(buffer, 0, read);
            }
        }
    }

    /**
     * The name falls back to the URI's last path segment, the size to -1 and the MIME type to ""
     * when the provider does not supply them. Errors from the query and the type lookup are
     * swallowed.
     */
    public static UriInfo queryUriInfo(MainActivity mainActivity, Uri uri) {
        String lastPathSegment = uri.getLastPathSegment();
        String lastPart = lastPathSegment != null ? lastPathSegment : "";
        long size = -1;
        try {
            Cursor query = mainActivity.getContentResolver().query(uri, new String[]{"_display_name", "_size"}, null, null, null);
            if (query != null) {
                try (Cursor cursor = query) {
                    // Only the first row of the result is read.
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex("_display_name");
                        int index2 = cursor.getColumnIndex("_size");
                        if (index >= 0 && !cursor.isNull(index)) {
                            lastPart = cursor.getString(index);
                        }
                        if (index2 >= 0 && !cursor.isNull(index2)) {
                            size = cursor.getLong(index2);
                        }
                    }
                }
            }
        } catch (Throwable th) {
            Exceptions.ignoreFailure(th);
        }
        Object runCatching;
        try {
            runCatching = Result.constructor_impl(mainActivity.getContentResolver().getType(uri));
        } catch (Throwable th) {
            runCatching = ResultKt.createFailure(th);
        }
        String mime = (String) (!Result.isFailure_impl(runCatching) ? runCatching : null);
        // Only the part after the last '/' is kept as the name; for example, a segment
        // "primary:Music/a.mp3" becomes "a.mp3".
        return new UriInfo(uri, StringsKt.substringAfterLast(lastPart, '/', lastPart), size, mime != null ? mime : "");
    }

    // strict decoding: returns null when the bytes are not valid in the charset
    public static String decodeText(String charsetName, byte[] data) {
        try {
            // An unknown charset name also ends in null, because Charset.forName throws inside the
            // try.
            CharsetDecoder decoder = Charset.forName(charsetName).newDecoder();
            CodingErrorAction action = CodingErrorAction.REPORT;
            // REPORT makes invalid or unmappable bytes throw instead of being replaced, and that
            // is what lets callers fall back to another charset.
            return decoder.onMalformedInput(action).onUnmappableCharacter(action).decode(ByteBuffer.wrap(data)).toString();
        } catch (Exception ex) {
            return null;
        }
    }
}
