/*
 * Reads and writes a backup-creation response with the JSON fields "ok", "message" and "backup".
 * fromJson walks the object once and keeps each known value in a local. It clears one bit of mask0
 * for every field it finds. If all three fields arrived, it calls the normal constructor.
 * Otherwise it calls, through reflection, the constructor that Kotlin generates for default
 * parameters, which fills in the absent ones. toJson always writes all three names in a fixed
 * order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ServerBackupCreateResponseDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ServerBackupCreateResponseDto>() {
    /**
     * Index order here sets the numbers that selectName returns: 0 for ok, 1 for message, 2 for
     * backup.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ok", "message", "backup")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(),
        "ok")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "message")

    private val nullableServerBackupItemDtoAdapter: JsonAdapter<ServerBackupItemDto?> =
            moshi.adapter(ServerBackupItemDto::class.java, emptySet(), "backup")

    /**
     * Cached on first use of the default-filling constructor. If two threads race, both just look
     * it up, and the last write wins.
     */
    @Volatile
    private var constructorRef: Constructor<ServerBackupCreateResponseDto>? = null

    override fun toString(): String = buildString(51) {
        append("GeneratedJsonAdapter(").append("ServerBackupCreateResponseDto").append(')')
    }

    override fun fromJson(reader: JsonReader): ServerBackupCreateResponseDto {
        // Starts as false, not null, because an absent "ok" is still passed to a primitive boolean
        // constructor slot, and null there would fail in newInstance.
        var ok: Boolean? = false
        var message: String? = null
        var backup: ServerBackupItemDto? = null
        // All bits are set, meaning every parameter should use its default. Bit 0 is ok, bit 1 is
        // message and bit 2 is backup.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown names are skipped together with their whole value, so extra server
                    // fields never break parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message", "message",
                            reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    // JSON null is accepted here and still clears bit 2, so an explicit null
                    // replaces any default for backup.
                    backup = nullableServerBackupItemDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                else -> {}
            }
        }
        reader.endObject()
        // 0xFFFFFFF8 means bits 0 to 2 are cleared. For {"ok":true} the mask is 0xFFFFFFFE
        // instead, so the reflective path runs and message and backup get their defaults.
        if (mask0 == 0xFFFFFFF8.toInt()) {
            return ServerBackupCreateResponseDto(
                ok = ok!!,
                message = message!!,
                backup = backup,
            )
        } else {
            @Suppress("UNCHECKED_CAST")
            var localConstructor: Constructor<ServerBackupCreateResponseDto>? = constructorRef
            if (localConstructor == null) {
                localConstructor = ServerBackupCreateResponseDto::class.java.getDeclaredConstructor(Boolean::class.java,
                        String::class.java, ServerBackupItemDto::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructor
            }
            // The trailing null fills the marker parameter. Any local still null or false here
            // belongs to a parameter whose mask bit is set, so its default replaces it.
            return localConstructor.newInstance(ok, message, backup, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: ServerBackupCreateResponseDto?) {
        if (value_ == null) {
            // This adapter has no null form of its own; callers must wrap it with nullSafe to
            // allow a null value.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value_.ok)
        writer.name("message")
        stringAdapter.toJson(writer, value_.message)
        writer.name("backup")
        nullableServerBackupItemDtoAdapter.toJson(writer, value_.backup)
        writer.endObject()
    }
}
