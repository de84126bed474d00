package com.lanlavel.goodvoicerecorder.activities

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.android.material.slider.RangeSlider
import com.lanlavel.goodvoicerecorder.R
import com.lanlavel.goodvoicerecorder.helpers.getAudioFileContentUri
import com.lanlavel.goodvoicerecorder.models.Recording
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class TrimmingActivityTest {
    private fun open(duration: Int): TrimmingActivity {
        val app = RuntimeEnvironment.getApplication()
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, getAudioFileContentUri(7)), ShadowMediaPlayer.MediaInfo(duration * 1000, 0))
        val intent = Intent(app, TrimmingActivity::class.java).putExtra("Recording", Recording(7, "Memo", duration))
        return Robolectric.buildActivity(TrimmingActivity::class.java, intent).setup().get()
    }

    @Test
    fun opensRecording() {
        val activity = open(60)
        assertEquals("Memo", activity.findViewById<TextView>(R.id.recordingTitle).text)
        assertEquals(listOf(6f, 54f), activity.findViewById<RangeSlider>(R.id.trimmingSlider).values)
        assertEquals(View.GONE, activity.findViewById<RangeSlider>(R.id.playingSlider).visibility)
        assertNotNull(activity.player)
    }
}
