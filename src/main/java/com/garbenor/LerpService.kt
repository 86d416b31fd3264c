package com.garbenor

import com.badlogic.gdx.math.Interpolation
import kotlin.math.min

/**
 * Can be used to translate game positions to their lerped ones
 *
 */
class LerpService(val type: Interpolation, var lengthInSeconds: Float, var enabled: Boolean = true) {
    var runningTime = 0.0f
    fun reset() {
        runningTime = 0.0f
    }

    /**
     * Apply the timer
     * @param delta The current delta in seconds
     */
    fun update(delta: Float) {
        if (enabled) {
            runningTime += delta
        }
    }

    /**
     * Check to see if the current timer is finished
     * @return True if the timer has finished
     */
    val isFinished: Boolean
        get() = runningTime >= lengthInSeconds

    /**
     * Get the latest applied value.
     * By default this will always be between 0 and 1, unless the interface is overriden to have an overshoot like the
     * elastic interpolation effect.
     * You can use the [isFinished] value to determine if
     * the timer is actually elapsed or not.
     * @return The latest applied value
     */
    fun apply(): Float {
        // Time is clamped to at most 1, so running past the length holds the end value. For
        // example, 0.5s of a 2s length passes 0.25.
        val actualTime = min(1.0f, runningTime / lengthInSeconds)
        return type.apply(actualTime)
    }
}
