// Stand-in for the outside ad server: the JDK's HttpServer on localhost.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Vector

class AdServer {
    val registrations = Vector<Map<String, String>>()
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    val url = "http://localhost:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.query.split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
            val appId = query["appId"].orEmpty()
            val register = exchange.requestURI.path == "/register"
            if (register && appId.isNotEmpty()) registrations.add(query)
            val (code, body) = when {
                register -> if (appId.isEmpty()) 400 to "no app id".toByteArray() else 200 to byteArrayOf()
                registrations.any { it["appId"] == appId } -> 200 to File("stubs/ad.png").readBytes()
                else -> 404 to "app not registered".toByteArray()
            }
            exchange.sendResponseHeaders(code, 0)
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
