/*
 * Callback that receives one amplitude reading as a Double.
 */
package com.cyvizo.mbservice.cognitive

interface OnAmplitudeUpdateListener {
	fun onAmplitudeUpdate(amplitude: Double)
}
