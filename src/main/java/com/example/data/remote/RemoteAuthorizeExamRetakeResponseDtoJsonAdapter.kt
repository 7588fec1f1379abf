/*
 * Converts JSON objects to and from RemoteAuthorizeExamRetakeResponseDto with Moshi, handing each
 * property to a shared adapter for its value type. fromJson walks the object's keys and marks each
 * property it reads by clearing one bit of a mask. If all eleven properties were present, it calls
 * the primary constructor. Otherwise it passes the mask to the Kotlin defaults constructor, found
 * by reflection and then cached, so that absent properties take their declared defaults. toJson
 * writes all eleven keys in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RemoteAuthorizeExamRetakeResponseDtoJsonAdapter(moshi: Moshi) :
    JsonAdapter<RemoteAuthorizeExamRetakeResponseDto>() {
    /**
     * selectName returns a key's index in this list, so index i maps to when branch i and to mask
     * bit i; reordering or inserting a name must shift all three together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ok", "alreadyReleased",
            "studentCode", "examAuthorized", "releasedAttemptNumber", "releasedBy",
            "releasedAt", "studyCycle", "failedAttemptsInCycle", "status", "message")

    /**
     * One adapter per value type is shared by every property of that type; for example,
     * booleanAdapter serves ok, alreadyReleased and examAuthorized.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
            emptySet(), "ok")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "studentCode")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "releasedAttemptNumber")

    /**
     * The boxed Long adapter lets a JSON null for releasedAt read back as null; this is the one
     * property whose null is accepted.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
            emptySet(), "releasedAt")

    /**
     * Caches the defaults constructor after the first reflective lookup so later reads skip
     * getDeclaredConstructor. Volatile makes the stored reference visible across threads, and if
     * two first calls run at once, each may do the lookup and the last store is kept.
     */
    @Volatile
    private var constructorRef: Constructor<RemoteAuthorizeExamRetakeResponseDto>? = null

    override fun fromJson(reader: JsonReader): RemoteAuthorizeExamRetakeResponseDto {
        // Bit i stays 1 until the property at index i in options is read, so starting at -1 treats
        // every property as absent.
        var mask0 = -1
        // These starting values are placeholders: a property whose bit is still set gets its
        // default from the constructor instead.
        var ok: Boolean? = false
        var alreadyReleased: Boolean? = false
        var studentCode: String? = null
        var examAuthorized: Boolean? = false
        var releasedAttemptNumber: Int? = 0
        var releasedBy: String? = null
        var releasedAt: Long? = null
        var studyCycle: Int? = 0
        var failedAttemptsInCycle: Int? = 0
        var status: String? = null
        var message: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null here throws a JsonDataException that names the property and
                    // path; the other non-null branches below do the same.
                    ok = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("ok", "ok", reader)
                    // Clears bit 0; each branch clears its own bit, e.g. branch 4 uses 0xffffffef
                    // to clear bit 4. A repeated key overwrites the earlier value, so the last
                    // value wins.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    alreadyReleased = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("alreadyReleased", "alreadyReleased", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    studentCode = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("studentCode", "studentCode", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    examAuthorized = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("examAuthorized", "examAuthorized", reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    releasedAttemptNumber = intAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("releasedAttemptNumber", "releasedAttemptNumber",
                                    reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    releasedBy = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("releasedBy", "releasedBy", reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    // There is no null check here: a JSON null is stored and the bit is still
                    // cleared, so an explicit null replaces the default while a missing key keeps
                    // it.
                    releasedAt = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    studyCycle = intAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("studyCycle", "studyCycle", reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    failedAttemptsInCycle = intAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("failedAttemptsInCycle", "failedAttemptsInCycle",
                                    reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> {
                    status = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("status", "status", reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                10 -> {
                    message = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("message", "message", reader)
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Clearing all of bits 0 to 10 leaves 0xfffff800, which means every key was present. The
        // !! calls cannot fail because each bit is cleared only after a non-null value is stored,
        // with releasedAt as the nullable exception. If only status is missing, mask0 ends as
        // 0xfffffa00 and the else branch runs.
        return if (mask0 == 0xfffff800.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            RemoteAuthorizeExamRetakeResponseDto(
                ok = ok!!,
                alreadyReleased = alreadyReleased!!,
                studentCode = studentCode!!,
                examAuthorized = examAuthorized!!,
                releasedAttemptNumber = releasedAttemptNumber!!,
                releasedBy = releasedBy!!,
                releasedAt = releasedAt,
                studyCycle = studyCycle!!,
                failedAttemptsInCycle = failedAttemptsInCycle!!,
                status = status!!,
                message = message!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor = constructorRef ?: RemoteAuthorizeExamRetakeResponseDto::class.java.getDeclaredConstructor(
                Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                String::class.java,
                Boolean::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                String::class.java,
                Long::class.javaObjectType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
            // Passes the eleven values, then mask0 for the extra Int parameter, then null for the
            // marker parameter. The constructor uses the default for each parameter whose bit is
            // set; with 0xfffffa00, bit 9 selects status's default.
            localConstructor.newInstance(
                ok,
                alreadyReleased,
                studentCode,
                examAuthorized,
                releasedAttemptNumber,
                releasedBy,
                releasedAt,
                studyCycle,
                failedAttemptsInCycle,
                status,
                message,
                mask0,
                null
            )
        }
    }

    /**
     * Every key is written, including releasedAt. When releasedAt is null, its adapter emits a
     * null value, and the writer's serializeNulls setting decides whether the key appears at all.
     */
    override fun toJson(writer: JsonWriter, value_: RemoteAuthorizeExamRetakeResponseDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value_.ok)
        writer.name("alreadyReleased")
        booleanAdapter.toJson(writer, value_.alreadyReleased)
        writer.name("studentCode")
        stringAdapter.toJson(writer, value_.studentCode)
        writer.name("examAuthorized")
        booleanAdapter.toJson(writer, value_.examAuthorized)
        writer.name("releasedAttemptNumber")
        intAdapter.toJson(writer, value_.releasedAttemptNumber)
        writer.name("releasedBy")
        stringAdapter.toJson(writer, value_.releasedBy)
        writer.name("releasedAt")
        nullableLongAdapter.toJson(writer, value_.releasedAt)
        writer.name("studyCycle")
        intAdapter.toJson(writer, value_.studyCycle)
        writer.name("failedAttemptsInCycle")
        intAdapter.toJson(writer, value_.failedAttemptsInCycle)
        writer.name("status")
        stringAdapter.toJson(writer, value_.status)
        writer.name("message")
        stringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }

    /**
     * 58 is the exact length of the result: 21 prefix characters, 36 for the class name and 1
     * closing parenthesis.
     */
    override fun toString(): String = buildString(58) {
            append("GeneratedJsonAdapter(").append("RemoteAuthorizeExamRetakeResponseDto")
            append(')')
        }
}
