/*
 * Stand-in of the remote server: its storage. Each table is one JSON file in a folder (a JSON
 * object of records, read and written through Moshi's generic Map adapter); the records keep the
 * shapes of the app's DTOs, so the app's own JsonAdapters turn them into DTOs and back. Also the
 * helpers the endpoints share: a clock that never gives the same millisecond twice, SHA-256 of
 * files, and zip snapshots of the folder (made and put back by backup.php).
 */
package stubs.server

import com.squareup.moshi.Moshi
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

typealias Record = MutableMap<String, Any?>

class Store(val dir: File) {
    val moshi: Moshi = Moshi.Builder().build()
    val any = moshi.adapter(Any::class.java)
    private var last = 0L

    init { dir.mkdirs() }

    fun now(): Long {
        last = maxOf(System.currentTimeMillis(), last + 1)
        return last
    }

    @Suppress("UNCHECKED_CAST")
    fun table(name: String): MutableMap<String, Record> {
        val f = File(dir, "$name.json")
        return if (f.isFile) tidy(any.fromJson(f.readText())) as MutableMap<String, Record> else linkedMapOf()
    }

    // Written beside the table and moved over it, so a reader never sees a half-written file.
    fun save(name: String, table: Map<String, Any?>) {
        val tmp = File(dir, "$name.json.tmp").apply { writeText(any.indent("  ").toJson(table)) }
        Files.move(tmp.toPath(), File(dir, "$name.json").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** A stored record (or any JSON value) as one of the app's DTO classes. */
    inline fun <reified T : Any> read(value: Any?): T = moshi.adapter(T::class.java).fromJsonValue(value)!!

    /** A DTO as a record to store, with extra keys added by the caller when needed. */
    @Suppress("UNCHECKED_CAST")
    fun record(dto: Any, vararg extra: Pair<String, Any?>): Record =
        LinkedHashMap(any.toJsonValue(dto) as Map<String, Any?>).apply { putAll(extra) }

    // Whole numbers read back as Long, so files keep timestamps as plain digits.
    private fun tidy(v: Any?): Any? = when (v) {
        is Double -> if (v % 1.0 == 0.0 && kotlin.math.abs(v) < 1e15) v.toLong() else v
        is Map<*, *> -> v.entries.associateTo(LinkedHashMap<String, Any?>()) { it.key as String to tidy(it.value) }
        is List<*> -> v.mapTo(ArrayList(), ::tidy)
        else -> v
    }

    fun files(): List<Pair<String, File>> =
        dir.walkTopDown().filter { it.isFile }.map { it.relativeTo(dir).invariantSeparatorsPath to it }.sortedBy { it.first }.toList()

    fun zipTo(target: File) = ZipOutputStream(target.outputStream()).use { z ->
        files().forEach { (path, f) ->
            z.putNextEntry(ZipEntry(path))
            f.inputStream().use { it.copyTo(z) }
            z.closeEntry()
        }
    }

    fun restoreFrom(zip: File) {
        dir.listFiles()?.forEach { it.deleteRecursively() }
        ZipInputStream(zip.inputStream()).use { z ->
            generateSequence { z.nextEntry }.forEach { e ->
                val out = File(dir, e.name).canonicalFile
                require(out.path.startsWith(dir.canonicalPath + File.separator)) { "Entrada inválida: ${e.name}" }
                out.parentFile.mkdirs()
                out.outputStream().use { z.copyTo(it) }
            }
        }
    }

    companion object {
        fun sha256(f: File): String = f.inputStream().use { input ->
            val md = MessageDigest.getInstance("SHA-256")
            val buf = ByteArray(8192)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
            hex(md.digest())
        }

        fun hex(bytes: ByteArray): String = java.util.HexFormat.of().formatHex(bytes)
    }
}
