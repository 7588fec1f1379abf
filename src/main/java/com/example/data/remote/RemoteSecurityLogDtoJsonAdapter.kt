/*
 * Converts RemoteSecurityLogDto to and from JSON with Moshi. Every property has a default, so
 * fromJson clears one bit of mask0 for each property it reads. It calls the plain constructor only
 * when all eight were present; otherwise it passes the mask to a Kotlin defaults constructor,
 * looked up by reflection once and cached in constructorRef. A JSON null for any property is
 * rejected rather than defaulted. toJson always writes all eight properties.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RemoteSecurityLogDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RemoteSecurityLogDto>() {
    /**
     * Positions 0 to 7 here are both the when branch numbers and the mask bit numbers in fromJson,
     * so reordering the names shifts both.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "actorEmail", "actorRole",
            "action", "details", "ipAddress", "severity", "createdAt")

    /**
     * Adapter for boxed Long values, used for id and createdAt.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")

    /**
     * Shared by all six String properties.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "actorEmail")

    /**
     * Set lazily by fromJson on the first partial object. It is volatile so a constructor cached
     * by one thread is seen by the others.
     */
    @Volatile
    private var constructorRef: Constructor<RemoteSecurityLogDto>? = null

    /**
     * 42 is the exact length of "GeneratedJsonAdapter(RemoteSecurityLogDto)".
     */
    override fun toString(): String = buildString(42) {
            append("GeneratedJsonAdapter(").append("RemoteSecurityLogDto").append(')') }

    override fun fromJson(reader: JsonReader): RemoteSecurityLogDto {
        // id and createdAt are primitives, so they start at 0L instead of null. When either is
        // absent, its still-set mask bit makes the constructor use the declared default, which is
        // also 0L.
        var id: Long = 0L
        var actorEmail: String? = null
        var actorRole: String? = null
        var action: String? = null
        var details: String? = null
        var ipAddress: String? = null
        var severity: String? = null
        var createdAt: Long = 0L
        // A cleared bit marks a property with a default value that was present in the JSON.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null throws here even though the property has a default; only an
                    // absent name falls back to the default.
                    id = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("id", "id", reader)
                    mask0 = mask0 and (1 shl 0).inv()
                }
                1 -> {
                    actorEmail = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("actorEmail", "actorEmail", reader)
                    mask0 = mask0 and (1 shl 1).inv()
                }
                2 -> {
                    actorRole = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("actorRole", "actorRole", reader)
                    mask0 = mask0 and (1 shl 2).inv()
                }
                3 -> {
                    action = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("action", "action", reader)
                    mask0 = mask0 and (1 shl 3).inv()
                }
                4 -> {
                    details = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("details", "details", reader)
                    mask0 = mask0 and (1 shl 4).inv()
                }
                5 -> {
                    ipAddress = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("ipAddress", "ipAddress", reader)
                    mask0 = mask0 and (1 shl 5).inv()
                }
                6 -> {
                    severity = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("severity", "severity", reader)
                    mask0 = mask0 and (1 shl 6).inv()
                }
                7 -> {
                    createdAt = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("createdAt", "createdAt", reader)
                    mask0 = mask0 and (1 shl 7).inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Clearing bits 0 through 7 of -1 leaves 0xffffff00, so this holds only when all eight
        // names were read. Each cast holds because a bit is cleared only after a non-null value is
        // stored.
        if (mask0 == 0xffffff00.toInt()) {
            // Every property was present.
            return RemoteSecurityLogDto(
                id = id,
                actorEmail = actorEmail as String,
                actorRole = actorRole as String,
                action = action as String,
                details = details as String,
                ipAddress = ipAddress as String,
                severity = severity as String,
                createdAt = createdAt
            )
        }
        // Let the synthetic defaults constructor fill in the missing properties.
        val localConstructor: Constructor<RemoteSecurityLogDto> = this.constructorRef
            ?: RemoteSecurityLogDto::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, String::class.java, Long::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }
        // For example, {"id":5,"action":"LOGIN"} clears bits 0 and 3, giving mask0 0xfffffff6. The
        // constructor keeps id 5 and action "LOGIN" and fills the rest from defaults, so severity
        // becomes "INFO" and createdAt 0. The final null is the marker argument.
        return localConstructor.newInstance(
            id,
            actorEmail,
            actorRole,
            action,
            details,
            ipAddress,
            severity,
            createdAt,
            mask0,
            null
        )
    }

    /**
     * The output always contains all eight names in declaration order, default values included, so
     * a decoded partial object is encoded again as a full one.
     */
    override fun toJson(writer: JsonWriter, value_: RemoteSecurityLogDto?): Unit {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        longAdapter.toJson(writer, value_.id)
        writer.name("actorEmail")
        stringAdapter.toJson(writer, value_.actorEmail)
        writer.name("actorRole")
        stringAdapter.toJson(writer, value_.actorRole)
        writer.name("action")
        stringAdapter.toJson(writer, value_.action)
        writer.name("details")
        stringAdapter.toJson(writer, value_.details)
        writer.name("ipAddress")
        stringAdapter.toJson(writer, value_.ipAddress)
        writer.name("severity")
        stringAdapter.toJson(writer, value_.severity)
        writer.name("createdAt")
        longAdapter.toJson(writer, value_.createdAt)
        writer.endObject()
    }
}
