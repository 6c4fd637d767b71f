/*
 * Plays an ADTS AAC stream from a URL without MediaPlayer. play drops any earlier playback and
 * starts a thread that runs decode. decode reads each frame's 7-byte header, builds the decoder
 * and an AudioTrack from the first header, queues every whole frame into the codec, and lets drain
 * copy decoded PCM to the track. The volatile playing field is the only state shared with callers:
 * onDestroy clears it, and a thread keeps looping only while playing still refers to it.
 */
package com.shoutem.stream;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import hr.lanlelin.n164866699.service.AudioPlayerService;

import java.io.DataInputStream;
import java.net.URL;

// Reads ADTS frames on a thread of its own, decodes them with MediaCodec, plays them on an AudioTrack.
public class AACPlayerContainer extends PlayerContainer {

    private static final String TAG = AACPlayerContainer.class.getName();
    /**
     * Used both to pick the decoder and to build the MediaFormat given to it.
     */
    private static final String MIME = "audio/mp4a-latm";
    private static final int PCM = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Indexed by the 4-bit sampling-frequency index of the ADTS header. Indexes 13 to 15 fall
     * outside the array, and the exception ends decode through its catch.
     */
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};
    // Any other thread stops at its next frame.
    private volatile Thread playing;

    public AACPlayerContainer(AudioPlayerService service) {
        super(service);
    }

    @Override
    public boolean play(String url) {
        // Clearing playing first makes any earlier decoding thread stop after its current frame,
        // so two threads never keep writing audio.
        onDestroy();
        try {
            // The decoder is created on the caller's thread, so a device without an AAC decoder
            // makes play return false at once instead of ending in STATE_ERROR later.
            MediaCodec codec = MediaCodec.createDecoderByType(MIME);
            playing = new Thread(() -> decode(url, codec));
            playing.start();
            // True only means the thread started; network or format failures show up later as
            // STATE_ERROR.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "No AAC decoder", e);
            return false;
        }
    }

    private void decode(String url, MediaCodec codec) {
        // Compared with playing to tell whether this thread is still the current one.
        Thread self = Thread.currentThread();
        AudioTrack track = null;
        try (DataInputStream in = new DataInputStream(new URL(url).openStream())) {
            // The ADTS frame length is 13 bits, at most 8191 bytes, so any whole frame fits in
            // this buffer.
            byte[] frame = new byte[8192];
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Checked once per frame, so a stop takes effect only after the next header read,
            // which may block on the network.
            while (playing == self) {
                in.readFully(frame, 0, 7);
                // Set up only from the first header; rate or channel changes in later frames are
                // not read.
                if (track == null) {
                    // Bits 5 to 2 of byte 2. Example: byte 2 = 0x50 gives (0x50 >> 2) & 0xF = 4,
                    // which maps to 44100.
                    int rate = SAMPLE_RATES[(frame[2] >> 2) & 0xF];
                    // Three bits: the low bit of byte 2 and the top two bits of byte 3. Example:
                    // byte 3 = 0x80 is -128 as a byte, -128 >> 6 = -2, and -2 & 3 = 2, so 2
                    // channels. The masks undo the sign extension.
                    int channels = ((frame[2] & 1) << 2) | ((frame[3] >> 6) & 3);
                    MediaFormat format = MediaFormat.createAudioFormat(MIME, rate, channels);
                    format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
                    codec.configure(format, null, null, 0);
                    codec.start();
                    // Any count other than 1, including 6, gets the stereo mask.
                    int mask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                    track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, mask, PCM,
                            AudioTrack.getMinBufferSize(rate, mask, PCM), AudioTrack.MODE_STREAM);
                    track.play();
                    // Foreground starts only once the first header has arrived and the track is
                    // playing.
                    service.startForeground();
                }
                // Length of the whole frame, header included. Example: bytes 3 to 5 = 0x80, 0x2E,
                // 0x1F give 0 | 368 | 0 = 368, so 361 more bytes are read.
                int length = ((frame[3] & 3) << 11) | ((frame[4] & 0xFF) << 3) | ((frame[5] & 0xFF) >> 5);
                // At the end of the stream readFully throws EOFException, so a stream that ends is
                // reported like any other failure.
                in.readFully(frame, 7, length - 7);
                // The next loop waits up to 10 ms per try (the timeout is in microseconds). It
                // drains output between tries so the codec can free input buffers.
                int index;
                while ((index = codec.dequeueInputBuffer(10000)) < 0) drain(codec, info, track);
                // The header goes in too, because KEY_IS_ADTS tells the decoder to expect it.
                codec.getInputBuffer(index).put(frame, 0, length);
                codec.queueInputBuffer(index, 0, length, 0, 0);
                drain(codec, info, track);
            }
        } catch (Exception e) {
            Log.e(TAG, "Playback failed: " + url, e);
        } finally {
            // Runs on every exit, so the codec is released even if it was never configured.
            codec.release();
            if (track != null) track.release();
        }
        // A thread stopped through onDestroy leaves silently, so it can't overwrite the state of a
        // newer playback. Only a failure while still current reports STATE_ERROR.
        if (playing == self) stop(AudioPlayerService.STATE_ERROR);
    }

    /**
     * Uses a zero timeout, so it never waits for output and returns at the first
     * INFO_TRY_AGAIN_LATER. In stream mode AudioTrack.write blocks until the data fits, which
     * paces decoding to playback.
     */
    private static void drain(MediaCodec codec, MediaCodec.BufferInfo info, AudioTrack track) {
        for (int index; (index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER; ) {
            // Other negative codes, such as a changed output format, are skipped; the track keeps
            // the format it was built with.
            if (index < 0) continue;
            byte[] pcm = new byte[info.size];
            codec.getOutputBuffer(index).get(pcm);
            track.write(pcm, 0, pcm.length);
            codec.releaseOutputBuffer(index, false);
        }
    }

    @Override
    public void onDestroy() {
        // Doesn't wait for the thread, which releases the codec and track itself after its current
        // frame.
        playing = null;
    }
}
