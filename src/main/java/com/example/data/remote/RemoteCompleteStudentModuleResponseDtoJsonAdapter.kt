/*
 * Converts RemoteCompleteStudentModuleResponseDto to and from JSON with Moshi, matching keys
 * through one options table and handing each value to an adapter for its type. fromJson records in
 * a bit mask which of the nine properties appeared. When all nine were read it calls the plain
 * constructor; otherwise it calls the Kotlin defaults constructor, which it finds by reflection
 * once and then caches. toJson writes every property in declaration order and rejects a null root
 * value.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class RemoteCompleteStudentModuleResponseDtoJsonAdapter(moshi: Moshi) :
  JsonAdapter<RemoteCompleteStudentModuleResponseDto>() {
  /**
   * The key order here fixes the index that selectName returns, and that index must match both the
   * when branch and the mask bit that branch clears.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "studentCode", "moduleId",
      "completedAt", "examAuthorized", "status", "message", "startedAt", "studentCompletedAt")

  /**
   * One Boolean adapter serves both ok and examAuthorized; the string argument only names the
   * property in error messages.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "ok")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "studentCode")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "moduleId")

  /**
   * The boxed Long type lets a JSON null become a Kotlin null for the three timestamp fields
   * instead of failing.
   */
  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "completedAt")

  @Volatile
  private var constructorRef: Constructor<RemoteCompleteStudentModuleResponseDto>? = null

  override fun toString(): String = buildString(60) {
      append("GeneratedJsonAdapter(").append("RemoteCompleteStudentModuleResponseDto").append(')') }

  override fun fromJson(reader: JsonReader): RemoteCompleteStudentModuleResponseDto {
    // Locals backed by primitives start at their defaults so they can be passed unboxed to the
    // reflective constructor even when the key is missing.
    var ok: Boolean? = false
    var studentCode: String? = null
    var moduleId: Int? = 0
    var completedAt: Long? = null
    var examAuthorized: Boolean? = false
    var status: String? = null
    var message: String? = null
    var startedAt: Long? = null
    var studentCompletedAt: Long? = null
    // Bit i stays set while parameter i is unread; starting at -1 sets all 32 bits.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null for a non-null property throws JsonDataException rather than
          // falling back to the default.
          ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          studentCode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("studentCode",
              "studentCode", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          moduleId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("moduleId",
              "moduleId", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          // There is no null check here: a JSON null is kept as null, and the mask bit is still
          // cleared.
          completedAt = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          examAuthorized = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("examAuthorized",
              "examAuthorized", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status",
              reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
              "message", reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          startedAt = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          studentCompletedAt = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        else -> Unit
      }
    }
    reader.endObject()
    // Clearing bits 0 through 8 turns -1 into 0xfffffe00, which means every property was present.
    // For example, a reply holding only ok and moduleId leaves mask0 = -1 and ~1 and ~4 =
    // 0xfffffffa, so the reflective path runs.
    return if (mask0 == 0xfffffe00.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      RemoteCompleteStudentModuleResponseDto(
          ok = ok!!,
          studentCode = studentCode!!,
          moduleId = moduleId!!,
          completedAt = completedAt,
          examAuthorized = examAuthorized!!,
          status = status!!,
          message = message!!,
          startedAt = startedAt,
          studentCompletedAt = studentCompletedAt
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<RemoteCompleteStudentModuleResponseDto> =
          this.constructorRef ?: RemoteCompleteStudentModuleResponseDto::class.java.getDeclaredConstructor(
          Boolean::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
          Long::class.javaObjectType, Boolean::class.javaPrimitiveType, String::class.java,
          String::class.java, Long::class.javaObjectType, Long::class.javaObjectType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          // Once stored, later partial replies reuse this constructor and skip
          // getDeclaredConstructor.
          this.constructorRef = it
        }
      // Each set bit tells the defaults constructor to replace that argument with its declared
      // default, so a missing studentCode passed as null becomes the empty string. The trailing
      // null fills the marker parameter.
      return localConstructor.newInstance(ok, studentCode, moduleId, completedAt, examAuthorized,
          status, message, startedAt, studentCompletedAt, mask0, null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: RemoteCompleteStudentModuleResponseDto?) {
    if (value_ == null) {
      // This non-null signature cannot write a null root object; callers that need one wrap this
      // adapter with nullSafe().
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All nine keys are written in declaration order, and whether a null timestamp appears in the
    // output is left to the writer's own null setting.
    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, value_.ok)
    writer.name("studentCode")
    stringAdapter.toJson(writer, value_.studentCode)
    writer.name("moduleId")
    intAdapter.toJson(writer, value_.moduleId)
    writer.name("completedAt")
    nullableLongAdapter.toJson(writer, value_.completedAt)
    writer.name("examAuthorized")
    booleanAdapter.toJson(writer, value_.examAuthorized)
    writer.name("status")
    stringAdapter.toJson(writer, value_.status)
    writer.name("message")
    stringAdapter.toJson(writer, value_.message)
    writer.name("startedAt")
    nullableLongAdapter.toJson(writer, value_.startedAt)
    writer.name("studentCompletedAt")
    nullableLongAdapter.toJson(writer, value_.studentCompletedAt)
    writer.endObject()
  }
}
