package online.ylchat.moonkept;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** What the host reads of a WAV: fmt's channels, rate and bits, and where the data chunk lies. */
final class Wav {
    int channels;
    int rate;
    int bits;
    int byteRate;
    int data;
    long size;
    /** The data chunk's size as its header gives it; size is that, bounded by the bytes read. */
    long declared;

    /** The header in the first length bytes, or null when they hold no RIFF/WAVE with fmt before data. */
    static Wav read(byte[] bytes, int length) {
        if (length < 12 || !ascii(bytes, 0).equals("RIFF") || !ascii(bytes, 8).equals("WAVE")) {
            return null;
        }
        ByteBuffer le = ByteBuffer.wrap(bytes, 0, length).order(ByteOrder.LITTLE_ENDIAN);
        Wav wav = new Wav();
        for (long at = 12; at + 8 <= length; at += 8 + ((le.getInt((int) at + 4) & 0xffffffffL) + 1 & ~1L)) {
            int chunk = (int) at;
            if (ascii(bytes, chunk).equals("fmt ") && chunk + 24 <= length) {
                wav.channels = le.getShort(chunk + 10);
                wav.rate = le.getInt(chunk + 12);
                wav.byteRate = le.getInt(chunk + 16);
                wav.bits = le.getShort(chunk + 22);
            } else if (ascii(bytes, chunk).equals("data")) {
                wav.data = chunk + 8;
                wav.declared = le.getInt(chunk + 4) & 0xffffffffL;
                wav.size = Math.min(wav.declared, length - wav.data);
                return wav.byteRate > 0 && wav.channels > 0 ? wav : null;
            }
        }
        return null;
    }

    private static String ascii(byte[] bytes, int at) {
        return new String(bytes, at, 4, StandardCharsets.ISO_8859_1);
    }

    /** The 16-bit samples, their channels mixed to one. */
    short[] mono(byte[] bytes) {
        ByteBuffer le = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        short[] mono = new short[bits == 16 ? (int) (size / 2 / channels) : 0];
        for (int i = 0; i < mono.length; i++) {
            int sum = 0;
            for (int c = 0; c < channels; c++) {
                sum += le.getShort(data + (i * channels + c) * 2);
            }
            mono[i] = (short) (sum / channels);
        }
        return mono;
    }

    /** A 16-bit mono WAV of the samples. */
    static byte[] of(int rate, short[] samples) {
        ByteBuffer wav = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.ISO_8859_1)).putInt(36 + samples.length * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.ISO_8859_1)).putInt(samples.length * 2);
        for (short sample : samples) {
            wav.putShort(sample);
        }
        return wav.array();
    }
}
