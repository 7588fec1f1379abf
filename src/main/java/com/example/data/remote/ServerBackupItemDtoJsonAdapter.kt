/*
 * Converts ServerBackupItemDto to and from JSON using seven named fields. fromJson keeps each
 * value it reads in a local and records which ones it saw in the bits of mask0. Any present field
 * that holds JSON null throws at once. When all seven fields arrive, the plain constructor builds
 * the object. Otherwise a cached reflective constructor receives the mask and uses the data class
 * defaults, such as "COMPLETO" for type, for the missing fields.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ServerBackupItemDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ServerBackupItemDto>() {
    /**
     * Position in this list is the index that selectName returns, and it matches the bit number
     * each case clears in mask0.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("fileName", "sha256", "sizeBytes",
        "createdBy", "type", "createdAt", "verified")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "fileName")

    /**
     * One Long adapter serves both sizeBytes and createdAt, and the shared String adapter covers
     * all four text fields.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "sizeBytes")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(),
        "verified")

    @Volatile
    private var constructorRef: Constructor<ServerBackupItemDto>? = null

    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("ServerBackupItemDto").append(')')
    }

    override fun fromJson(reader: JsonReader): ServerBackupItemDto {
        var fileName: String? = null
        var sha256: String? = null
        // The primitive fields start at 0L, 0L and false, so the reflective call never hands null
        // to a long or boolean slot when they are absent.
        var sizeBytes: Long? = 0L
        var createdBy: String? = null
        var type: String? = null
        var createdAt: Long? = 0L
        var verified: Boolean? = false
        // Bit n stays set while field n of options is missing. Seven fields use bits 0 through 6,
        // that is 0x01 to 0x40.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A present but null string is rejected with the JSON path instead of falling
                    // back to the default; only an absent name gets the default.
                    fileName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fileName", "fileName",
                            reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    sha256 = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sha256", "sha256", reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    sizeBytes = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sizeBytes", "sizeBytes",
                            reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    createdBy = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("createdBy", "createdBy",
                            reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
                    // 0x10 is bit 4, which matches index 4, "type", in options.
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    createdAt = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("createdAt", "createdAt",
                            reader)
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    verified = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("verified", "verified",
                            reader)
                    mask0 = mask0 and 0x40.inv()
                }
                else -> {}
            }
        }
        reader.endObject()
        // 0xFFFFFF80 means the low seven bits are all cleared. If only "type" is missing, the mask
        // is 0xFFFFFF90, so this test fails and the constructor fills type with its default.
        if (mask0 == 0xFFFFFF80.toInt()) {
            return ServerBackupItemDto(
                fileName = fileName!!,
                sha256 = sha256!!,
                sizeBytes = sizeBytes!!,
                createdBy = createdBy!!,
                type = type!!,
                createdAt = createdAt!!,
                verified = verified!!,
            )
        } else {
            @Suppress("UNCHECKED_CAST")
            var localConstructor: Constructor<ServerBackupItemDto>? = constructorRef
            if (localConstructor == null) {
                // Matches Kotlin's default-argument constructor: the seven property types, then an
                // Int mask and the marker type.
                localConstructor = ServerBackupItemDto::class.java.getDeclaredConstructor(String::class.java,
                        String::class.java, Long::class.javaPrimitiveType, String::class.java, String::class.java,
                        Long::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructor
            }
            // Nulls in the string locals are passed through for absent fields. The set mask bits
            // tell the constructor to replace them with defaults.
            return localConstructor.newInstance(fileName, sha256, sizeBytes, createdBy, type, createdAt, verified, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: ServerBackupItemDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Writes all seven fields every time, including ones equal to their defaults, in the same
        // order as options.
        writer.beginObject()
        writer.name("fileName")
        stringAdapter.toJson(writer, value_.fileName)
        writer.name("sha256")
        stringAdapter.toJson(writer, value_.sha256)
        writer.name("sizeBytes")
        longAdapter.toJson(writer, value_.sizeBytes)
        writer.name("createdBy")
        stringAdapter.toJson(writer, value_.createdBy)
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.name("createdAt")
        longAdapter.toJson(writer, value_.createdAt)
        writer.name("verified")
        booleanAdapter.toJson(writer, value_.verified)
        writer.endObject()
    }
}
