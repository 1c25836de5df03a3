// Stand-in for Roku devices running the Zalraria channel, for tests and the start command: the
// app is never built with it. It answers SSDP searches on 127.0.0.1:1900, serves each device's
// /query/device-info on IP:8060 and takes the channel's POST /server on IP:8324.
package stubs

import fi.iki.elonen.NanoHTTPD
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** One device: a loopback IP such as 127.0.0.2 and, when given, its user-device-name. */
data class StandInRoku(val ip: String, val name: String?)

class RokuStandIn(private val devices: List<StandInRoku>, ssdpHost: String = "127.0.0.1") : Closeable {
    /** Every pairing taken: the device's IP and the server field it got. */
    val paired = CopyOnWriteArrayList<Pair<String, String>>()

    private val ssdp = DatagramSocket(null).apply {
        reuseAddress = true
        bind(InetSocketAddress(ssdpHost, 1900))
    }
    private val servers = devices.flatMap { listOf(DeviceInfo(it), Pairing(it)) }

    init {
        servers.forEach { it.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true) }
        thread(isDaemon = true) { answerSearches() }
    }

    private fun answerSearches() {
        val buf = ByteArray(2048)
        while (!ssdp.isClosed) {
            val packet = DatagramPacket(buf, buf.size)
            runCatching { ssdp.receive(packet) }.onFailure { return }
            val text = String(packet.data, 0, packet.length)
            if (!text.startsWith("M-SEARCH") || !Regex("""(?im)^ST:\s*roku:ecp\s*$""").containsMatchIn(text)) continue
            for (device in devices) {
                val reply = ("HTTP/1.1 200 OK\r\nCache-Control: max-age=3600\r\nST: roku:ecp\r\n" +
                    "LOCATION: http://${device.ip}:8060/\r\nUSN: uuid:roku:ecp:${device.ip}\r\n\r\n").toByteArray()
                ssdp.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            }
        }
    }

    private class DeviceInfo(private val device: StandInRoku) : NanoHTTPD(device.ip, 8060) {
        override fun serve(session: IHTTPSession): Response =
            if (session.uri != "/query/device-info") newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "")
            else newFixedLengthResponse(
                Response.Status.OK, "text/xml",
                "<device-info><friendly-model-name>Roku Express</friendly-model-name>" +
                    (device.name?.let { "<user-device-name>$it</user-device-name>" } ?: "") + "</device-info>",
            )
    }

    private inner class Pairing(private val device: StandInRoku) : NanoHTTPD(device.ip, 8324) {
        override fun serve(session: IHTTPSession): Response {
            if (session.method != Method.POST || session.uri != "/server") {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "")
            }
            session.parseBody(HashMap())
            val server = session.parameters["server"]?.firstOrNull().orEmpty()
            println("Roku ${device.ip} (${device.name ?: "no name"}) got server: $server")
            paired += device.ip to server
            val ok = Regex("""http://[^/\s]+(/\S*)?""").matches(server)
            return newFixedLengthResponse(if (ok) Response.Status.OK else Response.Status.BAD_REQUEST, "text/plain", "")
        }
    }

    override fun close() {
        ssdp.close()
        servers.forEach { it.stop() }
    }

    companion object {
        /** Arguments: one or more IP[=name]. Runs until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val devices = args.map { StandInRoku(it.substringBefore('='), it.substringAfter('=', "").ifEmpty { null }) }
            RokuStandIn(devices)
            devices.forEach { println("Roku stand-in ${it.ip} (${it.name ?: "no name"}) on :8060 and :8324") }
            Thread.currentThread().join()
        }
    }
}
