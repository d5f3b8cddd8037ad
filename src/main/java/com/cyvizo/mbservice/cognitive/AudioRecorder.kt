package com.cyvizo.mbservice.cognitive

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Reads 16 kHz mono 16-bit PCM from the microphone on a background thread, no faster than the
 * microphone delivers it. Every block read gives one amplitude to the listener; during
 * recordDurationPCM the blocks are also written to a raw .pcm file, until it holds the asked
 * duration's samples. The amplitude is the block's level in dB (20·log10 of its RMS, 0 to about 90)
 * divided by LEVEL_SCALE, so speech (60–75 dB) lands at 0.24–0.30, the range CognitiveView maps
 * onto its meters.
 */
class AudioRecorder private constructor(private val context: Context) {

    companion object {
        private const val SAMPLE_RATE = 16000
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        private const val LEVEL_SCALE = 250.0
        private const val AUDIO_FOLDER_NAME = "TempAudios"

        @Volatile
        private var instance: AudioRecorder? = null

        fun getInstance(context: Context): AudioRecorder =
            instance ?: synchronized(this) {
                instance ?: AudioRecorder(context.applicationContext).also { instance = it }
            }
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var audioRecord: AudioRecord? = null
    private var bufferSize = 0
    private var amplitudeListener: OnAmplitudeUpdateListener? = null

    @Volatile
    private var isRecording = false

    /**
     * The file of the running recordDurationPCM, when it stops, and who is told; guarded by this.
     */
    private var pcmFile: File? = null
    private var pcmOutput: FileOutputStream? = null
    private var pcmSamplesLeft = 0L
    private var recordFinishListener: OnRecordFinishListener? = null

    fun setOnAmplitudeUpdateListener(listener: OnAmplitudeUpdateListener?) {
        amplitudeListener = listener
    }

    /**
     * Creates the AudioRecord; without the RECORD_AUDIO permission it stays uninitialized and
     * startRecord does nothing.
     */
    @SuppressLint("MissingPermission")
    fun createDefaultAudio() {
        audioRecord?.release()
        bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize)
    }

    fun startRecord() {
        val record = audioRecord ?: return
        if (isRecording || record.state != AudioRecord.STATE_INITIALIZED) return
        isRecording = true
        record.startRecording()
        Thread { readLoop(record) }.start()
    }

    /**
     * Writes the next [duration] seconds of audio to a new .pcm file and then hands its path to
     * [listener] on the main thread. A recording still running is ended first as interrupted.
     */
    fun recordDurationPCM(duration: Int, listener: OnRecordFinishListener) {
        synchronized(this) {
            finishPcm(true)
            val folder = File(context.externalCacheDir ?: context.cacheDir, AUDIO_FOLDER_NAME)
            folder.mkdirs()
            val file = File(folder, "${System.currentTimeMillis()}.pcm")
            pcmFile = file
            pcmOutput = FileOutputStream(file)
            pcmSamplesLeft = duration.toLong() * SAMPLE_RATE
            recordFinishListener = listener
        }
        startRecord()
        if (!isRecording) synchronized(this) { finishPcm(true) }
    }

    /**
     * Stops reading and releases the microphone; a recording still running ends as interrupted.
     */
    fun dispose() {
        isRecording = false
        synchronized(this) { finishPcm(true) }
        audioRecord?.run {
            if (recordingState == AudioRecord.RECORDSTATE_RECORDING) stop()
            release()
        }
        audioRecord = null
        amplitudeListener = null
    }

    private fun readLoop(record: AudioRecord) {
        val buffer = ShortArray(bufferSize / 2)
        val started = System.nanoTime()
        var samples = 0L
        while (isRecording) {
            val read = record.read(buffer, 0, buffer.size)
            if (read < 0) {
                isRecording = false
                synchronized(this) { finishPcm(true) }
                break
            }
            if (read <= 0) continue
            // A microphone delivers SAMPLE_RATE samples a second; a source that answers at once
            // (no blocking read) is held to that pace.
            samples += read
            val ahead = samples * 1000 / SAMPLE_RATE - (System.nanoTime() - started) / 1_000_000
            if (ahead > 0) Thread.sleep(ahead)
            amplitudeListener?.onAmplitudeUpdate(level(buffer, read) / LEVEL_SCALE)
            synchronized(this) {
                val output = pcmOutput ?: return@synchronized
                val kept = minOf(read.toLong(), pcmSamplesLeft).toInt()
                val bytes = ByteArray(kept * 2)
                for (i in 0 until kept) {
                    // Little-endian, as AudioRecord delivers 16-bit PCM
                    bytes[i * 2] = (buffer[i].toInt() and 0xFF).toByte()
                    bytes[i * 2 + 1] = (buffer[i].toInt() shr 8).toByte()
                }
                output.write(bytes)
                pcmSamplesLeft -= kept
                if (pcmSamplesLeft <= 0) finishPcm(false)
            }
        }
    }

    private fun level(buffer: ShortArray, length: Int): Double {
        var sum = 0.0
        for (i in 0 until length) sum += buffer[i] * buffer[i].toDouble()
        val rms = sqrt(sum / length)
        return if (rms < 1) 0.0 else 20 * log10(rms)
    }

    /**
     * Closes the current .pcm file, if any, and tells its listener. Called while holding this.
     */
    private fun finishPcm(isInterrupted: Boolean) {
        val file = pcmFile ?: return
        val listener = recordFinishListener
        pcmOutput?.close()
        pcmOutput = null
        pcmFile = null
        recordFinishListener = null
        mainHandler.post { listener?.onRecordFinish(file.absolutePath, isInterrupted) }
    }
}
