/*
 * Converts RemoteAuthLoginRequestDto to and from a JSON object holding email, password and
 * deviceId strings, all read and written through one shared String adapter. fromJson keeps each
 * matched value in a nullable local and skips unknown names. It builds the object only after the
 * closing brace, so the properties may appear in any order. None of the three has a default, so
 * there is no mask or reflected constructor: an absent property throws missingProperty and an
 * explicit null throws unexpectedNull.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RemoteAuthLoginRequestDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RemoteAuthLoginRequestDto>() {
    private val options: JsonReader.Options = JsonReader.Options.of("email", "password",
            "deviceId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "email")

    /**
     * Capacity 47 is the exact length: 21 characters for the prefix, 25 for the class name and 1
     * for the parenthesis.
     */
    override fun toString(): String = buildString(47) {
            append("GeneratedJsonAdapter(").append("RemoteAuthLoginRequestDto").append(')')
        }

    override fun fromJson(reader: JsonReader): RemoteAuthLoginRequestDto {
        var email: String? = null
        var password: String? = null
        var deviceId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    email = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("email", "email", reader)
                }
                1 -> {
                    password = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("password", "password", reader)
                }
                2 -> {
                    deviceId = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("deviceId", "deviceId", reader)
                }
            }
        }
        reader.endObject()
        // Example: {"email":"a","deviceId":"d"} reaches this point with password still null, so
        // building the object throws for password.
        return RemoteAuthLoginRequestDto(
            email = email ?: throw Util.missingProperty("email", "email", reader),
            password = password ?: throw Util.missingProperty("password", "password", reader),
            deviceId = deviceId ?: throw Util.missingProperty("deviceId", "deviceId", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: RemoteAuthLoginRequestDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("email")
        stringAdapter.toJson(writer, value_.email)
        writer.name("password")
        stringAdapter.toJson(writer, value_.password)
        writer.name("deviceId")
        stringAdapter.toJson(writer, value_.deviceId)
        writer.endObject()
    }
}
