/*
 * Command-line start of the stand-ins of the remote course server and the CEP lookup service:
 * arguments [dataDir] [apiPort] [cepPort] [audioDir], defaults target/stand-in-data 8080 8081
 * <dataDir>/audio. Runs until the process is stopped.
 */
package stubs.server

import java.io.File

fun main(args: Array<String>) {
    val dataDir = File(args.getOrElse(0) { "target/stand-in-data" })
    val servers = StandInServers.start(dataDir, args.getOrNull(1)?.toInt() ?: 8080, args.getOrNull(2)?.toInt() ?: 8081,
        args.getOrNull(3)?.let(::File) ?: File(dataDir, "audio"))
    println("Remote server stand-in: ${servers.baseUrl} (data in ${dataDir.absolutePath})")
    println("CEP service stand-in:   ${servers.cepBaseUrl}ws/01001000/json/")
    Thread.currentThread().join()
}
