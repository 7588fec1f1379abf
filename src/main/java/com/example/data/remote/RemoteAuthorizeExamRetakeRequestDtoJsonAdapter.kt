/*
 * Converts between JSON and RemoteAuthorizeExamRetakeRequestDto with Moshi for the keys
 * studentCode, cpf and releasedAt, all of which are required. fromJson matches keys by index
 * against options, ignores unknown keys and keeps each value in a nullable local until the object
 * ends. toJson writes the three keys in that same order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import kotlin.collections.emptySet

class RemoteAuthorizeExamRetakeRequestDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RemoteAuthorizeExamRetakeRequestDto>() {
    /**
     * Indices 0, 1 and 2 map to the branches in fromJson, so this order must stay in step with
     * them.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("studentCode", "cpf",
            "releasedAt")

    /**
     * Used for both studentCode and cpf.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "studentCode")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
        "releasedAt")

    override fun toString(): String = buildString(57) {
        append("GeneratedJsonAdapter(").append("RemoteAuthorizeExamRetakeRequestDto").append(')') }

    override fun fromJson(reader: JsonReader): RemoteAuthorizeExamRetakeRequestDto {
        var studentCode: String? = null
        var cpf: String? = null
        var releasedAt: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null fails at once with unexpectedNull, unlike an absent key,
                // which is only caught after the loop.
                0 -> studentCode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("studentCode", "studentCode", reader)

                1 -> cpf = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cpf", "cpf",
                    reader)

                2 -> releasedAt = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("releasedAt", "releasedAt", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // There are no defaults, so a local that is still null means its key never appeared. For
        // example, an object holding only studentCode and cpf throws missingProperty for
        // releasedAt. The checks run in argument order, so the first missing key in this list is
        // the one reported.
        return RemoteAuthorizeExamRetakeRequestDto(
            studentCode = studentCode ?: throw Util.missingProperty("studentCode", "studentCode", reader),
            cpf = cpf ?: throw Util.missingProperty("cpf", "cpf", reader),
            releasedAt = releasedAt ?: throw Util.missingProperty("releasedAt", "releasedAt", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: RemoteAuthorizeExamRetakeRequestDto?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("studentCode")
        stringAdapter.toJson(writer, value.studentCode)
        writer.name("cpf")
        stringAdapter.toJson(writer, value.cpf)
        writer.name("releasedAt")
        longAdapter.toJson(writer, value.releasedAt)
        writer.endObject()
    }
}
