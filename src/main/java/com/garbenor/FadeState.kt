/*
 * The four phases of a screen fade between visible and black.
 */
package com.garbenor

enum class FadeState {
    VISIBLE,
    BLACK,
    FADING_OUT,
    FADING_IN
}
