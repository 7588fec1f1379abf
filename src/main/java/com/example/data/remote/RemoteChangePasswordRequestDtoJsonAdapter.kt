/*
 * Converts JSON to and from RemoteChangePasswordRequestDto, reading and writing its three string
 * properties through one shared String adapter. fromJson collects the values into nullable locals
 * while walking the keys, then builds the object only if all three were seen. None of the
 * properties has a default, so no bitmask or reflective constructor is needed. toJson writes the
 * three keys in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RemoteChangePasswordRequestDtoJsonAdapter(moshi: Moshi) :
    JsonAdapter<RemoteChangePasswordRequestDto>() {
    /**
     * The index order here must match the when branches in fromJson: 0 is targetEmail, 1 is
     * currentPassword and 2 is newPassword.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("targetEmail",
            "currentPassword", "newPassword")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "targetEmail")

    override fun fromJson(reader: JsonReader): RemoteChangePasswordRequestDto {
        var targetEmail: String? = null
        var currentPassword: String? = null
        var newPassword: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null throws instead of being stored; a repeated key overwrites the
                // earlier value, so the last one wins.
                0 -> targetEmail = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("targetEmail", "targetEmail", reader)
                1 -> currentPassword = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("currentPassword", "currentPassword", reader)
                2 -> newPassword = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("newPassword", "newPassword", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key that never appeared leaves its local null and throws a missing-property
        // JsonDataException; for example, a body with only targetEmail and newPassword fails on
        // currentPassword.
        return RemoteChangePasswordRequestDto(
            targetEmail = targetEmail ?: throw Util.missingProperty("targetEmail", "targetEmail",
                    reader),
            currentPassword = currentPassword ?: throw Util.missingProperty("currentPassword",
                    "currentPassword", reader),
            newPassword = newPassword ?: throw Util.missingProperty("newPassword", "newPassword",
                    reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: RemoteChangePasswordRequestDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("targetEmail")
        stringAdapter.toJson(writer, value_.targetEmail)
        writer.name("currentPassword")
        stringAdapter.toJson(writer, value_.currentPassword)
        writer.name("newPassword")
        stringAdapter.toJson(writer, value_.newPassword)
        writer.endObject()
    }

    /**
     * 52 is the exact length of the resulting text: 21 prefix characters, 30 for the class name
     * and 1 parenthesis.
     */
    override fun toString(): String = buildString(52) {
            append("GeneratedJsonAdapter(").append("RemoteChangePasswordRequestDto").append(')')
        }
}
