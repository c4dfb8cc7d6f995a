/*
 * Runs one of several jobs picked by the integer code given at construction, casting the stored
 * target to the class that job needs: quitting a handler thread, releasing a resource, draining a
 * speech request queue, running a service loop, posting a vsync callback, or, for any other code,
 * capturing microphone audio. The capture path reads 16 kHz mono PCM in chunks of up to 512
 * samples, converts them to floats and routes them by the session's atomic listen state. OFF
 * ignores audio, LISTEN feeds a streaming recognizer and emits final or partial text, and WATCH
 * buffers recent chunks and watches for speech to switch itself to LISTEN. Other threads may
 * change the listen state at any time, so the loop compares it with the last state it set up. Once
 * the recorder exists, every exit clears running and releases the recorder, effects and stream.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.HandlerThread;

import com.k2fsa.sherpa.onnx.OnlineRecognizer;
import com.k2fsa.sherpa.onnx.OnlineStream;
import com.k2fsa.sherpa.onnx.Vad;

import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.text.StringsKt;

public final class TaskDispatcher implements Runnable {
 public final int type;
 public final Object target;

 /**
  * The target must be an instance of the class that the branch for this type casts to; a mismatch
  * throws ClassCastException only when run is called.
  */
 public TaskDispatcher(int type, Object target) {
  this.type = type;
  this.target = target;
 }

 @Override
 public final void run() {
  switch (type) {
   case 0:
    ((HandlerThread) target).quit();
    return;

   case 1:
    ((ReleasableResource) target).release();
    return;

   case 2: {
    TtsVoicePlayer worker = (TtsVoicePlayer) target;
    // The take call blocks, so an interrupt is the way out while the queue is empty.
    while (!worker.shutdown) {
     SpeechRequest request;
     try {
      request = (SpeechRequest) worker.pendingQueue.take();
     } catch (InterruptedException ex) {
      break;
     }
     // Requests whose generation no longer matches the worker's current generation are dropped
     // without playback or an error report, so advancing the generation cancels everything queued
     // before it.
     if (request.generation == worker.generation.get()) {
      try {
       if (request instanceof SpeakRequest) {
        worker.synthesize((SpeakRequest) request);
       } else if (request instanceof PlayRequest) {
        worker.playEncodedAudio((PlayRequest) request);
       } else {
        throw new InvalidStateError();
       }
      } catch (InterruptedException ex) {
       break;
      } catch (Exception ex) {
       worker.sendError(request, request instanceof PlayRequest ? "decode" : "tts");
      }
      // Audio focus is given up only when nothing is queued and the worker is not in communication
      // mode.
      if (worker.pendingQueue.isEmpty() && !worker.communicationMode) {
       worker.abandonAudioFocus();
      }
     }
    }
    return;
   }

   case 3:
    ((ServiceRunner) target).runLoop();
    return;

   case 4: {
    VsyncCallback callback = (VsyncCallback) target;
    callback.choreographer.postVsyncCallback(callback);
    return;
   }

   default: {
    SpeechSession session = (SpeechSession) target;
    final ListenState LISTEN = ListenState.LISTEN;
    final ListenState OFF = ListenState.OFF;

    int minBuffer = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    // The buffer is at least 16000 bytes, which at 16-bit mono 16 kHz is half a second of audio.
    int bufferSize = Math.max(minBuffer, 16000);
    AudioRecord record;
    try {
     // source 7 is the voice communication input
     record = new AudioRecord(
      7,
      16000,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT,
      bufferSize
     );
    } catch (SecurityException ex) {
     // A permission failure reports "denied" and any other construction failure reports "mic"; the
     // cleanup below is not reached because no recorder exists yet.
     session.running = false;
     session.emit(MapUtils.of(new JsonPair("kind", "error"), new JsonPair("code", "denied")));
     return;
    } catch (Exception ex) {
     session.running = false;
     session.emit(MapUtils.of(new JsonPair("kind", "error"), new JsonPair("code", "mic")));
     return;
    }

    AcousticEchoCanceler aec = null;
    NoiseSuppressor ns = null;
    OnlineStream activeStream = null;
    try {
     if (record.getState() != AudioRecord.STATE_INITIALIZED) {
      session.emit(MapUtils.of(new JsonPair("kind", "error"), new JsonPair("code", "mic")));
     } else {
      // Each effect is attached only when the platform offers it; if creation throws, that effect
      // stays null and capture goes on without it.
      if (AcousticEchoCanceler.isAvailable()) {
       try {
        AcousticEchoCanceler effect = AcousticEchoCanceler.create(record.getAudioSessionId());
        if (effect != null) {
         effect.setEnabled(true);
        }
        aec = effect;
       } catch (Throwable th) {
        aec = null;
       }
      } else {
       aec = null;
      }

      if (NoiseSuppressor.isAvailable()) {
       try {
        NoiseSuppressor effect = NoiseSuppressor.create(record.getAudioSessionId());
        if (effect != null) {
         effect.setEnabled(true);
        }
        ns = effect;
       } catch (Throwable th) {
        ns = null;
       }
      } else {
       ns = null;
      }

      record.startRecording();
      if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
       session.emit(MapUtils.of(new JsonPair("kind", "error"), new JsonPair("code", "mic")));
      } else {
       short[] shortBuffer = new short[512];
       FrameBuffer frame = new FrameBuffer();
       String accumulatedText = "";
       ListenState lastState = OFF;
       int loudFrames = 0;

       while (session.running) {
        // Mode 0 is blocking, so the call waits for up to 512 samples; a negative count is an
        // error code that ends the loop, and zero simply retries.
        int readCount = record.read(shortBuffer, 0, 512, 0);
        int pendingSamples = readCount;
        if (readCount < 0) {
         session.emit(MapUtils.of(new JsonPair("kind", "error"), new JsonPair("code", "mic")));
         break;
        }
        if (readCount == 0) {
         continue;
        }

        // Both objects are read again on each pass, and the loop ends as soon as either is null.
        OnlineRecognizer recognizer = session.recognizer;
        Vad detector = session.vad;
        if (recognizer == null || detector == null) {
         break;
        }

        float[] floatSamples = new float[pendingSamples];
        // Dividing by 32768 maps samples into [-1, 1), so -32768 becomes -1.0 and 16384 becomes
        // 0.5.
        for (int i = 0; i < pendingSamples; i++) {
         floatSamples[i] = shortBuffer[i] / 32768.0f;
        }

        ListenState currentState = (ListenState) session.listenState.get();
        float[] suppressed = floatSamples;
        // When not OFF, samples from pollSamples replace the converted chunk if it returns any.
        if (currentState != OFF) {
         float[] result = session.pollSamples();
         if (result != null) {
          suppressed = result;
         }
        }

        ListenState state = currentState;
        // A new state is set up once. OFF clears the buffered chunks, LISTEN replaces the stream
        // and resets the text, and WATCH resets the detector, the buffer and the loud counter. A
        // null state leads to InvalidStateError, which the outer catch reports as "mic".
        if (state != lastState) {
         // ordinals: 0 = OFF, 1 = LISTEN, 2 = WATCH
         switch (state == null ? -1 : state.ordinal()) {
          case 0:
           frame.clear();
           lastState = state;
           break;
          case 1:
           if (activeStream != null) {
            activeStream.release();
           }
           activeStream = recognizer.createStream("");
           accumulatedText = "";
           lastState = state;
           break;
          case 2:
           detector.reset();
           frame.clear();
           loudFrames = 0;
           lastState = state;
           break;
          default:
           throw new InvalidStateError();
         }
        }

        switch (lastState.ordinal()) {
         case 0:
          break;
         case 1:
          OnlineStream stream = activeStream;
          if (stream == null) {
           stream = recognizer.createStream("");
           activeStream = stream;
          }
          stream.acceptWaveform(suppressed, 16000);
          while (recognizer.isReady(stream)) {
           recognizer.decode(stream);
          }
          // drainResults takes and returns the accumulated text, which carries over to the next
          // chunk.
          accumulatedText = session.drainResults(recognizer, stream, accumulatedText);
          if (recognizer.isEndpoint(stream)) {
           String finalText = StringsKt.trim(recognizer.getResult(stream).getText()).toString();
           recognizer.reset(stream);
           accumulatedText = "";
           // An endpoint with empty text emits an empty partial and keeps listening on the reset
           // stream.
           if (finalText.length() > 0) {
            AtomicReference stateRef = session.listenState;
            // The loop moves LISTEN to OFF, or gives up once another thread has set some other
            // state.
            while (true) {
             if (stateRef.compareAndSet(LISTEN, OFF)) {
              break;
             }
             if (stateRef.get() != LISTEN) {
              break;
             }
            }
            ListenState newState = (ListenState) session.listenState.get();
            // The stream is released only when the state ended OFF; otherwise it is kept for
            // reuse, and a state set elsewhere stays a change that the next pass sets up.
            if (newState == OFF) {
             lastState = newState;
             stream.release();
             activeStream = null;
            }
            session.emit(MapUtils.of(new JsonPair("kind", "final"), new JsonPair("text", finalText)));
           } else {
            session.emit(MapUtils.of(new JsonPair("kind", "partial"), new JsonPair("text", "")));
           }
          }
          break;
         case 2:
          frame.addLast(suppressed);
          // Only the latest 32 chunks are kept; at 512 samples each that is 16384 samples, about
          // one second.
          while (frame.size > 32) {
           frame.removeFirst();
          }
          detector.acceptWaveform(suppressed);
          // Detected segments are popped and discarded; only isSpeechDetected is used below.
          while (!detector.empty()) {
           detector.pop();
          }

          // For a steady amplitude of 0.01 the RMS is 0.01, which gives -40 dBFS and counts as
          // loud, while 0.005 gives about -46 dBFS and lowers the counter. The -120 floor avoids
          // taking the log of zero, and denom guards against an empty chunk.
          double sumSq = 0.0;
          for (float f : suppressed) {
           sumSq += f * f;
          }
          int denom = suppressed.length;
          if (denom < 1) {
           denom = 1;
          }
          double rms = Math.sqrt(sumSq / denom);
          double dbfs = rms <= 1.0E-9 ? -120.0 : Math.log10(rms) * 20.0;
          if (dbfs >= -42.0) {
           loudFrames++;
          } else {
           // Quiet chunks lower the counter by one, floored at zero, so reaching 5 needs loud
           // chunks to outnumber quiet ones.
           loudFrames = Math.max(0, loudFrames - 1);
          }

          // barge-in: speech detected over several loud frames switches WATCH to LISTEN
          if (detector.isSpeechDetected() && loudFrames >= 5) {
           AtomicReference stateRef = session.listenState;
           // On a successful swap the buffered chunks are replayed into a fresh stream, so speech
           // from before detection is recognized too. Setting lastState to LISTEN stops the next
           // pass from replacing that stream. The swap is retried only while the state is still
           // WATCH.
           do {
            if (stateRef.compareAndSet(ListenState.WATCH, LISTEN)) {
             if (activeStream != null) {
              activeStream.release();
             }
             OnlineStream newFeed = recognizer.createStream("");
             Iterator iterator = frame.iterator();
             while (iterator.hasNext()) {
              newFeed.acceptWaveform((float[]) iterator.next(), 16000);
             }
             frame.clear();
             activeStream = newFeed;
             session.emit(Collections.singletonMap("kind", "barge"));
             while (recognizer.isReady(newFeed)) {
              recognizer.decode(newFeed);
             }
             accumulatedText = session.drainResults(recognizer, newFeed, "");
             lastState = LISTEN;
             break;
            }
           } while (stateRef.get() == ListenState.WATCH);
          }
          break;
         default:
          throw new InvalidStateError();
        }
       }
      }
     }
    } catch (Throwable th) {
     // Any throwable in the capture path is reported as a "mic" error.
     session.emit(MapUtils.of(new JsonPair("kind", "error"), new JsonPair("code", "mic")));
    } finally {
     // Each release has its own try, so one failing step does not skip the rest.
     session.running = false;
     try {
      record.stop();
     } catch (Throwable th) {
      Exceptions.log(th);
     }
     try {
      record.release();
     } catch (Throwable th) {
      Exceptions.log(th);
     }
     try {
      if (aec != null) {
       aec.release();
      }
     } catch (Throwable th) {
      Exceptions.log(th);
     }
     try {
      if (ns != null) {
       ns.release();
      }
     } catch (Throwable th) {
      Exceptions.log(th);
     }
     try {
      if (activeStream != null) {
       activeStream.release();
      }
     } catch (Throwable th) {
      Exceptions.log(th);
     }
     session.pending.clear();
    }
    return;
   }
  }
 }
}
