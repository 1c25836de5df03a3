package app.zalraria.server.roku

import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder

// Discovery is the ordinary SSDP search: an M-SEARCH multicast to
// 239.255.255.250:1900 with ST roku:ecp, and every Roku on the LAN answers
// with its IP. Each one is then named from /query/device-info on port 8060.
// Pairing posts the server's address to port 8324 on the Roku.

/**
 * Search the LAN for Rokus, listening for answers until [timeoutMs] has
 * passed, and name each one that answered.
 */
fun discoverRokus(timeoutMs: Int = 3000): List<RokuDevice> {
    val request = "M-SEARCH * HTTP/1.1\r\n" +
        "Host: 239.255.255.250:1900\r\n" +
        "Man: \"ssdp:discover\"\r\n" +
        "ST: roku:ecp\r\n" +
        "MX: 2\r\n\r\n"
    // A set, because every Roku answers both sends and would otherwise be listed twice.
    val ips = mutableSetOf<String>()

    DatagramSocket().use { socket ->
        socket.soTimeout = 500
        // The system property points the search at another host, such as a stand-in on this machine.
        val multicast = InetAddress.getByName(System.getProperty("zalraria.ssdp", "239.255.255.250"))
        val payload = request.toByteArray()

        // UDP is lossy, so send twice.
        repeat(2) {
            socket.send(DatagramPacket(payload, payload.size, multicast, 1900))
        }

        val buf = ByteArray(2048)
        val deadline = System.currentTimeMillis() + timeoutMs
        // The 500 ms socket timeout wakes this loop so the deadline is checked, so listening can
        // run up to about 500 ms past timeoutMs.
        while (System.currentTimeMillis() < deadline) {
            try {
                // A new packet each time, because receive() shrinks the packet's length to the
                // last datagram and a reused packet would cut off longer replies.
                val packet = DatagramPacket(buf, buf.size)
                socket.receive(packet)
                val text = String(packet.data, 0, packet.length)
                // Only replies whose location is plain http to a dotted IPv4 address on port 8060
                // are kept. Others are ignored.
                Regex("""(?i)location:\s*http://([\d.]+):8060""").find(text)
                    ?.let { ips += it.groupValues[1] }
            } catch (e: SocketTimeoutException) {
                // keep listening until the deadline
            }
        }
    }

    // Names are fetched one after another, each taking up to about 4 s. The IP stands in when no
    // name is found.
    return ips.map { RokuDevice(it, deviceName(it) ?: it) }
}

/** The device's name: first the user-given device name, then the model. */
private fun deviceName(ip: String): String? = runCatching {
    // Any failure here, such as a refused connection, a timeout or an error status, ends in null
    // through runCatching.
    val conn = URL("http://$ip:8060/query/device-info").openConnection().apply {
        connectTimeout = 2000
        readTimeout = 2000
    }
    val xml = conn.inputStream.bufferedReader().readText()
    Regex("""<user-device-name>([^<]+)</user-device-name>""").find(xml)?.groupValues?.get(1)
        ?: Regex("""<friendly-model-name>([^<]+)</friendly-model-name>""").find(xml)?.groupValues?.get(1)
}.getOrNull()

/**
 * Pair with a Roku by handing it the server's address. Returns null on
 * success, or a message for the caller to show.
 */
fun pairWithRoku(ip: String, serverUrl: String): String? {
    return try {
        val conn = (URL("http://$ip:8324/server").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 3000
            readTimeout = 5000
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }
        conn.outputStream.use {
            // The URL is form-encoded so its ':' and '/' stay inside the single server field.
            it.write("server=${URLEncoder.encode(serverUrl, "UTF-8")}".toByteArray())
        }
        // Any answer outside 2xx counts as a failed pairing.
        val code = conn.responseCode
        if (code !in 200..299) "Zalraria answered $code. Open Zalraria on the Roku and try again." else null
    } catch (e: Throwable) {
        // A refused or timed-out connect on 8324 means nothing is listening there.
        if (e is ConnectException || e is SocketTimeoutException) {
            "Zalraria is not open on that Roku (port 8324 did not answer). Open Zalraria and try again."
        } else {
            "Could not reach the Roku: ${e.message}"
        }
    }
}
