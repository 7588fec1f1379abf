/*
 * Converts IntercessorHandoffResponseDto between JSON and Kotlin with Moshi. fromJson keeps one
 * local per field, fills whichever keys appear in any order, and then builds the object. Absent
 * keys take the data class defaults, false for ok and empty strings for the rest, while an
 * explicit JSON null for any key throws. toJson writes all five keys in declaration order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class IntercessorHandoffResponseDtoJsonAdapter(moshi: Moshi) : JsonAdapter<IntercessorHandoffResponseDto>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
        "ok",
        "target",
        "handoffToken",
        "url",
        "message"
    )

    /**
     * The adapter is looked up for the primitive boolean type, and the one string adapter is
     * shared by all four string fields.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "ok")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "target")

    override fun toString(): String = "GeneratedJsonAdapter(IntercessorHandoffResponseDto)"

    override fun fromJson(reader: JsonReader): IntercessorHandoffResponseDto {
        // Starts as false instead of null, so a missing ok key yields false without a separate
        // fallback.
        var ok = false
        var target: String? = null
        var handoffToken: String? = null
        var url: String? = null
        var message: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // The index matches the position of the key in options, so changing the key order
                // there breaks this mapping.
                0 -> ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
                1 -> target = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("target", "target", reader)
                2 -> handoffToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("handoffToken", "handoffToken", reader)
                3 -> url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url", "url", reader)
                4 -> message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message", "message", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A response of {"ok":true} reaches this line with target, handoffToken, url and message
        // all becoming empty strings.
        return IntercessorHandoffResponseDto(
            ok = ok,
            target = target ?: "",
            handoffToken = handoffToken ?: "",
            url = url ?: "",
            message = message ?: ""
        )
    }

    override fun toJson(writer: JsonWriter, value_: IntercessorHandoffResponseDto?) {
        // A null value is rejected, so nullable uses must go through nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value_.ok)
        writer.name("target")
        stringAdapter.toJson(writer, value_.target)
        writer.name("handoffToken")
        stringAdapter.toJson(writer, value_.handoffToken)
        writer.name("url")
        stringAdapter.toJson(writer, value_.url)
        writer.name("message")
        stringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }
}
