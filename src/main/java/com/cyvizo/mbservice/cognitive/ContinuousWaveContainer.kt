/*
 * Hosts one ContinuousWaveView, built only after this container has been laid out, and forwards
 * amplitude samples and clear requests to it; the wave is as wide as the container and three
 * quarters of its height.
 */
package com.cyvizo.mbservice.cognitive

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout

class ContinuousWaveContainer(context: Context?, attr: AttributeSet) : LinearLayout(context, attr) {

    private lateinit var waveView: ContinuousWaveView

    init {
        this.orientation = HORIZONTAL
        this.gravity = Gravity.CENTER_VERTICAL
        // The size of the wave depends on the laid-out size of this container
        this.post {
            waveView = ContinuousWaveView(context)
            waveView.layoutParams = LayoutParams(this.width, this.height * 3 / 4)
            this.addView(waveView)
        }
    }

    /**
     * There is no isInitialized check here, so this must only be called once the posted block has
     * created waveView.
     */
    fun feedAmplitude(amplitude: Double) {
        waveView.run {
            feedAmplitude(amplitude)
        }
    }

    fun clear() {
        if (this::waveView.isInitialized) {
            waveView.clearAmplitudeData()
        }
    }

}
