/*
 * Converts RemoteCompleteStudentModuleRequestDto to and from JSON with Moshi, delegating each
 * value to a per-type adapter obtained once from the Moshi instance. Reading matches each key
 * against a fixed name table, keeps values in nullable locals, and records in a bit mask which
 * defaulted properties actually appeared. When all of them appeared the primary constructor is
 * called directly; otherwise a cached reflective constructor receives the mask so Kotlin fills in
 * the missing defaults. Writing emits the properties in declaration order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RemoteCompleteStudentModuleRequestDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RemoteCompleteStudentModuleRequestDto>() {
    /**
     * Name order fixes the indices selectName returns, which the branches in fromJson match by
     * number; inserting or reordering a name shifts every branch after it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("studentCode", "cpf", "moduleId",
        "completedAt", "examAuthorized", "examWindowEndsAt", "status", "fullName", "email", "phone",
        "responsibleProfessor", "startedAt", "studentCompletedAt")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "studentCode")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "moduleId")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
        "completedAt")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
        "examAuthorized")

    /**
     * Uses the boxed Long type so a JSON null is read and written as null, unlike longAdapter,
     * whose null result makes fromJson throw.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
        emptySet(), "examWindowEndsAt")

    /**
     * Reflective constructor taking the defaults mask, looked up on first need and then reused;
     * two threads racing may each perform the same lookup, and either result is stored.
     */
    @Volatile
    private var constructorRef: Constructor<RemoteCompleteStudentModuleRequestDto>? = null

    override fun toString(): String = buildString(59) {
        append("GeneratedJsonAdapter(").append("RemoteCompleteStudentModuleRequestDto").append(')') }

    /**
     * Reads one JSON object, throwing on a missing required key or on a null for any non-nullable
     * property, and ignoring keys not listed in options.
     */
    override fun fromJson(reader: JsonReader): RemoteCompleteStudentModuleRequestDto {
        var studentCode: String? = null
        var cpf: String? = null
        var moduleId: Int? = null
        var completedAt: Long? = null
        // Starts as false, but when the key is absent bit 4 stays set and the constructor applies
        // the declared default instead.
        var examAuthorized: Boolean? = false
        var examWindowEndsAt: Long? = null
        var status: String? = null
        var fullName: String? = null
        var email: String? = null
        var phone: String? = null
        var responsibleProfessor: String? = null
        var startedAt: Long? = null
        var studentCompletedAt: Long? = null
        // Bit n matches constructor parameter n, and a set bit means use the default; all bits
        // start set, reading a defaulted property clears its bit, and bits 0 to 3 (required
        // properties) are never cleared.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are consumed name and value together so the reader stays
                    // aligned on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A present but null value is rejected at once; a key that never appears is
                    // only detected after the loop.
                    studentCode = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("studentCode", "studentCode", reader)
                }
                1 -> {
                    cpf = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cpf", "cpf",
                            reader)
                }
                2 -> {
                    moduleId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("moduleId",
                            "moduleId", reader)
                }
                3 -> {
                    completedAt = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("completedAt",
                            "completedAt", reader)
                }
                4 -> {
                    examAuthorized = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("examAuthorized", "examAuthorized", reader)
                    // 0x10 is bit 4, the position of examAuthorized; each later branch clears the
                    // next bit, up to 0x1000 for parameter 12.
                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    // An explicit null is stored and still clears the bit, so the property counts
                    // as present with value null.
                    examWindowEndsAt = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000020.inv()
                }
                6 -> {
                    status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
                            "status", reader)
                    mask0 = mask0 and 0x00000040.inv()
                }
                7 -> {
                    fullName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fullName",
                            "fullName", reader)
                    mask0 = mask0 and 0x00000080.inv()
                }
                8 -> {
                    email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email",
                            "email", reader)
                    mask0 = mask0 and 0x00000100.inv()
                }
                9 -> {
                    phone = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("phone",
                            "phone", reader)
                    mask0 = mask0 and 0x00000200.inv()
                }
                10 -> {
                    responsibleProfessor = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("responsibleProfessor", "responsibleProfessor", reader)
                    mask0 = mask0 and 0x00000400.inv()
                }
                11 -> {
                    startedAt = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000800.inv()
                }
                12 -> {
                    studentCompletedAt = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00001000.inv()
                }
            }
        }
        reader.endObject()
        // All defaulted properties (bits 4..12) were present in the JSON
        if (mask0 == 0xffffe00f.toInt()) {
            // Every defaulted bit is cleared, so mask0 equals 0xffffe00f and each defaulted local
            // holds a value read from JSON, which is what makes the !! assertions hold.
            return RemoteCompleteStudentModuleRequestDto(
                studentCode = studentCode ?: throw Util.missingProperty("studentCode",
                    "studentCode", reader),
                cpf = cpf ?: throw Util.missingProperty("cpf", "cpf", reader),
                moduleId = moduleId ?: throw Util.missingProperty("moduleId", "moduleId", reader),
                completedAt = completedAt ?: throw Util.missingProperty("completedAt", "completedAt",
                        reader),
                examAuthorized = examAuthorized!!,
                examWindowEndsAt = examWindowEndsAt,
                status = status!!,
                fullName = fullName!!,
                email = email!!,
                phone = phone!!,
                responsibleProfessor = responsibleProfessor!!,
                startedAt = startedAt,
                studentCompletedAt = studentCompletedAt,
            )
        }
        // The synthetic constructor takes the thirteen properties, an Int mask and a marker
        // placeholder; its parameter types must match the data class exactly, primitives for
        // non-null Int, Long and Boolean and boxed Long for the nullable ones.
        val localConstructor: Constructor<RemoteCompleteStudentModuleRequestDto> = constructorRef ?:
                RemoteCompleteStudentModuleRequestDto::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, Int::class.javaPrimitiveType, Long::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType, Long::class.javaObjectType, String::class.java,
                String::class.java, String::class.java, String::class.java, String::class.java,
                Long::class.javaObjectType, Long::class.javaObjectType, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
        // Example: if only status is missing, bit 6 stays set, mask0 is 0xffffe04f, and the
        // constructor replaces the null status argument with "EM_FORMACAO" while taking every
        // other argument as given; the trailing null fills the marker parameter.
        return localConstructor.newInstance(
            studentCode ?: throw Util.missingProperty("studentCode", "studentCode", reader),
            cpf ?: throw Util.missingProperty("cpf", "cpf", reader),
            moduleId ?: throw Util.missingProperty("moduleId", "moduleId", reader),
            completedAt ?: throw Util.missingProperty("completedAt", "completedAt", reader),
            examAuthorized,
            examWindowEndsAt,
            status,
            fullName,
            email,
            phone,
            responsibleProfessor,
            startedAt,
            studentCompletedAt,
            mask0,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value_: RemoteCompleteStudentModuleRequestDto?) {
        // A null DTO is refused here; nullable values must go through a nullSafe wrapper of this
        // adapter.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("studentCode")
        stringAdapter.toJson(writer, value_.studentCode)
        writer.name("cpf")
        stringAdapter.toJson(writer, value_.cpf)
        writer.name("moduleId")
        intAdapter.toJson(writer, value_.moduleId)
        writer.name("completedAt")
        longAdapter.toJson(writer, value_.completedAt)
        writer.name("examAuthorized")
        booleanAdapter.toJson(writer, value_.examAuthorized)
        writer.name("examWindowEndsAt")
        // A null timestamp is passed to the writer as null; whether its name and null appear in
        // the output follows the writer's serializeNulls setting.
        nullableLongAdapter.toJson(writer, value_.examWindowEndsAt)
        writer.name("status")
        stringAdapter.toJson(writer, value_.status)
        writer.name("fullName")
        stringAdapter.toJson(writer, value_.fullName)
        writer.name("email")
        stringAdapter.toJson(writer, value_.email)
        writer.name("phone")
        stringAdapter.toJson(writer, value_.phone)
        writer.name("responsibleProfessor")
        stringAdapter.toJson(writer, value_.responsibleProfessor)
        writer.name("startedAt")
        nullableLongAdapter.toJson(writer, value_.startedAt)
        writer.name("studentCompletedAt")
        nullableLongAdapter.toJson(writer, value_.studentCompletedAt)
        writer.endObject()
    }
}
