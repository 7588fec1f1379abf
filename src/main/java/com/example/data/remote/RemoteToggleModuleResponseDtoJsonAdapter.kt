/*
 * Maps RemoteToggleModuleResponseDto to and from a JSON object with the keys ok, moduleId,
 * released and message. fromJson clears one mask bit for each key it reads. It builds the object
 * directly when all four keys were present. Otherwise it goes through a cached reflected
 * constructor that fills the rest from the class defaults. toJson writes every field.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RemoteToggleModuleResponseDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<RemoteToggleModuleResponseDto>() {
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "moduleId", "released",
      "message")

  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "ok")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "moduleId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "message")

  @Volatile
  private var constructorRef: Constructor<RemoteToggleModuleResponseDto>? = null

  override fun toString(): String = buildString(51) {
      append("GeneratedJsonAdapter(").append("RemoteToggleModuleResponseDto").append(')') }

  override fun fromJson(reader: JsonReader): RemoteToggleModuleResponseDto {
    // These are placeholders only: for an absent field, the mask-taking constructor ignores the
    // value and uses the default picked by the set bit.
    var ok: Boolean? = false
    var moduleId: Int? = 0
    var released: Boolean? = false
    var message: String? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit null is rejected here even though the field has a default; only an absent
          // key falls back to the default.
          ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
          // $mask = $mask and (1 shl 0).inv()
          mask0 = mask0 and -2
        }
        1 -> {
          moduleId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("moduleId", "moduleId",
              reader)
          // $mask = $mask and (1 shl 1).inv()
          mask0 = mask0 and -3
        }
        2 -> {
          released = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("released",
              "released", reader)
          // $mask = $mask and (1 shl 2).inv()
          mask0 = mask0 and -5
        }
        3 -> {
          message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message", "message",
              reader)
          // $mask = $mask and (1 shl 3).inv()
          mask0 = mask0 and -9
        }
      }
    }
    reader.endObject()
    // -16 is -1 with bits 0 to 3 cleared, meaning all four keys were read, which makes the casts
    // below hold.
    return if (mask0 == -16) {
      @Suppress("UNCHECKED_CAST")
      RemoteToggleModuleResponseDto(
        ok = ok as Boolean,
        moduleId = moduleId as Int,
        released = released as Boolean,
        message = message as String
      )
    } else {
      // For example, {"ok":true} leaves mask0 at -2, so moduleId, released and message take their
      // defaults of 0, false and an empty string.
      val localConstructor: Constructor<RemoteToggleModuleResponseDto> = this.constructorRef ?:
          RemoteToggleModuleResponseDto::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // message may be null here, but its bit stays set, so the constructor ignores the null.
      localConstructor.newInstance(
          ok,
          moduleId,
          released,
          message,
          mask0,
          null
      )
    }
  }

  /**
   * A null value throws instead of writing JSON null, and default values are written out like any
   * other value.
   */
  override fun toJson(writer: JsonWriter, value_: RemoteToggleModuleResponseDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, value_.ok)
    writer.name("moduleId")
    intAdapter.toJson(writer, value_.moduleId)
    writer.name("released")
    booleanAdapter.toJson(writer, value_.released)
    writer.name("message")
    stringAdapter.toJson(writer, value_.message)
    writer.endObject()
  }
}
