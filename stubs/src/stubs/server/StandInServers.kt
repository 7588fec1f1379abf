/*
 * Starts the stand-ins of the remote course server (RemoteServer) and of the CEP lookup service
 * (CepServer) together on 127.0.0.1, each on a free port unless one is given. Tests call
 * StandInServers.start(dataDir), point the app's apiBaseUrl at baseUrl (ends in "api/") and its
 * CEP setting at cepBaseUrl, and call stop() at the end.
 */
package stubs.server

import stubs.cep.CepBook
import stubs.cep.CepServer
import java.io.File

class StandInServers private constructor(val remote: RemoteServer, val cep: CepServer) {
    val baseUrl: String get() = remote.baseUrl
    val cepBaseUrl: String get() = cep.baseUrl

    /** Refuses every token given so far (the app then has to log in again). */
    fun expireTokens() = remote.expireTokens()

    fun stop() {
        remote.stop()
        cep.stop()
    }

    companion object {
        val DEFAULT_CEP_FILE = File("stubs/data/ceps.json")

        fun start(
            dataDir: File,
            port: Int = 0,
            cepPort: Int = 0,
            audioDir: File = File(dataDir, "audio"),
            cepFile: File = DEFAULT_CEP_FILE,
            tokenTtlMillis: Long = 8 * 3_600_000L,
        ): StandInServers {
            val book = CepBook(cepFile)
            val remote = RemoteServer(dataDir, audioDir, book, tokenTtlMillis, port)
            return StandInServers(remote, runCatching { CepServer(book, cepPort) }.onFailure { remote.stop() }.getOrThrow())
        }
    }
}
