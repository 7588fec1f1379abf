/*
 * Reads and writes RemoteToggleBlockRequestDto as a two-key JSON object. Both fields are required:
 * fromJson keeps them as nullable locals and throws if either key never appears. Other keys are
 * skipped, and toJson always writes "email" and then "blocked".
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RemoteToggleBlockRequestDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<RemoteToggleBlockRequestDto>() {
  private val options: JsonReader.Options = JsonReader.Options.of("email", "blocked")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "email")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "blocked")

  override fun toString(): String = buildString(49) {
      append("GeneratedJsonAdapter(").append("RemoteToggleBlockRequestDto").append(')') }

  override fun fromJson(reader: JsonReader): RemoteToggleBlockRequestDto {
    // A null local means the key has not been seen yet. If it is still null after endObject,
    // missingProperty is thrown. An explicit JSON null is rejected earlier by unexpectedNull. For
    // example, {"email":"a"} fails because "blocked" is missing.
    var email: String? = null
    var blocked: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email", "email",
            reader)
        1 -> blocked = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("blocked",
            "blocked", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Extra keys are consumed and ignored, so a payload with more fields still decodes.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return RemoteToggleBlockRequestDto(
        email = email ?: throw Util.missingProperty("email", "email", reader),
        blocked = blocked ?: throw Util.missingProperty("blocked", "blocked", reader),
    )
  }

  override fun toJson(writer: JsonWriter, value_: RemoteToggleBlockRequestDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("email")
    stringAdapter.toJson(writer, value_.email)
    writer.name("blocked")
    booleanAdapter.toJson(writer, value_.blocked)
    writer.endObject()
  }
}
