/*
 * Converts RemoteSecurityLogsResponseDto to and from JSON, delegating each field to a child
 * adapter taken from the Moshi instance at construction. fromJson matches names through the
 * options table, records in a bitmask which fields appeared, and then picks either the plain
 * constructor or a reflective one that applies defaults. toJson writes both fields in a fixed
 * order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RemoteSecurityLogsResponseDtoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RemoteSecurityLogsResponseDto>() {
    /**
     * The index order here ("ok" = 0, "logs" = 1) must match the branches of the when in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ok", "logs")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            emptySet(), "ok")

    private val listOfRemoteSecurityLogDtoAdapter: JsonAdapter<List<RemoteSecurityLogDto>> =
            moshi.adapter(Types.newParameterizedType(List::class.java,
            RemoteSecurityLogDto::class.java), emptySet(), "logs")

    /**
     * Caches the reflective defaults constructor; volatile so other threads see it, and a race
     * only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<RemoteSecurityLogsResponseDto>? = null

    override fun toString(): String = buildString(51) {
        append("GeneratedJsonAdapter(").append("RemoteSecurityLogsResponseDto").append(')') }

    override fun fromJson(reader: JsonReader): RemoteSecurityLogsResponseDto {
        // If "ok" never appears, its mask bit stays set and the constructor default replaces this
        // value.
        var ok: Boolean? = false
        var logs: List<RemoteSecurityLogDto>? = null
        // Each bit still set marks a parameter left at its default value
        var mask0: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null throws rather than falling back to the default; only an absent
                    // key gets the default.
                    ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok",
                            reader)
                    mask0 = mask0.and(1.inv())
                }
                1 -> {
                    logs = listOfRemoteSecurityLogDtoAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("logs", "logs", reader)
                    mask0 = mask0.and(2.inv())
                }
            }
        }
        reader.endObject()
        // -1 with bits 0 and 1 cleared is 0xfffffffc (-4). With only "ok" present, the mask is -2,
        // so this test fails and the reflective path fills logs with emptyList().
        if (mask0 == 0xfffffffc.toInt()) {
            // Both values were read, so the primary constructor can be used directly
            return RemoteSecurityLogsResponseDto(ok = ok!!, logs = logs!!)
        }
        val localConstructor: Constructor<RemoteSecurityLogsResponseDto>? = this.constructorRef
        return (if (localConstructor == null) {
            // Looks up the constructor that takes both fields, the int mask and a marker; the
            // marker argument is passed as null below.
            val constructor = RemoteSecurityLogsResponseDto::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
                List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            this.constructorRef = constructor
            constructor
        }
        else {
            localConstructor
        }).newInstance(ok, logs, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: RemoteSecurityLogsResponseDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        // Both fields are always written, even when they equal their defaults.
        writer.name("ok")
        booleanAdapter.toJson(writer, value_.ok)
        writer.name("logs")
        listOfRemoteSecurityLogDtoAdapter.toJson(writer, value_.logs)
        writer.endObject()
    }
}
