/*
 * Tests TrimmingActivity under Robolectric: the default trim handles, play and pause, the playing
 * slider following playback and stopping at the right trim, seeking, and the trimmed file saved to
 * MediaStore. Each test calls open first to register the media and launch the activity, then
 * clicks or drags views, then calls play to run queued main-looper work before it asserts. The
 * trim test swaps in a fake extractor, so the saved bytes show exactly which seconds were kept.
 */
package com.lanlavel.goodvoicerecorder.activities

import android.content.Intent
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Looper
import android.provider.MediaStore.Audio.Media
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.material.slider.RangeSlider
import com.lanlavel.goodvoicerecorder.R
import com.lanlavel.goodvoicerecorder.helpers.getAudioFileContentUri
import com.lanlavel.goodvoicerecorder.models.Recording
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.nio.ByteBuffer
import java.time.Duration

// The device's extractor for the trim test: 60 one-byte samples, one a second, each byte its second.
@Implements(MediaExtractor::class)
class OneSampleASecondExtractor {
    private var second = 0
    @Implementation fun getTrackFormat(index: Int) = MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1)
    /**
     * The seek mode is ignored and times truncate to whole seconds, so 6 400 000 µs lands on
     * sample 6.
     */
    @Implementation fun seekTo(timeUs: Long, mode: Int) { second = (timeUs / 1000000).toInt() }
    /**
     * Returning -1 once all 60 samples are passed marks the end of the stream.
     */
    @Implementation fun getSampleTime() = if (second < 60) second * 1000000L else -1
    /**
     * The absolute put leaves the buffer position unchanged, and the returned 1 is the sample
     * size.
     */
    @Implementation fun readSampleData(buffer: ByteBuffer, offset: Int): Int { buffer.put(offset, second.toByte()); return 1 }
    @Implementation fun advance() = ++second < 60
}

@RunWith(RobolectricTestRunner::class)
class TrimmingActivityTest {
    private lateinit var activity: TrimmingActivity
    private val trimming get() = activity.findViewById<RangeSlider>(R.id.trimmingSlider)
    private val playing get() = activity.findViewById<RangeSlider>(R.id.playingSlider)
    private val playBtn get() = activity.findViewById<Button>(R.id.playBtn)

    private fun open(duration: Int) {
        val app = RuntimeEnvironment.getApplication()
        // Registered before launch so the shadow player knows this URI, with the duration in
        // milliseconds and no preparation delay; the Recording below carries the same id 7.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, getAudioFileContentUri(7)), ShadowMediaPlayer.MediaInfo(duration * 1000, 0))
        val intent = Intent(app, TrimmingActivity::class.java).putExtra("Recording", Recording(7, "Memo", duration))
        activity = Robolectric.buildActivity(TrimmingActivity::class.java, intent).setup().get()
    }

    // Lets the timer's thread post its ticks, then plays the clock forward.
    private fun play(seconds: Long) {
        // This is a real wall-clock wait, since idleFor only moves the looper's fake clock, so
        // play(0) just runs whatever is pending.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }

    private fun drag(slider: RangeSlider, from: Float, to: Float) {
        // Assumes the track starts at 0: on a track ending at 60, the value 30 maps to half the
        // track width past the padding.
        fun x(value: Float) = slider.trackSidePadding + value / slider.valueTo * slider.trackWidth
        // The down event at from grabs the thumb that sits there, so drag(trimming, 6f, 20f) moves
        // the left thumb.
        for ((action, value) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to))
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x(value), 0f, 0))
    }

    @Test
    fun opensRecording() {
        open(60)
        assertEquals("Memo", activity.findViewById<TextView>(R.id.recordingTitle).text)
        // The default handles sit at 10% and 90% of the 60 s length.
        assertEquals(listOf(6f, 54f), trimming.values)
        assertEquals(View.GONE, playing.visibility)
    }

    @Test
    fun playsAndPauses() {
        open(60)
        playBtn.performClick()
        play(0)
        assertEquals(6000, activity.player!!.currentPosition)
        // While playing, the trim thumbs shrink to radius 0 and the playing slider appears.
        assertEquals(listOf("Playing", View.VISIBLE, 0), listOf(playBtn.text, playing.visibility, trimming.thumbRadius))
        playBtn.performClick()
        assertEquals(listOf("Paused", View.GONE, 30), listOf(playBtn.text, playing.visibility, trimming.thumbRadius))
        val player = activity.player!!
        assertFalse(player.isPlaying)
        activity.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun followsAndStopsAtRightTrim() {
        open(64)
        playBtn.performClick()
        play(10)
        play(0)
        assertEquals(listOf(16f), playing.values)
        assertTrue(activity.player!!.isPlaying)
        play(45)
        play(0)
        // 90% of 64 s is 57.6, and 45 more seconds would pass it, so playback stops with the
        // slider parked on the right trim.
        assertEquals(listOf(57.6f), playing.values)
        assertFalse(activity.player!!.isPlaying)
    }

    @Test
    fun movedThumbsSetThePreviewRange() {
        open(60)
        drag(trimming, 6f, 20f)
        // Unlike the touch drag, a programmatic setValues must leave the preview start at 20 s.
        trimming.setValues(30f, 40f)
        playBtn.performClick()
        play(0)
        assertEquals(20000, activity.player!!.currentPosition)
    }

    @Test
    fun playingSliderSeeks() {
        open(60)
        playBtn.performClick()
        play(0)
        drag(playing, 6f, 30f)
        play(0)
        assertEquals(30000, activity.player!!.currentPosition)
        assertTrue(activity.player!!.isPlaying)
    }

    @Test
    @Config(shadows = [OneSampleASecondExtractor::class])
    fun trimsToChosenRange() {
        open(60)
        activity.findViewById<View>(R.id.trimBtn).performClick()
        assertTrue(activity.isFinishing)
        val cursor = activity.contentResolver.query(Media.EXTERNAL_CONTENT_URI, null, "title=?", arrayOf("trimmed_Memo"), null)!!
        cursor.moveToFirst()
        val trimmed = getAudioFileContentUri(cursor.getLong(0))
        // The default trim from 6 to 54 keeps samples 6 through 54 inclusive, which is 49 bytes,
        // each equal to its second.
        assertArrayEquals(ByteArray(49) { (it + 6).toByte() }, activity.contentResolver.openInputStream(trimmed)!!.readBytes())
    }
}
