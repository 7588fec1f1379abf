/*
 * Converts RemoteSetStudentBlockedResponseDto to and from a flat JSON object through Moshi.
 * fromJson matches each key against the options table, sends the value to a delegate adapter for
 * its type, and builds the DTO only after endObject. toJson writes all eight keys in a fixed
 * order. The delegate adapters are fetched from the Moshi instance once, at construction, and
 * reused on every call.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RemoteSetStudentBlockedResponseDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<RemoteSetStudentBlockedResponseDto>() {
  /**
   * The order of these names matters, because selectName returns a key's position in this list, so
   * branches 0 to 7 in fromJson must follow the same order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "studentCode", "blocked",
      "status", "previousStatusBeforeBlock", "blockedAt", "blockedBy", "message")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "ok")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "studentCode")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "previousStatusBeforeBlock")

  /**
   * javaObjectType requests the boxed Long, so a JSON null can come back as null instead of
   * failing.
   */
  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "blockedAt")

  override fun toString(): String = buildString(56) {
      append("GeneratedJsonAdapter(").append("RemoteSetStudentBlockedResponseDto").append(')') }

  override fun fromJson(reader: JsonReader): RemoteSetStudentBlockedResponseDto {
    // These locals start from the same defaults as the DTO constructor, so a key missing from the
    // JSON keeps its default (a missing "message" gives "") and never raises a missing-property
    // error.
    var ok: Boolean = false
    var studentCode: String = ""
    var blocked: Boolean = false
    var status: String = ""
    var previousStatusBeforeBlock: String? = null
    var blockedAt: Long? = null
    var blockedBy: String? = null
    var message: String = ""
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for a non-null field throws an error naming that field; it does
        // not fall back to the default.
        0 -> ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
        1 -> studentCode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("studentCode",
            "studentCode", reader)
        2 -> blocked = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("blocked",
            "blocked", reader)
        3 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status",
            reader)
        // Nullable fields accept an explicit null. If a key appears twice, the later assignment
        // overwrites the earlier one, so the last value wins.
        4 -> previousStatusBeforeBlock = nullableStringAdapter.fromJson(reader)
        5 -> blockedAt = nullableLongAdapter.fromJson(reader)
        6 -> blockedBy = nullableStringAdapter.fromJson(reader)
        7 -> message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
            "message", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipName alone would leave the value unread. skipValue consumes it, nested objects and
          // arrays included, so the loop resumes at the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return RemoteSetStudentBlockedResponseDto(
        ok = ok,
        studentCode = studentCode,
        blocked = blocked,
        status = status,
        previousStatusBeforeBlock = previousStatusBeforeBlock,
        blockedAt = blockedAt,
        blockedBy = blockedBy,
        message = message,
    )
  }

  override fun toJson(writer: JsonWriter, value_: RemoteSetStudentBlockedResponseDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, value_.ok)
    writer.name("studentCode")
    stringAdapter.toJson(writer, value_.studentCode)
    writer.name("blocked")
    booleanAdapter.toJson(writer, value_.blocked)
    writer.name("status")
    stringAdapter.toJson(writer, value_.status)
    writer.name("previousStatusBeforeBlock")
    nullableStringAdapter.toJson(writer, value_.previousStatusBeforeBlock)
    writer.name("blockedAt")
    nullableLongAdapter.toJson(writer, value_.blockedAt)
    writer.name("blockedBy")
    nullableStringAdapter.toJson(writer, value_.blockedBy)
    writer.name("message")
    stringAdapter.toJson(writer, value_.message)
    writer.endObject()
  }
}
