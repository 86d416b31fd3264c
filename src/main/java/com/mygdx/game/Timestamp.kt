/*
 * Converts hours, minutes and seconds to total seconds; for example, 0:01:30 is 90.
 */
package com.mygdx.game

class Timestamp(hours: Int, minutes: Int, seconds: Float) {
    val seconds: Float = hours * 3600f + minutes * 60f + seconds
}
