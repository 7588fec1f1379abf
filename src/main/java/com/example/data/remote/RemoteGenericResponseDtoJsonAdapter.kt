/*
 * Reads and writes RemoteGenericResponseDto with Moshi for two keys, ok and message. A two-bit
 * mask records which of them arrived, and that choice picks between the direct constructor and the
 * cached reflective defaults constructor.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class RemoteGenericResponseDtoJsonAdapter(moshi: Moshi) :
  JsonAdapter<RemoteGenericResponseDto>() {
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "message")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "ok")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "message")

  @Volatile
  private var constructorRef: Constructor<RemoteGenericResponseDto>? = null

  override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("RemoteGenericResponseDto").append(')') }

  override fun fromJson(reader: JsonReader): RemoteGenericResponseDto {
    var ok: Boolean? = false
    var message: String? = null
    // Bit 0 tracks ok and bit 1 tracks message; each bit stays set until its key is read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A JSON null for ok throws instead of taking the default false.
          ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
              "message", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        else -> Unit
      }
    }
    reader.endObject()
    // Clearing both bits turns -1 into 0xfffffffc. An empty object {} leaves mask0 at -1, so both
    // fields take their defaults, false and the empty string.
    return if (mask0 == 0xfffffffc.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      RemoteGenericResponseDto(
          ok = ok!!,
          message = message!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<RemoteGenericResponseDto> =
          this.constructorRef ?: RemoteGenericResponseDto::class.java.getDeclaredConstructor(
          Boolean::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it
        }
      // The arguments are the two values, the mask, and null for the marker slot; a missing
      // message arrives as null and the constructor replaces it with the empty string.
      return localConstructor.newInstance(ok, message, mask0, null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: RemoteGenericResponseDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Both keys are always written in fixed order, and neither value can be null here.
    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, value_.ok)
    writer.name("message")
    stringAdapter.toJson(writer, value_.message)
    writer.endObject()
  }
}
