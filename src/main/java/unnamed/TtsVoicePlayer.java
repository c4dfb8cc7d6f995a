/*
 * Plays speech for requests that carry a generation number and reports start, level, done and
 * error events to an EventSink. Supplied encoded audio is decoded with MediaCodec. Text is
 * rendered by the Android TextToSpeech engine into a temporary WAV file in the cache's voice
 * folder, decoded by decodeWavFile and streamed through an AudioTrack by playSamples. If the file
 * gives nothing usable and the request is still current, the engine speaks the text itself and
 * levels are simulated. cancelAll bumps a shared generation counter; the decode, playback and wait
 * loops poll isCurrentRequest, so stale work stops and sendEvent drops its events. The
 * communication-mode flag selects the audio attributes, the focus request and the output routing.
 */
package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.collections.ArraysKt;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;

public final class TtsVoicePlayer {
    /**
     * Read by isCurrentRequest and initTextToSpeech. When true, every request counts as stale and
     * no engine is created.
     */
    public volatile boolean shutdown;
    /**
     * Engine instance. Replaced only under lock in initTextToSpeech; it is read without the lock
     * elsewhere.
     */
    public volatile TextToSpeech tts;
    /**
     * Latch for the engine initialization in progress or last finished. A zero count with ready
     * false marks a failed attempt, which initTextToSpeech discards.
     */
    public volatile CountDownLatch initLatch;
    public volatile boolean ready;
    /**
     * Set once the progress listener and attributes are on the current engine. Reset with each new
     * latch, so a replacement engine gets its own listener.
     */
    public volatile boolean listenerSet;
    public volatile boolean communicationMode;
    /**
     * Focus request currently granted, or null. requestAudioFocus will not request again while
     * this is set, and abandonAudioFocus clears it before abandoning.
     */
    public volatile AudioFocusRequest heldFocusRequest;
    public final EventSink eventSink;
    public final Context context;
    public final Handler mainHandler;
    public final LinkedBlockingQueue<Object> pendingQueue;
    /**
     * Incremented by cancelAll. A request whose own generation differs from this value is stale
     * everywhere.
     */
    public final AtomicInteger generation;
    public final File voiceDir;
    /**
     * Guards engine creation and every engine setting (language, rate, pitch, attributes,
     * listener), so these calls are never made from two threads at once.
     */
    public final Object lock;
    /**
     * Completion callbacks keyed by the utterance id handed to the engine. Entries exist only
     * while synthesize waits for that utterance.
     */
    public final ConcurrentHashMap<String, SynthesisCallback> pendingCallbacks;
    public final AudioAttributes speechAttributes;
    public final AudioAttributes communicationAttributes;
    public final AudioManager audioManager;
    public final AudioFocusRequest duckFocusRequest;
    public final AudioFocusRequest transientFocusRequest;
    public final Thread workerThread;
    public final Set<Integer> voiceDeviceTypes;

    /**
     * Leftover files in the voice folder are deleted before the worker thread starts, so files
     * from earlier runs never pile up. The worker is a daemon and does not keep the process alive.
     */
    public TtsVoicePlayer(Context context, EventSink eventSink) {
        this.eventSink = eventSink;
        this.context = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.pendingQueue = new LinkedBlockingQueue<>();
        this.generation = new AtomicInteger(0);
        this.voiceDir = new File(this.context.getCacheDir(), "voice");
        this.lock = new Object();
        this.pendingCallbacks = new ConcurrentHashMap<>();
        this.speechAttributes = new AudioAttributes.Builder().setUsage(1).setContentType(1).build();
        this.communicationAttributes = new AudioAttributes.Builder().setUsage(2).setContentType(1).build();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.duckFocusRequest = new AudioFocusRequest.Builder(3).setAudioAttributes(this.speechAttributes).setOnAudioFocusChangeListener(new FocusChangeListener()).build();
        this.transientFocusRequest = new AudioFocusRequest.Builder(2).setAudioAttributes(this.communicationAttributes).setOnAudioFocusChangeListener(new FocusChangeListener()).build();
        Thread thread = new Thread(new TaskDispatcher(2, this), "moonkept-voice");
        thread.setDaemon(true);
        this.workerThread = thread;
        // remove files left behind by an earlier run
        File[] listFiles = this.voiceDir.listFiles();
        if (listFiles != null) {
            for (File file : listFiles) {
                file.delete();
            }
        }
        this.workerThread.start();
        this.voiceDeviceTypes = ArraysKt.toSet(new Integer[]{3, 4, 22, 7, 26});
    }

    /** Mixes more than two channels down to mono; mono and stereo are kept as they are. */
    public static PcmBuffer downmix(short[] samples, int sampleRate, int channels) {
        if (channels <= 2) {
            return new PcmBuffer(samples, sampleRate, channels);
        }
        int frames = samples.length / channels;
        short[] mono = new short[frames];
        for (int frame = 0; frame < frames; frame++) {
            int sum = 0;
            for (int channel = 0; channel < channels; channel++) {
                sum += samples[frame * channels + channel];
            }
            mono[frame] = (short) (sum / channels);
        }
        return new PcmBuffer(mono, sampleRate, 1);
    }

