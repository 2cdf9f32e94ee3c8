// Stand-in for the user's Matrix homeserver, which can't be had here: only the sync and send
// endpoints that MatrixSyncService and a sender use, on loopback. Every room that has events counts
// as joined by every user; `next_batch` is the number of events seen.
package homeserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

class Homeserver(port: Int, private val users: Map<String, String>) {
    private class Event(val roomId: String, val json: String)

    private val events = ArrayList<Event>()
    private val lock = Object()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/_matrix/client/v3/") { handle(it) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        // A request with no Authorization header gets M_UNKNOWN_TOKEN here, where the Matrix spec
        // answers M_MISSING_TOKEN.
        val user = users[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
        val path = ex.requestURI.rawPath.removePrefix("/_matrix/client/v3/").split("/").map { URLDecoder.decode(it, "UTF-8") }
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        when {
            user == null -> reply(ex, 401, """{"errcode":"M_UNKNOWN_TOKEN","error":"Unknown token"}""")
            ex.requestMethod == "GET" && path == listOf("sync") ->
                reply(ex, 200, sync(query["since"]?.toIntOrNull() ?: 0, query["timeout"]?.toLongOrNull() ?: 0))
            // The transaction id in path[4] is never read, so a repeated PUT stores a second
            // event, whereas in Matrix a resend with the same transaction id is not stored again.
            ex.requestMethod == "PUT" && path.size == 5 && path[0] == "rooms" && path[2] == "send" -> {
                val content = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                reply(ex, 200, """{"event_id":${quote(send(path[1], user, path[3], content))}}""")
            }
            else -> reply(ex, 404, """{"errcode":"M_UNRECOGNIZED","error":"Unrecognized request"}""")
        }
    }

    private fun send(roomId: String, sender: String, type: String, content: String): String = synchronized(lock) {
        val id = "\$${events.size + 1}"
        val json = """{"event_id":${quote(id)},"type":${quote(type)},"sender":${quote(sender)},""" +
            """"origin_server_ts":${System.currentTimeMillis()},"content":$content}"""
        events += Event(roomId, json)
        lock.notifyAll()
        id
    }

    /** Long-poll: waits up to timeout ms for events after `since`. */
    private fun sync(since: Int, timeout: Long): String = synchronized(lock) {
        val until = System.currentTimeMillis() + timeout
        while (events.size <= since && System.currentTimeMillis() < until) lock.wait(maxOf(1, until - System.currentTimeMillis()))
        val rooms = events.drop(since).groupBy { it.roomId }.entries.joinToString(",") { (room, list) ->
            """${quote(room)}:{"timeline":{"events":[${list.joinToString(",") { it.json }}]}}"""
        }
        """{"next_batch":"${events.size}","rooms":{"join":{$rooms}}}"""
    }

    private fun reply(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun quote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}

/** Homeserver PORT TOKEN=@user:server ... */
fun main(args: Array<String>) {
    val server = Homeserver(args[0].toInt(), args.drop(1).associate { it.substringBefore("=") to it.substringAfter("=") })
    println("homeserver on ${server.baseUrl}")
    Thread.currentThread().join()
}
