/*
 * Runs the whole demo through DesktopLauncher while a thread collects the UDP light packets sent
 * to port 9909. It then checks the run length, the packet size, and when certain light colours
 * appear relative to the first packet.
 */
package com.garbenor

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketException
import kotlin.concurrent.thread

class DemoRunTest {
    private class Packet(val seconds: Double, val data: ByteArray) {
        /**
         * Each light takes 6 bytes after a 7-byte header, with RGB at bytes 3 to 5 of the light.
         * Example: light 1 reads bytes 16, 17 and 18.
         */
        fun light(index: Int) = List(3) { data[7 + index * 6 + 3 + it].toInt() and 0xff }
    }

    @Test
    @Timeout(200)
    fun `the demo plays its scenes on the track, sends the lights and ends with the track`() {
        val packets = mutableListOf<Packet>()
        val started = System.nanoTime()
        fun seconds() = (System.nanoTime() - started) / 1e9
        DatagramSocket(9909).use { socket ->
            thread(isDaemon = true) {
                val buffer = ByteArray(512)
                try {
                    while (true) {
                        val packet = DatagramPacket(buffer, buffer.size)
                        socket.receive(packet)
                        // The shared receive buffer is copied for each packet; the list is locked
                        // because the test thread reads it afterwards.
                        synchronized(packets) { packets += Packet(seconds(), buffer.copyOf(packet.length)) }
                    }
                } catch (closed: SocketException) {
                }
            }
            // main returns when the demo ends; closing the socket then stops the receiver through
            // SocketException.
            DesktopLauncher.main(arrayOf("-w"))
        }
        val ran = seconds()
        assertTrue(ran > 70, "ran $ran s")
        assertTrue(packets.all { it.data.size == 151 })

        val start = packets.first().seconds
        // Within 13 s of the first packet, lights 1, 20 and 21 must equal a non-black light 0.
        val startTriangle = packets.filter { it.seconds - start < 13 }.filter { p ->
            p.light(0).sum() > 0 && listOf(1, 20, 21).all { p.light(it) == p.light(0) }
        }
        assertTrue(startTriangle.isNotEmpty(), "StartTriangle's colours on lights 0, 1, 20 and 21")
        // Pure red on light 22 or 23 has to appear, and only later than 30 s after the start.
        val tomb = packets.filter { p -> listOf(22, 23).any { p.light(it)[0] > 0 && p.light(it)[1] + p.light(it)[2] == 0 } }
        assertTrue(tomb.isNotEmpty() && tomb.all { it.seconds - start > 30 }, "Tomb's red on lights 22 or 23")
    }
}
