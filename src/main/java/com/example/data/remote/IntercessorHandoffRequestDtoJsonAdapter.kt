/*
 * Converts IntercessorHandoffRequestDto to and from a single-key JSON object with Moshi. fromJson
 * reads keys into a nullable local and then builds the object. A missing target falls back to the
 * same default the data class declares, so the two literals must stay equal. An explicit JSON null
 * fails instead. toJson always writes target.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class IntercessorHandoffRequestDtoJsonAdapter(moshi: Moshi) : JsonAdapter<IntercessorHandoffRequestDto>() {
    private val options: JsonReader.Options = JsonReader.Options.of("target")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "target")

    override fun toString(): String = "GeneratedJsonAdapter(IntercessorHandoffRequestDto)"

    override fun fromJson(reader: JsonReader): IntercessorHandoffRequestDto {
        var target: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null for target throws JsonDataException, while an absent key leaves
                // the local null so the default applies.
                0 -> target = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("target", "target", reader)
                -1 -> {
                    // Keys not in options are skipped together with their values, so
                    // {"target":"x","extra":1} yields target "x".
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // {} reaches this line with target null and produces target "oracao.php".
        return IntercessorHandoffRequestDto(target = target ?: "oracao.php")
    }

    /**
     * A null value is rejected, so nullable fields of this type need the adapter wrapped with
     * nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: IntercessorHandoffRequestDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("target")
        stringAdapter.toJson(writer, value_.target)
        writer.endObject()
    }
}
