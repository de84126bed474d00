/*
 * Lets the user choose a start and end point on a recording, play that span, and save it as a new
 * audio file. onCreate reads the Recording from the intent, sizes both sliders to its duration in
 * seconds, and wires up the play button, the sliders and the trim button. leftTrim and rightTrim
 * hold the chosen range and are read both by playback and by the trim step. While audio plays, a
 * Timer posts a task to the main thread every 250 ms that moves the progress slider and pauses
 * once the position leaves the range.
 */
package com.lanlavel.goodvoicerecorder.activities

import android.content.ContentValues
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaMuxer
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore.Audio.Media
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lanlavel.goodvoicerecorder.R
import com.lanlavel.goodvoicerecorder.helpers.getAudioFileContentUri
import com.lanlavel.goodvoicerecorder.models.Recording
import com.google.android.material.slider.RangeSlider
import com.simplemobiletools.commons.extensions.getFormattedDuration
import java.nio.ByteBuffer
import java.util.Timer
import java.util.TimerTask

class TrimmingActivity : AppCompatActivity() {
    private var isPlaying: Boolean = false
    /**
     * Start and end of the range in seconds, kept in step with trimmingSlider by its change
     * listener and first set in onCreate.
     */
    private var leftTrim: Float = 0f
    private var rightTrim: Float = 0f

    var player: MediaPlayer? = null
    /**
     * Replaced by a new Timer on each setupProgressTimer call, because a cancelled Timer cannot
     * schedule tasks again.
     */
    var progressTimer: Timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle("Trimming Audio")
        setContentView(R.layout.activity_trimming)

        val recording = intent.getSerializableExtra("Recording") as? Recording
        if (recording != null) {
            findViewById<TextView>(R.id.recordingTitle).text = recording.title
        }

        val duration = recording!!.duration.toFloat()

        val trimmingSlider = findViewById<RangeSlider>(R.id.trimmingSlider)
        trimmingSlider.valueFrom = 0f
        trimmingSlider.valueTo = duration
        // The default range covers the middle 80%: for a 60-second recording the thumbs start at 6
        // and 54 seconds.
        val leftValue = duration * 0.1f
        val rightValue = duration * 0.9f
        leftTrim = leftValue
        rightTrim = rightValue
        trimmingSlider.setValues(leftValue, rightValue)

        findViewById<RangeSlider>(R.id.playingSlider).valueFrom = 0f
        findViewById<RangeSlider>(R.id.playingSlider).valueTo = duration
        findViewById<RangeSlider>(R.id.playingSlider).setValues(leftValue)
        // The progress slider stays hidden until playback starts. The play button swaps the two
        // sliders by toggling this visibility and the trim thumbs' radius.
        findViewById<RangeSlider>(R.id.playingSlider).visibility = View.GONE

        findViewById<RangeSlider>(R.id.trimmingSlider).setLabelFormatter { value: Float ->
            value.toInt().getFormattedDuration()
        }

        findViewById<RangeSlider>(R.id.trimmingSlider).labelBehavior

        val uri = getAudioFileContentUri(recording.id)
        player = MediaPlayer.create(applicationContext, uri)

        player?.seekTo(leftValue.toInt() * 1000)

        findViewById<RangeSlider>(R.id.trimmingSlider).setThumbRadius(30)

        val playBtn = findViewById<Button>(R.id.playBtn)
        playBtn.setOnClickListener {
            // Pausing stops the timer so the progress slider freezes. Resuming always restarts
            // from leftTrim, not from the paused position.
            if (player!!.isPlaying) {
                player?.pause()
                playBtn.text = "Paused"

                progressTimer.cancel()

                findViewById<RangeSlider>(R.id.playingSlider).visibility = View.GONE
                findViewById<RangeSlider>(R.id.trimmingSlider).setThumbRadius(30)

            } else {
                player?.seekTo((leftTrim*1000).toInt())
                player?.start()
                playBtn.text = "Playing"

                setupProgressTimer()

                findViewById<RangeSlider>(R.id.playingSlider).visibility = View.VISIBLE
                findViewById<RangeSlider>(R.id.trimmingSlider).setThumbRadius(0)

            }

        }

        findViewById<RangeSlider>(R.id.playingSlider).addOnChangeListener(object : RangeSlider.OnChangeListener {
            override fun onValueChange(rangeSlider: RangeSlider, value: Float, fromUser: Boolean) {
                if (fromUser) {
                    // Dragging the progress slider seeks to that point and resumes playback; the
                    // timer restarts so the next tick reflects the new position.
                    player?.seekTo((value*1000).toInt())
                    player?.start()

                    //Reset timer to ajust for touched moment/position
                    progressTimer.cancel()
                    setupProgressTimer()
                }
            }
        })

