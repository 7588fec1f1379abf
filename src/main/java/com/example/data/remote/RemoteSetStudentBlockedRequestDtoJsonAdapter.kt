/*
 * Converts RemoteSetStudentBlockedRequestDto to and from JSON using Moshi's streaming reader and
 * writer. fromJson collects the three properties into nullable locals as keys arrive in any order
 * and skips unknown keys. It builds the DTO only after the object closes, so every property is
 * required and none has a default. toJson writes all three in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RemoteSetStudentBlockedRequestDtoJsonAdapter(moshi: Moshi) :
    JsonAdapter<RemoteSetStudentBlockedRequestDto>() {

    /**
     * The index in this list is what selectName returns and must match the numbered when branches
     * in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "studentCode",
        "cpf",
        "blocked",
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "studentCode")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "blocked")

    override fun toString(): String {
        // 55 is the exact length of the built string: 21 characters for the prefix, 33 for the
        // class name and 1 for the parenthesis.
        return buildString(55) { append("GeneratedJsonAdapter(").append("RemoteSetStudentBlockedRequestDto").append(')') }
    }

    override fun fromJson(reader: JsonReader): RemoteSetStudentBlockedRequestDto? {
        var studentCode: String? = null
        var cpf: String? = null
        // Starting at null rather than false lets a missing blocked key be told apart from an
        // explicit false.
        var blocked: Boolean? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // A JSON null for any known key throws via unexpectedNull; a repeated key keeps its
            // last value.
            when (reader.selectName(options)) {
                0 -> studentCode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("studentCode", "studentCode", reader)
                1 -> cpf = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cpf", "cpf", reader)
                2 -> blocked = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("blocked", "blocked", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // An absent key throws via missingProperty, which reports the first missing one in
        // studentCode, cpf, blocked order.
        return RemoteSetStudentBlockedRequestDto(
            studentCode = studentCode ?: throw Util.missingProperty("studentCode", "studentCode", reader),
            cpf = cpf ?: throw Util.missingProperty("cpf", "cpf", reader),
            blocked = blocked ?: throw Util.missingProperty("blocked", "blocked", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: RemoteSetStudentBlockedRequestDto?) {
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")

        writer.beginObject()
        writer.name("studentCode")
        stringAdapter.toJson(writer, value_.studentCode)
        writer.name("cpf")
        stringAdapter.toJson(writer, value_.cpf)
        writer.name("blocked")
        booleanAdapter.toJson(writer, value_.blocked)
        writer.endObject()
    }
}
