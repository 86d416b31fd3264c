/*
 * Launch options: fullscreen or not, and a network address and port.
 */
package com.garbenor

class StartParams(val fullscreen: Boolean, val networkAddress: String, val networkPort: Int)
