package com.garbenor

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

class NetworkLights(val port: Int, address: String) {

    // Amount of brightness removed for each color every 1/20 of a second
    // Set to higher with caution. Test on actual light.
    var dropAmount = 25

    // How often to send updated lights over the network
    val sendRate = 0.1F

    private val NUM_LIGHTS = 24
    private val NUM_FIELDS = 6

    // Header of packet is 7 bytes
    // Followed by NUM_FIELDS * NUM_LIGHTS of data
    private val START_BYTES = 7

    private val RED_OFFSET = 3
    private val GREEN_OFFSET = RED_OFFSET + 1
    private val BLUE_OFFSET = GREEN_OFFSET + 1

    private val socket = DatagramSocket()
    /**
     * The packet is 7 + 6 * 24 = 151 bytes and is sent whole every time.
     */
    private val lightData = ByteArray(START_BYTES + (NUM_FIELDS * NUM_LIGHTS))
    private var addressToSend: InetAddress

    companion object {
        /**
         * Applies one color to every light index in the group.
         */
        class LightChunk(val cfg: NetworkLights, val indices: IntArray) {
            fun setValue(r: Float, g: Float, b: Float) {
                for (index in indices) {
                    cfg.setLight(index, r, g, b)
                }
            }

            fun setValue(r: Int, g: Int, b: Int) {
                for (index in indices) {
                    cfg.setLight(index, r, g, b)
                }
            }
        }
    }

    init {
        // Header packet
        lightData[0] = 0x01
        lightData[1] = 0x00
        lightData[2] = 0x77 // 'w'
        lightData[3] = 0x61 // 'a'
        lightData[4] = 0x62 // 'b'
        lightData[5] = 0x65 // 'e'
        lightData[6] = 0x00

        var i = START_BYTES
        var ledId = 0
        while (i < lightData.size) {
            lightData[i] = 0x01    // Magic byte
            lightData[i + 1] = ledId.toByte()  // LED number
            lightData[i + 2] = 0
            lightData[i + 3] = 0   // Red
            lightData[i + 4] = 0   // Green
            lightData[i + 5] = 0   // Blue

            i += NUM_FIELDS
            ledId++
        }

        // Formats the light's address into a byte array
        // if it is only digits and dots, as an IPv4 address is (e.g. 192.168.0.20)
        if (!address.matches("[\\d.]+".toRegex())) {
            // A host name or an IPv6 address is resolved by a lookup, which can block.
            addressToSend = InetAddress.getByName(address.trim())
        } else {
            val addressChunks = address.trim().split(".")
            var addressAsBytes = ByteArray(4)
            // toByte keeps the low 8 bits, so 192 is stored as -64, which has the same bit
            // pattern.
            addressAsBytes[0] = addressChunks[0].toInt().toByte()
            addressAsBytes[1] = addressChunks[1].toInt().toByte()
            addressAsBytes[2] = addressChunks[2].toInt().toByte()
            addressAsBytes[3] = addressChunks[3].toInt().toByte()
            addressToSend = InetAddress.getByAddress(addressAsBytes)
        }

        for (i in 0 until NUM_LIGHTS) {
            setLight(i, 0, 0, 0)
        }

        setLight(0, 0, 254, 0)

        sendAll()
    }

    private fun convertColor(f: Float): Int {
        // 1.0 maps to 255. Values above 1 wrap in toByte: 1.1 gives 280, which is sent as 24.
        return (f * 255.0f).toInt()
    }

    fun setLight(lightNumber: Int, r: Float, g: Float, b: Float) {
        setLight(lightNumber, convertColor(r), convertColor(g), convertColor(b))
    }

    private fun setLight(lightNumber: Int, r: Byte, g: Byte, b: Byte) {
        // For example, light 2's red is at 7 + 12 + 3 = 22.
        lightData[START_BYTES + (lightNumber * NUM_FIELDS) + RED_OFFSET] = r
        lightData[START_BYTES + (lightNumber * NUM_FIELDS) + GREEN_OFFSET] = g
        lightData[START_BYTES + (lightNumber * NUM_FIELDS) + BLUE_OFFSET] = b
    }

    fun setLight(lightNumber: Int, ri: Int, gi: Int, bi: Int) {
        val r = ri.toByte()
        val g = gi.toByte()
        val b = bi.toByte()
        setLight(lightNumber, r, g, b)
    }

    fun getLightColor(index: Int): ByteArray {
        val r = lightData[START_BYTES + (index * NUM_FIELDS) + RED_OFFSET]
        val g = lightData[START_BYTES + (index * NUM_FIELDS) + GREEN_OFFSET]
        val b = lightData[START_BYTES + (index * NUM_FIELDS) + BLUE_OFFSET]
        return byteArrayOf(r, g, b)
    }

    fun sendAll() {
        val packet = DatagramPacket(lightData, lightData.size, addressToSend, port)
        socket.send(packet)
    }

    private var time = 0F
    private var cumu = 0F

    fun update(delta: Float) {
        // Lowers the brightness of the light if it isn't already off
        // Turning off happens faster than just subtracting dropAmount
        val fadeAmount = delta * 20
        cumu += fadeAmount

        if (cumu >= 1.0f) {
            for (i in 0 until NUM_LIGHTS) {
                var r = getLightColor(i)[0]
                var g = getLightColor(i)[1]
                var b = getLightColor(i)[2]

                val rmin = (r - dropAmount)
                val gmin = (g - dropAmount)
                val bmin = (b - dropAmount)

                // Checks to make sure colors aren't overflowing
                r = (if (r >= 0 && r < 128 && rmin < 0) 0 else (r - dropAmount)).toByte()
                g = (if (g >= 0 && g < 128 && gmin < 0) 0 else (g - dropAmount)).toByte()
                b = (if (b >= 0 && b < 128 && bmin < 0) 0 else (b - dropAmount)).toByte()

                setLight(i, r, g, b)
            }

            cumu = 0.0f
        }

        // Sends data to light every sendRate seconds
        if (time >= sendRate) {
            sendAll()
            time = 0.0f
        }
        time += delta
    }
}
