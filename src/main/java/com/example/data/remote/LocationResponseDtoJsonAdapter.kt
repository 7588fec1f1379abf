/*
 * Converts LocationResponseDto to and from JSON with Moshi. fromJson reads fields by name in any
 * order and records in a bit mask which ones were present, then builds the object directly or
 * through the defaults constructor. toJson writes all five fields in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

/**
 * Moshi codegen-style adapter for DTOs.
 */
class LocationResponseDtoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<LocationResponseDto>() {
    /**
     * Index order matches the when branches in fromJson, with 0 for ok through 4 for location, so
     * reordering the names means reordering the branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ok", "hasLocation", "professorEmail", "message", "location")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "ok")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "professorEmail")
    private val nullableProfessorLocationDtoAdapter: JsonAdapter<ProfessorLocationDto?> = moshi.adapter(ProfessorLocationDto::class.java, emptySet(), "location")

    /**
     * The reflected constructor is cached after its first lookup; concurrent callers may both look
     * it up, which only repeats the work.
     */
    @Volatile
    private var constructorRef: Constructor<LocationResponseDto>? = null

    override fun toString(): String = buildString {
        append("GeneratedJsonAdapter(")
        append("LocationResponseDto")
        append(')')
    }

    override fun fromJson(reader: JsonReader): LocationResponseDto {
        var ok: Boolean? = false
        var hasLocation: Boolean? = false
        var professorEmail: String? = null
        var message: String? = null
        var location: ProfessorLocationDto? = null
        // Every bit starts set and each field read clears its bit (ok 1, hasLocation 2,
        // professorEmail 4, message 8, location 16), so any set bit marks a missing field.
        var mask0: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped along with their values rather than rejected.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    // An explicit JSON null for a non-null field throws instead of falling back to
                    // the default.
                    ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
                    mask0 = mask0 and 1.inv()
                }

                1 -> {
                    hasLocation = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("hasLocation", "hasLocation", reader)
                    mask0 = mask0 and 2.inv()
                }

                2 -> {
                    professorEmail = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("professorEmail", "professorEmail", reader)
                    mask0 = mask0 and 4.inv()
                }

                3 -> {
                    message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message", "message", reader)
                    mask0 = mask0 and 8.inv()
                }

                4 -> {
                    // A null location is accepted and still clears its bit, which gives the same
                    // null as the default.
                    location = nullableProfessorLocationDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 16.inv()
                }
            }
        }
        reader.endObject()
        // Clearing all five low bits leaves 0xFFFFFFE0, so every value was read and the !! checks
        // cannot fail.
        if (mask0 == 0xFFFFFFE0.toInt()) {
            return LocationResponseDto(
                ok = ok!!,
                hasLocation = hasLocation!!,
                professorEmail = professorEmail!!,
                message = message!!,
                location = location
            )
        } else {
            // Kotlin's default-argument constructor takes the mask and a marker, and each set bit
            // selects the declared default. For example, JSON with only ok and message gives the
            // mask 0xFFFFFFF6, so hasLocation becomes false, professorEmail becomes empty and
            // location becomes null.
            val localConstructor: Constructor<LocationResponseDto> = constructorRef ?: LocationResponseDto::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, String::class.java, String::class.java, ProfessorLocationDto::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                constructorRef = it
            }
            return localConstructor.newInstance(ok, hasLocation, professorEmail, message, location, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: LocationResponseDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every field is written in declaration order, and location goes through its nullable
        // adapter even when it is null.
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value_.ok)
        writer.name("hasLocation")
        booleanAdapter.toJson(writer, value_.hasLocation)
        writer.name("professorEmail")
        stringAdapter.toJson(writer, value_.professorEmail)
        writer.name("message")
        stringAdapter.toJson(writer, value_.message)
        writer.name("location")
        nullableProfessorLocationDtoAdapter.toJson(writer, value_.location)
        writer.endObject()
    }
}
