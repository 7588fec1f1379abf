/*
 * Converts RemoteSessionRequestDto to and from a JSON object with Moshi. fromJson reads the
 * object's fields in any order into local variables and uses one bitmask to track which of the
 * five parameters that have defaults were present. That mask decides whether the constructor is
 * called directly or through the reflective constructor that fills in defaults. The per-type
 * adapters are built once in the constructor and shared by both directions. toJson writes all nine
 * fields in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RemoteSessionRequestDtoJsonAdapter(moshi: Moshi) :
    JsonAdapter<RemoteSessionRequestDto>() {
    /**
     * selectName returns the index of a name in this list, so the order here must match the
     * numbered branches in fromJson; a name not in the list gives -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("sessionCode", "professorEmail",
            "active", "timestamp", "accessToken", "webPortalEnabled", "modulesState", "location",
            "alternativeValidationCode")

    /**
     * One String adapter serves all four string fields; the last argument only labels errors.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "sessionCode")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            emptySet(), "active")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
            emptySet(), "timestamp")

    /**
     * The map values use the boxed Boolean type because generic type arguments cannot be
     * primitive.
     */
    private val mapOfStringBooleanAdapter: JsonAdapter<Map<String, Boolean>> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            Boolean::class.javaObjectType), emptySet(), "modulesState")

    /**
     * Its value may be null, unlike the other fields.
     */
    private val nullableProfessorLocationDtoAdapter: JsonAdapter<ProfessorLocationDto?> =
            moshi.adapter(ProfessorLocationDto::class.java, emptySet(), "location")

    /**
     * Caches the reflective constructor lookup. Two threads may both do the lookup, but they store
     * an equal value.
     */
    @Volatile
    private var constructorRef: Constructor<RemoteSessionRequestDto>? = null

    /**
     * Returns "GeneratedJsonAdapter(RemoteSessionRequestDto)"; 45 only sets the builder's starting
     * capacity.
     */
    override fun toString(): String = buildString(45) {
        append("GeneratedJsonAdapter(").append("RemoteSessionRequestDto").append(')')
    }

    override fun fromJson(reader: JsonReader): RemoteSessionRequestDto {
        var sessionCode: String? = null
        var professorEmail: String? = null
        var active: Boolean? = null
        var timestamp: Long? = null
        var accessToken: String? = null
        // Starts as false rather than null so the reflective call never unboxes null into its
        // primitive boolean slot when the field is absent.
        var webPortalEnabled: Boolean? = false
        var modulesState: Map<String, Boolean>? = null
        var location: ProfessorLocationDto? = null
        var alternativeValidationCode: String? = null
        // All bits start set. Bits 4 to 8 match parameter positions 4 to 8 and are cleared when
        // that field appears, so a bit still set means the constructor uses its default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Discards the whole value, including nested objects or arrays.
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null throws at once; an absent required field is caught after the
                    // loop.
                    sessionCode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionCode",
                            "sessionCode", reader)
                }
                1 -> {
                    professorEmail = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("professorEmail",
                            "professorEmail", reader)
                }
                2 -> {
                    active = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("active",
                            "active", reader)
                }
                3 -> {
                    timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp",
                            "timestamp", reader)
                }
                4 -> {
                    accessToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accessToken",
                            "accessToken", reader)
                    // Clears bit 4 (0x10), the position of accessToken in the constructor.
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    webPortalEnabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("webPortalEnabled",
                            "webPortalEnabled", reader)
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    modulesState = mapOfStringBooleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("modulesState",
                            "modulesState", reader)
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    // A JSON null is kept as null but still clears bit 7, so location is then null
                    // rather than its default.
                    location = nullableProfessorLocationDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0x80.inv()
                }
                8 -> {
                    alternativeValidationCode = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("alternativeValidationCode",
                            "alternativeValidationCode", reader)
                    mask0 = mask0 and 0x100.inv()
                }
                else -> {
                }
            }
        }
        reader.endObject()
        // 0xfffffe0f is -1 with bits 4 to 8 cleared, so it holds only when all five defaulted
        // fields were read and none of the !! below can fail. If location alone was absent, mask0
        // also has 0x80 set and the other branch runs.
        if (mask0 == 0xfffffe0f.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return RemoteSessionRequestDto(
                sessionCode = sessionCode ?: throw Util.missingProperty("sessionCode", "sessionCode",
                        reader),
                professorEmail = professorEmail ?: throw Util.missingProperty("professorEmail",
                        "professorEmail", reader),
                active = active ?: throw Util.missingProperty("active", "active", reader),
                timestamp = timestamp ?: throw Util.missingProperty("timestamp", "timestamp", reader),
                accessToken = accessToken!!,
                webPortalEnabled = webPortalEnabled!!,
                modulesState = modulesState!!,
                location = location,
                alternativeValidationCode = alternativeValidationCode!!
            )
        } else {
            // Looks up the constructor that takes every parameter, then the int mask and a marker
            // parameter.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<RemoteSessionRequestDto>
            = this.constructorRef ?:
                RemoteSessionRequestDto::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, Boolean::class.javaPrimitiveType, Long::class.javaPrimitiveType,
                String::class.java, Boolean::class.javaPrimitiveType, Map::class.java,
                ProfessorLocationDto::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Absent defaulted fields pass their current local value, which is ignored because
            // their mask bit is set. Required fields are still checked here.
            return localConstructor.newInstance(
                sessionCode ?: throw Util.missingProperty("sessionCode", "sessionCode", reader),
                professorEmail ?: throw Util.missingProperty("professorEmail", "professorEmail",
                        reader),
                active ?: throw Util.missingProperty("active", "active", reader),
                timestamp ?: throw Util.missingProperty("timestamp", "timestamp", reader),
                accessToken,
                webPortalEnabled,
                modulesState,
                location,
                alternativeValidationCode,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: RemoteSessionRequestDto?) {
        // This adapter does not accept null itself.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All fields are always written, including a null location.
        writer.beginObject()
        writer.name("sessionCode")
        stringAdapter.toJson(writer, value_.sessionCode)
        writer.name("professorEmail")
        stringAdapter.toJson(writer, value_.professorEmail)
        writer.name("active")
        booleanAdapter.toJson(writer, value_.active)
        writer.name("timestamp")
        longAdapter.toJson(writer, value_.timestamp)
        writer.name("accessToken")
        stringAdapter.toJson(writer, value_.accessToken)
        writer.name("webPortalEnabled")
        booleanAdapter.toJson(writer, value_.webPortalEnabled)
        writer.name("modulesState")
        mapOfStringBooleanAdapter.toJson(writer, value_.modulesState)
        writer.name("location")
        nullableProfessorLocationDtoAdapter.toJson(writer, value_.location)
        writer.name("alternativeValidationCode")
        stringAdapter.toJson(writer, value_.alternativeValidationCode)
        writer.endObject()
    }
}
