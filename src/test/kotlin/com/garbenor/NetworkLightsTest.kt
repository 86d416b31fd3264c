/*
 * Checks NetworkLights' UDP packets by receiving them on a local socket: size, header, per-light
 * layout, fading and IPv6 sending. A packet is 151 bytes: a 7-byte header, then 24 lights of 6
 * bytes each, with RGB at offsets 3 to 5.
 */
package com.garbenor

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

class NetworkLightsTest {
    private fun receive(socket: DatagramSocket): ByteArray {
        val packet = DatagramPacket(ByteArray(512), 512)
        socket.receive(packet)
        return packet.data.copyOf(packet.length)
    }

    private fun light(packet: ByteArray, index: Int) =
        IntArray(3) { packet[7 + index * 6 + 3 + it].toInt() and 0xff }

    @Test
    fun `sends every light in one packet and fades them by the drop amount`() {
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { socket ->
            socket.soTimeout = 5000
            val lights = NetworkLights(socket.localPort, "localhost")
            val first = receive(socket)
            assertEquals(151, first.size)
            assertArrayEquals(byteArrayOf(1, 0, 0x77, 0x61, 0x62, 0x65, 0), first.copyOf(7))
            // Light 23, the last one, carries 1 and its own index in its first two bytes.
            assertEquals(1, first[7 + 23 * 6].toInt())
            assertEquals(23, first[7 + 23 * 6 + 1].toInt())
            assertArrayEquals(intArrayOf(0, 254, 0), light(first, 0))

            lights.dropAmount = 45
            // Float channels become bytes, so 1 and 0.5 start near 255 and 127.
            lights.setLight(5, 1f, 0.5f, 0f)
            lights.setLight(6, 10, 200, 46)
            lights.update(0.1f)
            lights.update(0f)
            val faded = receive(socket)
            // Between these packets each channel falls by the drop amount of 45 and stops at 0:
            // 255 gives 210, 200 gives 155, 46 gives 1 and 10 gives 0.
            assertArrayEquals(intArrayOf(210, 82, 0), light(faded, 5))
            assertArrayEquals(intArrayOf(0, 155, 1), light(faded, 6))
            assertArrayEquals(intArrayOf(0, 209, 0), light(faded, 0))
        }
    }

    @Test
    fun `sends to an IPv6 address`() {
        // The receiving socket is bound to ::1, so the packet has to arrive over IPv6 loopback.
        DatagramSocket(0, InetAddress.getByName("::1")).use { socket ->
            socket.soTimeout = 5000
            NetworkLights(socket.localPort, "::1")
            assertEquals(151, receive(socket).size)
        }
    }

    @Test
    fun `runs on without a light server and refuses an address it can't read`() {
        // The port comes from a socket that is already closed, so nothing listens there and
        // updates still run.
        val port = DatagramSocket(0).use { it.localPort }
        val lights = NetworkLights(port, "127.0.0.1")
        repeat(3) { lights.update(0.1f) }
        assertThrows<Exception> { NetworkLights(port, "1.2") }
    }
}
