// Stand-in for the profiling service, which can't be reached here: a small HTTP server on 127.0.0.1 that takes
// the plugin's version uploads, keeps them, answers each with a dashboard URL and serves what it kept there.
// Start: ProfilingServiceStandIn PORT; point a build at it with -Pspecto.endpointOverride=http://127.0.0.1:PORT
package dev.specto.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

class ProfilingServiceStandIn(port: Int) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val versions = ConcurrentHashMap<String, String>()
    val port: Int get() = server.address.port

    init {
        server.createContext("/versions") { exchange -> exchange.use { upload(it) } }
        server.createContext("/dashboard/") { exchange ->
            exchange.use { it.answer(versions[it.requestURI.path]?.let { kept -> 200 to kept } ?: (404 to "No such version")) }
        }
    }

    private fun upload(exchange: HttpExchange) {
        val values = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
        }
        val apiKey = exchange.requestHeaders.getFirst("X-Api-Key")
        val applicationId = values["applicationId"]
        if (exchange.requestMethod != "POST" || apiKey.isNullOrBlank() || applicationId.isNullOrBlank()) {
            exchange.answer(400 to "An upload needs a POST with an API key and an application ID")
            return
        }
        val path = "/dashboard/$applicationId/${values["versionCode"]}"
        val mapping = exchange.requestBody.readBytes().decodeToString()
        versions[path] = values.entries.joinToString("") { "${it.key}=${it.value}\n" } + "mapping:\n$mapping"
        exchange.answer(200 to "http://127.0.0.1:$port$path")
    }

    private fun HttpExchange.answer(response: Pair<Int, String>) {
        val body = response.second.toByteArray()
        sendResponseHeaders(response.first, body.size.toLong())
        responseBody.write(body)
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)
}

fun main(args: Array<String>) {
    val server = ProfilingServiceStandIn(args.first().toInt()).start()
    println("Profiling service stand-in listening on http://127.0.0.1:${server.port}")
}
