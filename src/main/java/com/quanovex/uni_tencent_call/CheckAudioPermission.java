/*
 * Probes whether the microphone and the default camera can actually be opened, which works as a
 * runtime check for permission and availability. Each check briefly opens the device with fixed
 * settings and then releases it, and it returns false on any error state or exception instead of
 * throwing. The methods share no state and can be called in any order, but each one holds the
 * hardware while it runs.
 */
package com.quanovex.uni_tencent_call;

import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

public class CheckAudioPermission {

    /**
     * Opens a 44100 Hz stereo 16-bit recorder with the smallest allowed buffer and reports whether
     * it really enters the recording state. The recorder is released on every path that gets past
     * the buffer check.
     */
    public static boolean isAudioCanUse()
    {
        int minbuffersize = AudioRecord.getMinBufferSize(44100,AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        // An error code here would make the constructor throw: the microphone can't be used.
        if (minbuffersize <= 0) {
            return false;
        }
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,44100,
                AudioFormat.CHANNEL_IN_STEREO,AudioFormat.ENCODING_PCM_16BIT,minbuffersize);
        try
        {
            audioRecord.startRecording();
        }catch (IllegalStateException e)
        {
            // A refused start leaves the recorder allocated, so it is released before returning
            // false.
            e.printStackTrace();
            audioRecord.release();
            return false;
        }
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
        {
            audioRecord.release();
            return false;
        }
        // The recording was only a probe, so it is stopped and the device handed back right away.
        audioRecord.stop();
        audioRecord.release();
        return true;
    }

    /**
     * Uses 22050 Hz mono 16-bit settings. Any exception, such as the constructor rejecting an
     * error-code buffer size, is caught and gives false.
     */
    public static boolean isVoicePermission() {
        AudioRecord audioRecord = null;
        try {
            int sampleRateInHz = 22050;
            int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            int bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz,
                    channelConfig, audioFormat);
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC, sampleRateInHz, channelConfig,
                    audioFormat, bufferSize);
            audioRecord.startRecording();
            // A recorder that stays STOPPED after startRecording means the microphone was refused.
            // The finally block still releases it.
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                return false;
            }
            audioRecord.release();
            // A second recorder is opened only after the first one is released. Its state result
            // is ignored, so reaching it already counts as success.
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC, sampleRateInHz, channelConfig,
                    audioFormat, bufferSize);
            audioRecord.startRecording();
            audioRecord.getRecordingState();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // This releases whichever recorder is current: the first one on the early false
            // return, or the second one, which is still recording, on success.
            if (audioRecord != null) {
                audioRecord.release();
            }
        }
    }


    /**
     * Opening the default camera and writing back its own parameters forces a real driver round
     * trip. Any exception, including a null camera, counts as unusable.
     */
    public static boolean isCameraCanUse() {
        boolean canUse = true;
        Camera mCamera = null;
        try {
            mCamera = Camera.open();
            Camera.Parameters mParameters = mCamera.getParameters();
            mCamera.setParameters(mParameters);
        } catch (Exception e) {
            canUse = false;
        }
        if (mCamera != null) {
            mCamera.release();
        }
        return canUse;
    }

    /**
     * 检查是否有前置或是后置摄像头
     */
    private static boolean checkCameraFacing(final int facing) {
        // Camera.getNumberOfCameras and CameraInfo only exist from API 9 (Gingerbread), so older
        // systems report no match.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return false;
        }
        try {
            final int cameraCount = Camera.getNumberOfCameras();
            final Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, info);
                if (facing == info.facing) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        // Reached when no camera has the requested facing or when a query threw.
        return false;

    }
}