        findViewById<RangeSlider>(R.id.trimmingSlider).addOnChangeListener(object : RangeSlider.OnChangeListener {
            override fun onValueChange(rangeSlider: RangeSlider, value: Float, fromUser: Boolean) {
                if (fromUser) {
                    // values.first and values.last are the lower and upper thumbs, in seconds.
                    leftTrim = findViewById<RangeSlider>(R.id.trimmingSlider).values.first()
                    rightTrim = findViewById<RangeSlider>(R.id.trimmingSlider).values.last()
                }
            }
        })

        player?.setOnCompletionListener {
            progressTimer.cancel()
        }

        findViewById<Button>(R.id.trimBtn).setOnClickListener{
            val values = ContentValues()
            values.put(Media.DISPLAY_NAME, "trimmed_" + recording.title)
            values.put(Media.MIME_TYPE, "audio/mp4")
            // Creates an empty MediaStore entry named after the recording. The muxer then writes
            // MP4 data into its file descriptor.
            val trimmedUri = contentResolver.insert(Media.EXTERNAL_CONTENT_URI, values)!!

            val extractor = MediaExtractor()
            extractor.setDataSource(applicationContext, uri, null)
            extractor.selectTrack(0)
            // MediaExtractor times are in microseconds. SEEK_TO_CLOSEST_SYNC lands on the sync
            // sample nearest leftTrim, so the output can start slightly before or after the chosen
            // point.
            extractor.seekTo((leftTrim * 1000000).toLong(), MediaExtractor.SEEK_TO_CLOSEST_SYNC)

            contentResolver.openFileDescriptor(trimmedUri, "w")!!.use {
                val muxer = MediaMuxer(it.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                val track = muxer.addTrack(extractor.getTrackFormat(0))
                muxer.start()
                val buffer = ByteBuffer.allocate(1024 * 1024)
                val info = MediaCodec.BufferInfo()
                // Shifts the times so that the trimmed file starts at 0.
                val startTime = extractor.sampleTime
                var time = startTime
                // Copies samples without re-encoding until sampleTime passes rightTrim or becomes
                // -1 at the end of the stream. For example, rightTrim 54 gives a limit of
                // 54,000,000 µs.
                while (time >= 0 && time <= rightTrim * 1000000) {
                    // readSampleData returns the sample's byte count, which becomes the size to
                    // write, so each sample must fit in the 1 MiB buffer. The flags carry sync
                    // markers through to the muxer.
                    info.set(0, extractor.readSampleData(buffer, 0), time - startTime, extractor.sampleFlags)
                    muxer.writeSampleData(track, buffer, info)
                    extractor.advance()
                    time = extractor.sampleTime
                }
                // stop finalises the MP4 and must run before use closes the file descriptor.
                muxer.stop()
                muxer.release()
            }
            extractor.release()
            // The whole copy runs on the main thread before the screen closes.
            finish()
        }

    }

    override fun onDestroy() {
        progressTimer.cancel()
        player?.release()
        // Clearing player makes any tick already posted to the main looper skip its work through
        // the null check in the task.
        player = null
        super.onDestroy()
    }

    private fun setupProgressTimer() {
        progressTimer.cancel()
        progressTimer = Timer()

        // The first run is immediate, with later runs every 250 ms.
        progressTimer.scheduleAtFixedRate(getProgressUpdateTask(), 0, 250)      //250 milliseconds
    }

    private fun getProgressUpdateTask(): TimerTask {
        return object : TimerTask() {
            override fun run() {
                // TimerTask runs on the Timer's background thread, so views and the player are
                // touched only inside this block posted to the main looper.
                Handler(Looper.getMainLooper()).post {
                    if (player != null) {
                        // The slider shows whole seconds (5500 ms gives 6.0); the range check uses the exact position.
                        val position = player!!.currentPosition / 1000f
                        val seconds = Math.round(position).toFloat()
                        // With a range of 6 to 54 and a position of 30.2, the slider shows 30 and
                        // playback continues. Outside the range, the slider is pinned to the
                        // nearer bound and control falls through to the pause below.
                        if (position <= findViewById<RangeSlider>(R.id.trimmingSlider).values.last() && position >= findViewById<RangeSlider>(R.id.trimmingSlider).values.first()) {
                            findViewById<RangeSlider>(R.id.playingSlider).setValues(seconds)
                            return@post
                        } else if (position > findViewById<RangeSlider>(R.id.trimmingSlider).values.last()) {
                            findViewById<RangeSlider>(R.id.playingSlider).setValues(findViewById<RangeSlider>(R.id.trimmingSlider).values.last())
                        } else {
                            findViewById<RangeSlider>(R.id.playingSlider).setValues(findViewById<RangeSlider>(R.id.trimmingSlider).values.first())
                        }
                        // Playback left the trimmed range: stop it
                        player?.pause()
                        progressTimer.cancel()
                    }
                }
            }
        }
    }

}
