/*
 * Listens on the microphone, while the sign-in button is held, for the beacon tone that the
 * classroom plays. Each buffer's power at BEACON_FREQUENCY (one Goertzel bin) is compared with the
 * buffer's whole energy: the tone heard calls onSuccess once and ends the reading for this press,
 * any other buffer calls onFailed. The callbacks come from the reading thread.
 */
package cn.welnetra.sudasignin;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.support.v4.app.ActivityCompat;

import cn.welnetra.sudasignin.models.AccountModel;

public class HlbUnlock {
    /**
     * 教室信标的频率 (Hz)
     */
    public static final int BEACON_FREQUENCY = 19000;
    /**
     * 44100 samples per second puts the 19000 Hz beacon below the 22050 Hz limit that a recording
     * at this rate can hold; the AudioRecord and the Goertzel coefficient both use this rate.
     */
    private static final int SAMPLE_RATE = 44100;
    /**
     * 信标频率上的能量至少占整个缓冲区能量的这个比例才算听到
     */
    private static final double MIN_BEACON_RATIO = 0.1;

    public interface SuccessHandler {
        void onSuccess(AccountModel.AccountPOJO account);

        void onFailed();
    }

    private final Activity activity;
    private final SuccessHandler successHandler;
    private AudioRecord audioRecord;
    private Thread readThread;
    /**
     * Written by start and stop on the calling thread and read by listen on the reading thread,
     * hence volatile; it stays true after a success until stop clears it.
     */
    private volatile boolean press = false;

    public HlbUnlock(Activity activity, SuccessHandler successHandler) {
        this.activity = activity;
        this.successHandler = successHandler;
    }

    /**
     * 开始录音监听；没有录音权限或麦克风不可用时返回 false
     */
    public boolean start() {
        // Without the record permission the system dialog is requested and start returns false
        // with nothing recording, so the caller must call start again once permission is granted.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
            return false;
        }
        // Ends and joins any earlier recording first, so a second start never leaves two readers
        // on the microphone.
        stop();
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code when the device cannot record this
        // format.
        if (bufferSize <= 0) {
            return false;
        }
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // Each failure path below releases the record, so a failed start does not keep the
        // microphone.
        try {
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                return false;
            }
            record.startRecording();
        } catch (IllegalStateException e) {
            record.release();
            return false;
        }
        audioRecord = record;
        // Set before the thread starts so that listen's loop passes its first check.
        press = true;
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // bufferSize is in bytes and each 16-bit sample takes two, so the array holds
                // bufferSize / 2 samples.
                listen(record, new short[bufferSize / 2]);
            }
        });
        readThread.start();
        return true;
    }

    private void listen(AudioRecord record, short[] buffer) {
        while (press) {
            int count = record.read(buffer, 0, buffer.length);
            // A count of zero or an error code ends the reading, and so does a cleared press,
            // which stop may have set while read was waiting; in each case no handler is called
            // for that buffer.
            if (count <= 0 || !press) {
                return;
            }
            if (hasBeacon(buffer, count)) {
                // The account is loaded from storage at the moment of success; the return then
                // leaves press true until stop.
                successHandler.onSuccess(AccountModel.get().load());
                return;
            }
            successHandler.onFailed();
        }
    }

    /**
     * Goertzel 算法求信标频率上的功率，与缓冲区总能量比较
     */
    private static boolean hasBeacon(short[] buffer, int count) {
        // With 19000 / 44100 ≈ 0.431 cycles per sample, coeff = 2·cos(2π·0.431) ≈ −1.81.
        final double coeff = 2 * Math.cos(2 * Math.PI * BEACON_FREQUENCY / SAMPLE_RATE);
        double s1 = 0, s2 = 0, energy = 0;
        for (int i = 0; i < count; i++) {
            double s = buffer[i] + coeff * s1 - s2;
            s2 = s1;
            s1 = s;
            energy += (double) buffer[i] * buffer[i];
        }
        // Squared magnitude at the beacon frequency: a pure beacon sine of amplitude A over N
        // samples gives about (N·A/2)², and its energy is about N·A²/2, so count · energy / 2 is
        // that same (N·A/2)²; the tone counts as heard above a tenth of it, and an all-zero buffer
        // fails on energy > 0.
        final double power = s1 * s1 + s2 * s2 - coeff * s1 * s2;
        // 纯正弦时 power 约为 count * energy / 2
        return energy > 0 && power > MIN_BEACON_RATIO * count * energy / 2;
    }

    public boolean getPress() {
        return press;
    }

    /**
     * 结束读取并停止录音
     */
    public void stop() {
        // Cleared first so listen leaves at its next check without calling a handler; the record
        // is released only after the join, so the reading thread never reads a released record.
        press = false;
        if (audioRecord != null) {
            audioRecord.stop();
            try {
                readThread.join();
            } catch (InterruptedException e) {
                // Keeps the caller's interrupt status; the release below runs either way.
                Thread.currentThread().interrupt();
            }
            audioRecord.release();
            audioRecord = null;
            readThread = null;
        }
    }

    /**
     * Same as stop; with nothing recording, audioRecord is null and it does nothing.
     */
    public void destroy() {
        stop();
    }
}
