/*
 * Stand-in of the CEP lookup service the app calls through ViaCepApi (JVM only, for tests and
 * manual runs): GET /ws/{cep}/json/ on 127.0.0.1 answers the address of an 8-digit CEP from a
 * small data file (stubs/data/ceps.json, a JSON list of ViaCepResponse-shaped addresses), an
 * unknown CEP with {"erro":true}, and a CEP that is not 8 digits with HTTP 400, as the real
 * service does. CepBook is also what the remote stand-in's location.php?action=cep reads.
 */
package stubs.cep

import com.example.data.remote.ViaCepResponse
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class CepBook(file: File) {
    private val moshi = Moshi.Builder().build()
    val adapter = moshi.adapter(ViaCepResponse::class.java)
    private val entries: List<ViaCepResponse> =
        moshi.adapter<List<ViaCepResponse>>(Types.newParameterizedType(List::class.java, ViaCepResponse::class.java)).fromJson(file.readText())!!

    fun find(cepDigits: String): ViaCepResponse? = entries.firstOrNull { it.cep.orEmpty().filter(Char::isDigit) == cepDigits }
}

class CepServer(book: CepBook, port: Int) {
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl = "http://127.0.0.1:${http.address.port}/"

    init {
        http.createContext("/") { ex ->
            val cep = Regex("^/ws/([^/]*)/json/?$").find(ex.requestURI.path)?.groupValues?.get(1)
            val (status, body, type) = when {
                cep == null || ex.requestMethod != "GET" -> Triple(404, "Not Found", "text/plain")
                !cep.matches(Regex("\\d{8}")) -> Triple(400, "<h1>Http 400</h1><p>Verifique o CEP informado.</p>", "text/html; charset=utf-8")
                else -> Triple(200, book.find(cep)?.let { book.adapter.indent("  ").toJson(it) } ?: "{\n  \"erro\": true\n}", "application/json; charset=utf-8")
            }
            val bytes = body.toByteArray()
            ex.responseHeaders.set("Content-Type", type)
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    fun stop() = http.stop(0)
}
