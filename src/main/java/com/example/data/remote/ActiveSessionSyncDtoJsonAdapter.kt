/*
 * Converts ActiveSessionSyncDto objects to and from JSON objects with Moshi. fromJson accepts keys
 * in any order, passes each value to an adapter for its type, and records in an inverted bitmask
 * which of the four defaulted properties appeared. It then either calls the constructor directly
 * or calls a constructor that fills in defaults. toJson writes all eight properties in a fixed
 * order. The only state kept between calls is the cached constructor used for the defaults path.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class ActiveSessionSyncDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ActiveSessionSyncDto>() {
  /**
   * The position of each name here is the index selectName returns, so each numbered branch in
   * fromJson must match this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("sessionCode", "professorEmail",
      "accessToken", "startedAt", "webPortalEnabled", "modulesState", "location",
      "alternativeValidationCode")

  /**
   * This one adapter reads and writes all four String properties: sessionCode, professorEmail,
   * accessToken and alternativeValidationCode.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "sessionCode")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "startedAt")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "webPortalEnabled")

  private val mapOfStringBooleanAdapter: JsonAdapter<Map<String, Boolean>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      Boolean::class.javaObjectType), emptySet(), "modulesState")

  /**
   * Unlike the other adapters, this one may return null, and fromJson stores that null without
   * throwing.
   */
  private val nullableProfessorLocationDtoAdapter: JsonAdapter<ProfessorLocationDto?> =
      moshi.adapter(ProfessorLocationDto::class.java, emptySet(), "location")

  /**
   * Volatile makes a constructor cached by one thread visible to the others; if two threads race,
   * the lookup simply runs twice.
   */
  @Volatile
  private var constructorRef: Constructor<ActiveSessionSyncDto>? = null

  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("ActiveSessionSyncDto").append(')') }

  override fun fromJson(reader: JsonReader): ActiveSessionSyncDto {
    var sessionCode: String? = null
    var professorEmail: String? = null
    var accessToken: String? = null
    var startedAt: Long? = null
    var webPortalEnabled: Boolean? = false
    var modulesState: Map<String, Boolean>? = null
    var location: ProfessorLocationDto? = null
    var alternativeValidationCode: String? = null
    // Every bit starts set. Reading webPortalEnabled, modulesState, location or
    // alternativeValidationCode clears bit 0x10, 0x20, 0x40 or 0x80, so a bit still set means that
    // property should take its default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName matches the key against options and returns its index, or -1 for a name not in
      // the table.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null for a non-nullable property throws here, instead of falling
          // through to the missing-property check.
          sessionCode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionCode",
              "sessionCode", reader)
        }
        1 -> {
          professorEmail = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "professorEmail", "professorEmail", reader)
        }
        2 -> {
          accessToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accessToken",
              "accessToken", reader)
        }
        3 -> {
          startedAt = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("startedAt",
              "startedAt", reader)
        }
        4 -> {
          webPortalEnabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "webPortalEnabled", "webPortalEnabled", reader)
          // $mask is inverted.
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          modulesState = mapOfStringBooleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "modulesState", "modulesState", reader)
          // $mask is inverted.
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          // No null check here, so a JSON null for location is accepted and still clears its bit.
          location = nullableProfessorLocationDtoAdapter.fromJson(reader)
          // $mask is inverted.
          mask0 = mask0 and 0x40.inv()
        }
        7 -> {
          alternativeValidationCode = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("alternativeValidationCode",
              "alternativeValidationCode", reader)
          // $mask is inverted.
          mask0 = mask0 and 0x80.inv()
        }
        else -> Unit
      }
    }
    reader.endObject()
    // 0xffffff0f is -1 with bits 0x10 to 0x80 cleared, so all four defaulted properties were read.
    // For example, if location is absent, mask0 ends as 0xffffff4f and the reflective branch runs.
    if (mask0 == 0xffffff0f.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return ActiveSessionSyncDto(
          sessionCode = sessionCode ?: throw Util.missingProperty("sessionCode", "sessionCode",
              reader),
          professorEmail = professorEmail ?: throw Util.missingProperty("professorEmail",
              "professorEmail", reader),
          accessToken = accessToken ?: throw Util.missingProperty("accessToken", "accessToken",
              reader),
          startedAt = startedAt ?: throw Util.missingProperty("startedAt", "startedAt", reader),
          webPortalEnabled = webPortalEnabled!!,
          modulesState = modulesState as Map<String, Boolean>,
          location = location,
          alternativeValidationCode = alternativeValidationCode as String
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      var localConstructor = this.constructorRef
      // The lookup runs once per adapter. The signature is the eight properties, then the int
      // mask, then the marker type.
      if (localConstructor == null) {
        @Suppress("UNCHECKED_CAST")
        localConstructor = ActiveSessionSyncDto::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, String::class.java, Long::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
            Map::class.java, ProfessorLocationDto::class.java, String::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      // Required properties still throw when absent. The placeholders for unread defaulted
      // properties (null or false) are passed but replaced, because their mask bits are set.
      return localConstructor.newInstance(
          sessionCode ?: throw Util.missingProperty("sessionCode", "sessionCode", reader),
          professorEmail ?: throw Util.missingProperty("professorEmail", "professorEmail", reader),
          accessToken ?: throw Util.missingProperty("accessToken", "accessToken", reader),
          startedAt ?: throw Util.missingProperty("startedAt", "startedAt", reader),
          webPortalEnabled,
          modulesState,
          location,
          alternativeValidationCode,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: ActiveSessionSyncDto?) {
    // Writing null is rejected; callers that need nulls must wrap the adapter with nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Properties are written in declaration order whether or not they hold default values, so the
    // output does not depend on which keys were present when read.
    writer.beginObject()
    writer.name("sessionCode")
    stringAdapter.toJson(writer, value_.sessionCode)
    writer.name("professorEmail")
    stringAdapter.toJson(writer, value_.professorEmail)
    writer.name("accessToken")
    stringAdapter.toJson(writer, value_.accessToken)
    writer.name("startedAt")
    longAdapter.toJson(writer, value_.startedAt)
    writer.name("webPortalEnabled")
    booleanAdapter.toJson(writer, value_.webPortalEnabled)
    writer.name("modulesState")
    mapOfStringBooleanAdapter.toJson(writer, value_.modulesState)
    writer.name("location")
    nullableProfessorLocationDtoAdapter.toJson(writer, value_.location)
    writer.name("alternativeValidationCode")
    stringAdapter.toJson(writer, value_.alternativeValidationCode)
    writer.endObject()
  }
}
