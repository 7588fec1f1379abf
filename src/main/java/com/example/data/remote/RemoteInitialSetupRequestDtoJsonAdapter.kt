/*
 * Converts RemoteInitialSetupRequestDto to and from a JSON object with Moshi, and maps each of its
 * seven string properties to a key of the same name. Reading walks the object's keys once and
 * matches each one against a fixed options table. It stores each value in a nullable local and
 * builds the DTO only after the object closes. Writing emits all seven keys in a fixed order
 * through one shared String adapter. Both directions reject nulls rather than produce a partial
 * object.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RemoteInitialSetupRequestDtoJsonAdapter(moshi: Moshi) :
    JsonAdapter<RemoteInitialSetupRequestDto>() {
  /**
   * The key order here fixes the indices 0 to 6 that the when branches in fromJson rely on, so
   * reordering one side without the other would put values into the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("superadminEmail",
      "superadminName", "superadminPassword", "professorEmail", "professorName",
      "professorPassword", "deviceId")

  /**
   * One String adapter serves all seven fields, since every property of the DTO is a String.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "superadminEmail")

  override fun toString(): String = buildString(50) {
      append("GeneratedJsonAdapter(").append("RemoteInitialSetupRequestDto").append(')') }

  override fun fromJson(reader: JsonReader): RemoteInitialSetupRequestDto {
    // Each local stays null until its key is read, so after the loop a missing key can be told
    // apart from one that was present.
    var superadminEmail: String? = null
    var superadminName: String? = null
    var superadminPassword: String? = null
    var professorEmail: String? = null
    var professorName: String? = null
    var professorPassword: String? = null
    var deviceId: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // selectName gives the key's index in options, or -1 for a name that is not listed; a
      // repeated key just overwrites the earlier value.
      when (reader.selectName(options)) {
        // An explicit JSON null fails here at once, rather than later as a missing property.
        0 -> superadminEmail = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("superadminEmail", "superadminEmail", reader)

        1 -> superadminName = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("superadminName", "superadminName", reader)

        2 -> superadminPassword = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("superadminPassword", "superadminPassword", reader)

        3 -> professorEmail = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("professorEmail", "professorEmail", reader)

        4 -> professorName = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("professorName", "professorName", reader)

        5 -> professorPassword = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("professorPassword", "professorPassword", reader)

        6 -> deviceId = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("deviceId", "deviceId", reader)

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown keys are skipped together with their whole values, so extra fields in the
          // input do not break parsing.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The checks run in property order, so an empty object {} fails naming superadminEmail first.
    return RemoteInitialSetupRequestDto(
        superadminEmail = superadminEmail ?: throw Util.missingProperty("superadminEmail",
            "superadminEmail", reader),
        superadminName = superadminName ?: throw Util.missingProperty("superadminName",
            "superadminName", reader),
        superadminPassword = superadminPassword ?: throw
            Util.missingProperty("superadminPassword", "superadminPassword", reader),
        professorEmail = professorEmail ?: throw Util.missingProperty("professorEmail",
            "professorEmail", reader),
        professorName = professorName ?: throw Util.missingProperty("professorName",
            "professorName", reader),
        professorPassword = professorPassword ?: throw
            Util.missingProperty("professorPassword", "professorPassword", reader),
        deviceId = deviceId ?: throw Util.missingProperty("deviceId", "deviceId", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: RemoteInitialSetupRequestDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All seven keys are always written, in the same order as the options table.
    writer.beginObject()
    writer.name("superadminEmail")
    stringAdapter.toJson(writer, value_.superadminEmail)
    writer.name("superadminName")
    stringAdapter.toJson(writer, value_.superadminName)
    writer.name("superadminPassword")
    stringAdapter.toJson(writer, value_.superadminPassword)
    writer.name("professorEmail")
    stringAdapter.toJson(writer, value_.professorEmail)
    writer.name("professorName")
    stringAdapter.toJson(writer, value_.professorName)
    writer.name("professorPassword")
    stringAdapter.toJson(writer, value_.professorPassword)
    writer.name("deviceId")
    stringAdapter.toJson(writer, value_.deviceId)
    writer.endObject()
  }
}