    /**
     * Returns 16-bit samples, mono or stereo after downmix, or null when the data is not a
     * RIFF/WAVE file with a usable fmt and data chunk. Supported formats are integer PCM of 8, 16,
     * 24 or 32 bits, and 32-bit float. Chunks are walked from offset 12.
     */
    public static PcmBuffer decodeWavFile(File file) throws IOException {
        FileInputStream stream = new FileInputStream(file);
        byte[] readFileBytes;
        // Reads the whole file into one array. A short read truncates the array, and bytes past
        // the length reported at open are appended. I/O errors close the stream with suppression
        // and propagate.
        try {
            long fileLength = file.length();
            if (fileLength > 2147483647L) {
                throw new OutOfMemoryError("File " + file + " is too big (" + fileLength + " bytes) to fit in memory.");
            }
            int expected = (int) fileLength;
            readFileBytes = new byte[expected];
            int remaining = expected;
            int offset = 0;
            while (remaining > 0) {
                int read = stream.read(readFileBytes, offset, remaining);
                if (read < 0) {
                    break;
                }
                remaining -= read;
                offset += read;
            }
            if (remaining > 0) {
                readFileBytes = Arrays.copyOf(readFileBytes, offset);
            } else {
                // the file grew since its length was read
                int extra = stream.read();
                if (extra != -1) {
                    ExposedByteArrayOutputStream overflow = new ExposedByteArrayOutputStream(8193);
                    overflow.write(extra);
                    StreamUtils.copySized(stream, overflow, 8192);
                    // A negative total means the int sum overflowed, so the data cannot fit in one
                    // array.
                    int total = overflow.size() + expected;
                    if (total < 0) {
                        throw new OutOfMemoryError("File " + file + " is too big to fit in memory.");
                    }
                    byte[] overflowBytes = overflow.buffer();
                    readFileBytes = Arrays.copyOf(readFileBytes, total);
                    System.arraycopy(overflowBytes, 0, readFileBytes, expected, overflow.size());
                }
            }
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                StreamUtils.closeWithSuppressed(stream, e);
            }
        }
        stream.close();
        // Chunk headers start after the 12-byte RIFF header: "RIFF", a 4-byte size, then "WAVE".
        int position = 12;
        if (readFileBytes.length >= 12) {
            ByteBuffer order = ByteBuffer.wrap(readFileBytes).order(ByteOrder.LITTLE_ENDIAN);
            if (new String(readFileBytes, 0, 4, Charsets.UTF_8).equals("RIFF") && new String(readFileBytes, 8, 4, Charsets.UTF_8).equals("WAVE")) {
                short bitsPerSample = 16;
                int sampleRate = 0;
                int formatTag = 1;
                short channels = 1;
                while (true) {
                    // Index of the current chunk's payload. A header with no room for its 8 bytes
                    // ends the walk with null.
                    int chunkData = position + 8;
                    if (chunkData > readFileBytes.length) {
                        return null;
                    }
                    String chunkId = new String(readFileBytes, position, 4, Charsets.UTF_8);
                    // The size is read as unsigned, so a size over 2^31 is not negative.
                    long chunkSize = order.getInt(position + 4) & 0xffffffffL;
                    // The fmt fields are read only when at least 16 payload bytes are present.
                    // Tag, channels, rate and bit depth come from payload offsets 0, 2, 4 and 14.
                    if (chunkId.equals("fmt ") && position + 24 <= readFileBytes.length) {
                        formatTag = order.getShort(chunkData) & 0xffff;
                        channels = order.getShort(position + 10);
                        sampleRate = order.getInt(position + 12);
                        bitsPerSample = order.getShort(position + 22);
                        // WAVE_FORMAT_EXTENSIBLE keeps the actual format tag in its sub-format
                        if (formatTag == 65534 && chunkSize >= 26L && position + 34 <= readFileBytes.length) {
                            formatTag = order.getShort(position + 32) & 0xffff;
                        }
                    } else if (chunkId.equals("data")) {
                        // A data size of 0, all ones, or past the end of the file means "the rest
                        // of the file". Example: a 1000-byte file with data at position 36 has
                        // chunkData 44, so dataSize becomes 956.
                        int dataSize = (int) (chunkSize == 0L || chunkSize == 4294967295L || chunkData + chunkSize > readFileBytes.length
                                ? readFileBytes.length - chunkData : chunkSize);
                        // A data chunk met before any fmt chunk still has sampleRate 0, so the
                        // file is rejected.
                        if (sampleRate <= 0 || channels <= 0) {
                            return null;
                        }
                        // The buffer's absolute indices are array indices, which is why chunkData
                        // is added to every index below.
                        ByteBuffer data = ByteBuffer.wrap(readFileBytes, chunkData, dataSize).order(ByteOrder.LITTLE_ENDIAN);
                        short[] samples;
                        if (formatTag == 1 && bitsPerSample == 16) {
                            int count = dataSize / 2;
                            samples = new short[count];
                            for (int index = 0; index < count; index++) {
                                samples[index] = data.getShort(index * 2 + chunkData);
                            }
                        } else if (formatTag == 1 && bitsPerSample == 8) {
                            samples = new short[dataSize];
                            for (int index = 0; index < dataSize; index++) {
                                // 8-bit WAV samples are unsigned. Subtracting 128 centres them,
                                // and the shift scales them to 16 bits. Example: byte 0xFF gives
                                // 127 << 8 = 32512.
                                samples[index] = (short) ((readFileBytes[chunkData + index] & 0xff) - 128 << 8);
                            }
                        } else if (formatTag == 1 && bitsPerSample == 24) {
                            int count = dataSize / 3;
                            samples = new short[count];
                            for (int index = 0; index < count; index++) {
                                // Reading two bytes at offset 1 of each little-endian 3-byte
                                // sample keeps its top 16 bits.
                                samples[index] = data.getShort(index * 3 + chunkData + 1);
                            }
                        } else if (formatTag == 1 && bitsPerSample == 32) {
                            int count = dataSize / 4;
                            samples = new short[count];
                            for (int index = 0; index < count; index++) {
                                // The top two bytes of each 32-bit sample are kept in the same
                                // way.
                                samples[index] = data.getShort(index * 4 + chunkData + 2);
                            }
                        } else {
                            if (formatTag != 3 || bitsPerSample != 32) {
                                return null;
                            }
                            int count = dataSize / 4;
                            samples = new short[count];
                            for (int index = 0; index < count; index++) {
                                // Float samples are clamped to [-1, 1] before scaling, so
                                // out-of-range values saturate instead of wrapping. Example: 1.5
                                // becomes 32767.
                                samples[index] = (short) (RangesKt.coerceIn(data.getFloat(index * 4 + chunkData), -1.0F, 1.0F)
                                        * 32767.0F);
                            }
                        }
                        return downmix(samples, sampleRate, channels);
                    }
                    // This also stops a size too large to be real from being cast to int below.
                    if (chunkSize > readFileBytes.length) {
                        return null;
                    }
                    int size = (int) chunkSize;
                    // chunks are padded to an even length
                    position = (size & 1) + (chunkData + size);
                }
            }
        }
        return null;
    }

    /**
     * Synchronized with the focus methods. The flag is set before focus is abandoned and requested
     * again, so requestAudioFocus picks the request that matches the new mode. Calls that do not
     * change the mode do nothing.
     */
    public final synchronized void setCommunicationMode(boolean enabled) {
        if (this.communicationMode == enabled) {
            return;
        }
        this.communicationMode = enabled;
        abandonAudioFocus();
        routeAudio(enabled);
        if (enabled) {
            requestAudioFocus();
        }
    }

    /**
     * setLanguage results of 0 or more mean the locale is usable. The generic Chinese locale is
     * tried only when simplified Chinese is refused.
     */
    public final boolean selectChineseLanguage(TextToSpeech engine) {
        boolean supported;
        synchronized (this.lock) {
            supported = engine.setLanguage(Locale.SIMPLIFIED_CHINESE) >= 0 || engine.setLanguage(Locale.CHINESE) >= 0;
        }
        return supported;
    }

    /**
     * Decodes the request's bytes with MediaExtractor and MediaCodec into 16-bit PCM, then plays
     * it with playSamples. It sends a "decode" error when no audio track exists, decoding throws,
     * or no frames come out. Nothing is sent if the request became stale. Decoding gives up after
     * 20 seconds of wall time.
     */
    public final void playEncodedAudio(PlayRequest request) throws InterruptedException {
        byte[] bytes = request.bytes;
        MediaExtractor mediaExtractor = new MediaExtractor();
        MediaCodec mediaCodec = null;
        PcmBuffer pcmBuffer = null;
        try {
            mediaExtractor.setDataSource(new ByteArrayMediaSource(1, bytes));
            int trackCount = mediaExtractor.getTrackCount();
            // Only the first track whose MIME type starts with "audio/" is used.
            Iterator iterator = RangesKt.until(0, trackCount).iterator();
            Integer audioTrack = null;
            while (iterator.hasNext()) {
                Object index = iterator.next();
                String mime = mediaExtractor.getTrackFormat(((Number) index).intValue()).getString("mime");
                if (mime != null && mime.startsWith("audio/")) {
                    audioTrack = (Integer) index;
                    break;
                }
            }
            if (audioTrack != null) {
                int trackIndex = audioTrack;
                mediaExtractor.selectTrack(trackIndex);
                MediaFormat trackFormat = mediaExtractor.getTrackFormat(trackIndex);
                int sampleRate = trackFormat.getInteger("sample-rate");
                int channelCount = trackFormat.getInteger("channel-count");
                String mime = trackFormat.getString("mime");
                mediaCodec = MediaCodec.createDecoderByType(mime);
                mediaCodec.configure(trackFormat, null, null, 0);
                mediaCodec.start();
                // Output grows by doubling from 65536 samples, so a long clip costs a logarithmic
                // number of copies.
                short[] samples = new short[65536];
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                long deadline = System.currentTimeMillis() + 20000L;
                boolean inputDone = false;
                int sampleCount = 0;
                int encoding = 2;
                boolean cancelled = false;
                while (System.currentTimeMillis() < deadline) {
                    // Checked on every pass, so a cancel stops decoding within one round of 10 ms
                    // dequeue timeouts.
                    if (!isCurrentRequest(request)) {
                        cancelled = true;
                        break;
                    }
                    if (!inputDone) {
                        int inputIndex = mediaCodec.dequeueInputBuffer(10000L);
                        if (inputIndex >= 0) {
                            ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputIndex);
                            int sampleData = mediaExtractor.readSampleData(inputBuffer, 0);
                            if (sampleData < 0) {
                                // An empty buffer with flag 4 marks the end of the input. The same
                                // flag on an output buffer ends the loop below.
                                mediaCodec.queueInputBuffer(inputIndex, 0, 0, 0L, 4);
                                inputDone = true;
                            } else {
                                mediaCodec.queueInputBuffer(inputIndex, 0, sampleData, mediaExtractor.getSampleTime(), 0);
                                mediaExtractor.advance();
                            }
                        }
                    }
                    int outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000L);
                    // For -2 the decoder has a new output format. Rate, channel count and, when
                    // present, sample encoding are reloaded before later buffers are read.
                    if (outputIndex == -2) {
                        MediaFormat outputFormat = mediaCodec.getOutputFormat();
                        sampleRate = outputFormat.getInteger("sample-rate");
                        channelCount = outputFormat.getInteger("channel-count");
                        if (outputFormat.containsKey("pcm-encoding")) {
                            encoding = outputFormat.getInteger("pcm-encoding");
                        }
                        continue;
                    }
                    if (outputIndex >= 0) {
                        ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outputIndex);
                        if (outputBuffer != null && bufferInfo.size > 0) {
                            ((Buffer) outputBuffer).position(bufferInfo.offset);
                            ((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
                            // encoding 4 is float PCM, anything else is read as 16-bit
                            if (encoding == 4) {
                                FloatBuffer asFloatBuffer = outputBuffer.order(ByteOrder.nativeOrder()).asFloatBuffer();
                                while (asFloatBuffer.hasRemaining()) {
                                    short clamp = (short) (RangesKt.coerceIn(asFloatBuffer.get(), -1.0F, 1.0F) * 32767.0F);
                                    if (sampleCount == samples.length) {
                                        samples = Arrays.copyOf(samples, samples.length * 2);
                                    }
                                    samples[sampleCount++] = clamp;
                                }
                            } else {
                                ShortBuffer asShortBuffer = outputBuffer.order(ByteOrder.nativeOrder()).asShortBuffer();
                                while (asShortBuffer.hasRemaining()) {
                                    short s = asShortBuffer.get();
                                    if (sampleCount == samples.length) {
                                        samples = Arrays.copyOf(samples, samples.length * 2);
                                    }
                                    samples[sampleCount++] = s;
                                }
                            }
                        }
                        mediaCodec.releaseOutputBuffer(outputIndex, false);
                        if ((bufferInfo.flags & 4) != 0) {
                            break;
                        }
                    }
                }
                // A cancelled or empty decode leaves pcmBuffer null. A stale request then returns
                // silently, and a current one gets the "decode" error.
                if (!cancelled && sampleCount != 0 && sampleRate > 0 && channelCount > 0) {
                    pcmBuffer = downmix(Arrays.copyOf(samples, sampleCount), sampleRate, channelCount);
                }
            }
        } catch (Exception e) {
            // decoding failed; reported as a decode error below
            pcmBuffer = null;
        } finally {
            // Each release step is guarded on its own, so a failing stop does not skip release,
            // and codec failures do not keep the extractor from being freed.
            if (mediaCodec != null) {
                try {
                    mediaCodec.stop();
                } catch (Throwable th) {
                    Exceptions.ignoreFailure(th);
                }
                try {
                    mediaCodec.release();
                } catch (Throwable th) {
                    Exceptions.ignoreFailure(th);
                }
            }
            try {
                mediaExtractor.release();
            } catch (Throwable th) {
                Exceptions.ignoreFailure(th);
            }
        }
        if (!isCurrentRequest(request)) {
            return;
        }
        // A buffer whose sample count is below one frame counts as a decode failure.
        if (pcmBuffer != null && pcmBuffer.samples.length / pcmBuffer.channels != 0) {
            playSamples(request, pcmBuffer);
            return;
        }
        sendError(request, "decode");
    }

    /**
     * The field is cleared before the system call, so a failing abandon still leaves the player
     * free to request focus again.
     */
    public final synchronized void abandonAudioFocus() {
        AudioFocusRequest audioFocusRequest = this.heldFocusRequest;
        if (audioFocusRequest == null) {
            return;
        }
        this.heldFocusRequest = null;
        try {
            this.audioManager.abandonAudioFocusRequest(audioFocusRequest);
        } catch (Throwable th) {
            // ignored
        }
    }

    /**
     * Returns a ready engine, or null on shutdown, on a 10-second initialization timeout, or on a
     * failed initialization. The first successful call on each engine also applies the current
     * attributes and installs the progress listener.
     */
    public final TextToSpeech initTextToSpeech() throws InterruptedException {
        CountDownLatch latch;
        synchronized (this.lock) {
            if (this.shutdown) {
                return null;
            }
            CountDownLatch countDownLatch = this.initLatch;
            // an initialization that finished without success is discarded and started again
            if (countDownLatch != null && countDownLatch.getCount() == 0L && !this.ready) {
                try {
                    TextToSpeech textToSpeech = this.tts;
                    if (textToSpeech != null) {
                        textToSpeech.shutdown();
                    }
                } catch (Throwable th) {
                    // ignored
                }
                this.tts = null;
                this.initLatch = null;
            }
            // Initialization is posted to the main looper together with the new latch. Callers
            // that arrive while it runs share the same latch instead of starting another.
            if (this.initLatch == null) {
                CountDownLatch newLatch = new CountDownLatch(1);
                this.initLatch = newLatch;
                this.ready = false;
                this.listenerSet = false;
                this.mainHandler.post(new PostedTask(9, this, newLatch));
            }
            latch = this.initLatch;
        }
        // Waiting happens outside the lock, so other lock users such as the language and rate
        // calls are not held up to 10 seconds.
        if (latch.await(10L, TimeUnit.SECONDS)) {
            TextToSpeech textToSpeech = null;
            // When ready is already true but the engine field is not yet visible, this polls up to
            // 50 times at 10 ms, about half a second. It stops at once if ready is false.
            for (int i = 0; i < 50; i++) {
                textToSpeech = this.tts;
                if (textToSpeech != null || !this.ready) {
                    break;
                }
                Thread.sleep(10L);
            }
            if (textToSpeech != null && this.ready) {
                synchronized (this.lock) {
                    if (!this.listenerSet) {
                        // Attributes are chosen by the mode at this moment. Later mode changes are
                        // picked up only when synthesize sets attributes again before direct
                        // speaking.
                        AudioAttributes audioAttributes = this.communicationMode ? this.communicationAttributes : this.speechAttributes;
                        textToSpeech.setAudioAttributes(audioAttributes);
                        textToSpeech.setOnUtteranceProgressListener(new UtteranceListener(this));
                        this.listenerSet = true;
                    }
                }
                return textToSpeech;
            }
            return null;
        }
        return null;
    }

    /**
     * Sends an "error" event with a "code" entry. Like every event, it is dropped when the request
     * is stale.
     */
    public final void sendError(SpeechRequest request, String code) {
        Map map = Collections.singletonMap("code", code);
        sendEvent(request, "error", map);
    }

    public final boolean isCurrentRequest(SpeechRequest request) {
        // A request is current only if it was created in the latest generation and the player is
        // not shut down.
        return !this.shutdown && request.generation == this.generation.get();
    }

    /**
     * Streams the interleaved samples through a non-blocking AudioTrack. It sends "start", then a
     * "level" whenever playback enters a new level window, then a final level of 0 and "done". A
     * track that cannot be built or a write error sends "decode"; cancellation ends silently. The
     * track is always released.
     */
    public final void playSamples(SpeechRequest request, PcmBuffer pcm) throws InterruptedException {
        EmptyExtras noExtras = EmptyExtras.INSTANCE;
        int channels = pcm.channels;
        short[] samples = pcm.samples;
        int sampleRate = pcm.sampleRate;
        // downmix leaves at most two channels, so one mask covers two channels and the other
        // covers mono.
        int channelMask = channels == 2 ? 12 : 4;
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, 2);
        if (minBufferSize <= 0) {
            sendError(request, "decode");
            return;
        }
        // The buffer holds at least twice the minimum, or a fifth of a second of 16-bit audio.
        // Example: 24000 Hz mono gives 24000 × 2 / 5 = 9600 bytes.
        AudioTrack track = new AudioTrack.Builder().setAudioAttributes(this.communicationMode ? this.communicationAttributes : this.speechAttributes)
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(sampleRate).setChannelMask(channelMask).setEncoding(2).build())
                .setBufferSizeInBytes(Math.max(minBufferSize * 2, sampleRate * channels * 2 / 5)).setTransferMode(1).build();
        try {
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                sendError(request, "decode");
                return;
            }
            // one level value per 40 ms of audio
            int window = Math.max(1, sampleRate / 25);
            // Levels are rounded up to whole windows. Example: 24000 Hz gives a 960-frame window,
            // so one second of mono audio gives 25 levels.
            int levelCount = Math.max(1, (samples.length / channels + window - 1) / window);
            float[] levels = new float[levelCount];
            for (int i = 0; i < levelCount; i++) {
                // Window bounds are in interleaved samples, so the RMS of a stereo window covers
                // both channels.
                int start = i * window * channels;
                int end = Math.min(samples.length, (i + 1) * window * channels);
                double sum = 0.0;
                for (int index = start; index < end; index++) {
                    double sample = samples[index];
                    sum = sample * sample + sum;
                }
                double rms = 0.0;
                if (end > start) {
                    rms = Math.sqrt(sum / (end - start)) / 32768.0;
                }
                // RMS is turned into decibels and mapped linearly so that -55 dB gives 0 and -10
                // dB gives 1. Example: rms 0.1 is -20 dB, giving 35/45 ≈ 0.78. The 1e-9 keeps
                // log10 finite on silence.
                levels[i] = RangesKt.coerceIn((float) ((Math.log10(rms + 1e-09) * 20.0 + 55.0) / 45.0), 0.0F, 1.0F);
            }
            int length = samples.length;
            int frameCount = samples.length / channels;
            requestAudioFocus();
            track.play();
            sendEvent(request, "start", noExtras);
            // Each write offers up to four level windows of samples, 160 ms of audio.
            int chunkSize = channels * window * 4;
            short[] silence = new short[chunkSize];
            long lastProgressTime = System.currentTimeMillis();
            int lastLevelIndex = -1;
            int written = 0;
            int lastHead = -1;
            while (true) {
                if (!isCurrentRequest(request)) {
                    try {
                        track.pause();
                        track.flush();
                    } catch (Throwable th) {
                        // ignored
                    }
                    return;
                }
                // after all samples are queued, silence keeps the stream running until the end is played
                int write;
                if (written < length) {
                    // A non-blocking write may accept fewer samples than offered, including none.
                    write = track.write(samples, written, Math.min(length - written, chunkSize), AudioTrack.WRITE_NON_BLOCKING);
                } else {
                    write = track.write(silence, 0, chunkSize, AudioTrack.WRITE_NON_BLOCKING);
                }
                if (write < 0) {
                    sendError(request, "decode");
                    return;
                }
                if (written < length) {
                    // Written is counted in shorts, and only for real samples, so padding silence
                    // never moves it.
                    written += write;
                }
                int playbackHeadPosition = track.getPlaybackHeadPosition();
                // Playback is complete once the head reaches frameCount frames. The loop then
                // falls through to the break.
                if (playbackHeadPosition < frameCount) {
                    int levelIndex = playbackHeadPosition / window;
                    if (levelIndex != lastLevelIndex) {
                        // The index is clamped because the head can sit in the last, partial
                        // window.
                        Map map = Collections.singletonMap("level", (double) levels[Math.min(levelIndex, levelCount - 1)]);
                        sendEvent(request, "level", map);
                        lastLevelIndex = levelIndex;
                    }
                    long now = System.currentTimeMillis();
                    if (playbackHeadPosition != lastHead) {
                        lastHead = playbackHeadPosition;
                        lastProgressTime = now;
                        Thread.sleep(written < length ? 5L : 10L);
                        continue;
                    }
                    // give up when playback has not moved for a while
                    if (now - lastProgressTime <= 1500L) {
                        Thread.sleep(written < length ? 5L : 10L);
                        continue;
                    }
                }
                break;
            }
            try {
                track.pause();
                track.flush();
            } catch (Throwable th) {
                // ignored
            }
            Map map = Collections.singletonMap("level", 0.0);
            sendEvent(request, "level", map);
            sendEvent(request, "done", noExtras);
        } finally {
            try {
                track.release();
            } catch (Throwable th) {
                Exceptions.ignoreFailure(th);
            }
        }
    }

    /**
     * Enabling switches the audio mode and routes output. On API 31 and later it picks the first
     * available communication device whose type is in voiceDeviceTypes. On older systems the
     * speakerphone is turned on unless a wired-type output is connected. Disabling clears the
     * route and restores the mode. Any failure is swallowed.
     */
    public final void routeAudio(boolean enabled) {
        boolean wired = false;
        AudioManager audioManager = this.audioManager;
        try {
            if (enabled) {
                audioManager.setMode(3);
                if (Build.VERSION.SDK_INT >= 31) {
                    List<AudioDeviceInfo> availableCommunicationDevices = audioManager.getAvailableCommunicationDevices();
                    AudioDeviceInfo audioDeviceInfo = null;
                    for (AudioDeviceInfo device : availableCommunicationDevices) {
                        if (this.voiceDeviceTypes.contains(device.getType())) {
                            audioDeviceInfo = device;
                            break;
                        }
                    }
                    // fall back to the built-in speaker
                    if (audioDeviceInfo == null) {
                        for (AudioDeviceInfo device : availableCommunicationDevices) {
                            if (device.getType() == 2) {
                                audioDeviceInfo = device;
                                break;
                            }
                        }
                    }
                    if (audioDeviceInfo != null) {
                        AudioDeviceRouting.setCommunicationDevice(audioManager, audioDeviceInfo);
                    }
                } else {
                    AudioDeviceInfo[] devices = audioManager.getDevices(2);
                    for (AudioDeviceInfo device : devices) {
                        if (device.getType() == 3 || device.getType() == 4 || device.getType() == 22) {
                            wired = true;
                            break;
                        }
                    }
                    audioManager.setSpeakerphoneOn(!wired);
                }
            } else {
                if (Build.VERSION.SDK_INT >= 31) {
                    audioManager.clearCommunicationDevice();
                } else {
                    audioManager.setSpeakerphoneOn(false);
                }
                audioManager.setMode(0);
            }
        } catch (Throwable th) {
            Exceptions.ignoreFailure(th);
        }
    }

    /**
     * Renders the text to a WAV file and plays it through playSamples. It falls back to the engine
     * speaking directly when the file step fails, times out or yields no frames. Error codes are
     * "tts" for no engine or a rejected speak, and "nolang" when no Chinese locale is usable.
     */
    public final void synthesize(SpeakRequest request) throws IOException, InterruptedException {
        TextToSpeech initTextToSpeech = initTextToSpeech();
        if (initTextToSpeech == null) {
            sendError(request, "tts");
            return;
        }
        if (!isCurrentRequest(request)) {
            return;
        }
        if (!selectChineseLanguage(initTextToSpeech)) {
            sendError(request, "nolang");
            return;
        }
        synchronized (this.lock) {
            initTextToSpeech.setSpeechRate(request.speechRate);
            initTextToSpeech.setPitch(request.pitch);
        }
        this.voiceDir.mkdirs();
        // One nanoTime value names both the file and the utterance, so each file pairs with one
        // callback and concurrent files do not collide.
        long nanoTime = System.nanoTime();
        File file = new File(this.voiceDir, "s" + nanoTime + ".wav");
        String fileUtteranceId = "f" + nanoTime;
        SynthesisCallback synthesisCallback = new SynthesisCallback();
        // The callback is registered before the engine is asked to synthesize, so a completion
        // that arrives at once can still find it.
        this.pendingCallbacks.put(fileUtteranceId, synthesisCallback);
        PcmBuffer pcmBuffer = null;
        synthesis:
        try {
            if (initTextToSpeech.synthesizeToFile(request.text, new Bundle(), file, fileUtteranceId) == 0) {
                long currentTimeMillis = System.currentTimeMillis();
                String text = request.text;
                // The wait allows 350 ms per code point plus 8 seconds. Example: a 20-character
                // text gets 7 s + 8 s = 15 s.
                long deadline = text.codePointCount(0, text.length()) * 350L + 8000L + currentTimeMillis;
                while (!synthesisCallback.done.await(50L, TimeUnit.MILLISECONDS)) {
                    if (isCurrentRequest(request) && System.currentTimeMillis() <= deadline) {
                        continue;
                    }
                    try {
                        initTextToSpeech.stop();
                    } catch (Throwable th) {
                        // ignored
                    }
                    // The labelled break leaves the try with pcmBuffer still null. The finally
                    // still removes the callback and deletes the file. A timed-out request that is
                    // still current then goes on to direct speaking.
                    break synthesis;
                }
                if (synthesisCallback.success && file.isFile()) {
                    PcmBuffer decodeWavFile = decodeWavFile(file);
                    // A WAV with no full frame is treated like a failed synthesis.
                    if (decodeWavFile != null && decodeWavFile.samples.length / decodeWavFile.channels > 0) {
                        pcmBuffer = decodeWavFile;
                    }
                }
            }
        } finally {
            this.pendingCallbacks.remove(fileUtteranceId);
            file.delete();
        }
        if (!isCurrentRequest(request)) {
            return;
        }
        if (pcmBuffer != null) {
            playSamples(request, pcmBuffer);
            return;
        }
        // the file could not be used, so let the engine speak directly
        String speakUtteranceId = "d" + System.nanoTime();
        SynthesisCallback synthesisCallback2 = new SynthesisCallback();
        this.pendingCallbacks.put(speakUtteranceId, synthesisCallback2);
        try {
            // Direct speaking bypasses playSamples, so focus and attributes for the current mode
            // are applied here.
            requestAudioFocus();
            synchronized (this.lock) {
                AudioAttributes audioAttributes = this.communicationMode ? this.communicationAttributes : this.speechAttributes;
                initTextToSpeech.setAudioAttributes(audioAttributes);
            }
            if (initTextToSpeech.speak(request.text, 0, new Bundle(), speakUtteranceId) != 0) {
                sendError(request, "tts");
                return;
            }
            long currentTimeMillis2 = System.currentTimeMillis();
            String text2 = request.text;
            long deadline2 = text2.codePointCount(0, text2.length()) * 350L + 8000L + currentTimeMillis2;
            boolean started = false;
            boolean timedOut = false;
            // Polls every 40 ms. It stops the engine and returns with no further event on
            // cancellation. It sends "start" once the callback reports the utterance began, and
            // stops the engine at the same deadline as the file step.
            while (!synthesisCallback2.done.await(40L, TimeUnit.MILLISECONDS)) {
                if (!isCurrentRequest(request)) {
                    try {
                        initTextToSpeech.stop();
                    } catch (Throwable th) {
                        // ignored
                    }
                    return;
                }
                if (synthesisCallback2.started && !started) {
                    sendEvent(request, "start", EmptyExtras.INSTANCE);
                    started = true;
                }
                if (started) {
                    // the engine gives no real levels here, so a wave is simulated
                    double phase = (System.currentTimeMillis() - currentTimeMillis2) / 90.0;
                    // The level is 0.3 plus a swing of up to 0.45, scaled by a faster factor
                    // between 0.6 and 1. Values therefore stay between 0.3 and 0.75. Example:
                    // phase π/2 gives swing 0.45, about 0.71 from the second factor, and a level
                    // near 0.62.
                    double swing = Math.abs(Math.sin(phase)) * 0.45;
                    Map map = Collections.singletonMap("level",
                            (double) (float) ((Math.abs(Math.sin(phase * 2.7)) * 0.4 + 0.6) * swing + 0.3));
                    sendEvent(request, "level", map);
                }
                if (System.currentTimeMillis() <= deadline2) {
                    continue;
                }
                try {
                    initTextToSpeech.stop();
                } catch (Throwable th) {
                    // ignored
                }
                timedOut = true;
                break;
            }
            if (isCurrentRequest(request)) {
                // A timeout counts as finished, so it ends with "done" rather than an error. Only
                // a completion without success sends "tts".
                if (!synthesisCallback2.success && !timedOut) {
                    sendError(request, "tts");
                } else {
                    if (!started) {
                        sendEvent(request, "start", EmptyExtras.INSTANCE);
                    }
                    Map map = Collections.singletonMap("level", 0.0);
                    sendEvent(request, "level", map);
                    sendEvent(request, "done", EmptyExtras.INSTANCE);
                }
            }
        } finally {
            // Removed on every path, including early returns, so the map holds no entries for
            // finished utterances.
            this.pendingCallbacks.remove(speakUtteranceId);
        }
    }

    /**
     * Builds an ordered map with "kind" and "id" first and the extra entries after. Events for
     * stale requests are dropped here, so callers need not check again.
     */
    public final void sendEvent(SpeechRequest request, String kind, Map extra) {
        if (!isCurrentRequest(request)) {
            return;
        }
        JsonPair[] pairs = new JsonPair[2];
        pairs[0] = new JsonPair("kind", kind);
        pairs[1] = new JsonPair("id", request.id);
        Map base = MapUtils.of(pairs);
        LinkedHashMap linkedHashMap = new LinkedHashMap(base);
        linkedHashMap.putAll(extra);
        this.eventSink.invoke(linkedHashMap);
    }

    /**
     * Bumping the generation makes every earlier request stale at once. Queued work is cleared,
     * and the engine is stopped only if it finished initializing.
     */
    public final void cancelAll() {
        this.generation.incrementAndGet();
        this.pendingQueue.clear();
        if (this.ready) {
            try {
                TextToSpeech textToSpeech = this.tts;
                if (textToSpeech != null) {
                    textToSpeech.stop();
                }
            } catch (Throwable th) {
                Exceptions.ignoreFailure(th);
            }
        }
    }

    /**
     * At most one focus request is held at a time. The request is chosen by the current mode, and
     * it is stored only when the system returns 1. A refused or failing request leaves nothing
     * held, so the next playback asks again.
     */
    public final synchronized void requestAudioFocus() {
        if (this.heldFocusRequest != null) {
            return;
        }
        AudioFocusRequest audioFocusRequest = this.communicationMode ? this.transientFocusRequest : this.duckFocusRequest;
        Integer result;
        try {
            result = this.audioManager.requestAudioFocus(audioFocusRequest);
        } catch (Throwable th) {
            result = null;
        }
        if (result != null && result.intValue() == 1) {
            this.heldFocusRequest = audioFocusRequest;
        }
    }
}
