/*
 * Converts ServerIntegrityFileDto to and from a JSON object with keys path, status, sha256 and
 * sizeBytes. One string adapter serves all three text fields, and a long adapter handles the size.
 * fromJson clears one bit of mask0 for each key it reads. It builds the object directly when all
 * four keys are present, and otherwise through the cached default-argument constructor. toJson
 * writes every field in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ServerIntegrityFileDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ServerIntegrityFileDto>() {
  /**
   * The indexes 0 to 3 returned by selectName follow this order and map onto the when branches and
   * mask bits.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("path", "status", "sha256",
      "sizeBytes")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "path")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
      emptySet(), "sizeBytes")

  /**
   * Holds the reflective constructor after the first object built with missing keys.
   */
  @Volatile
  private var constructorRef: Constructor<ServerIntegrityFileDto>? = null

  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("ServerIntegrityFileDto").append(')')
    }

  override fun fromJson(reader: JsonReader): ServerIntegrityFileDto {
    var path: String? = null
    var status: String? = null
    var sha256: String? = null
    // This starts at 0L rather than null, so the value passed by reflection is never null even
    // when the key is absent.
    var sizeBytes: Long? = 0L
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unrecognised keys and their values are skipped.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A JSON null for any field throws instead of falling back to the default.
          path = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("path", "path",
              reader)

          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status",
              reader)

          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          sha256 = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sha256", "sha256",
              reader)

          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          sizeBytes = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sizeBytes",
              "sizeBytes", reader)

          mask0 = mask0 and 0x8.inv()
        }
        else -> {
        }
      }
    }
    reader.endObject()
    // 0xfffffff0 has the low four bits clear, meaning all four keys were read.
    if (mask0 == 0xfffffff0.toInt()) {
      @Suppress("UNCHECKED_CAST", "USELESS_CAST")
      return ServerIntegrityFileDto(
        path as String,
        status as String,
        sha256 as String,
        sizeBytes as Long
      )
    }
    // For example, with only path and sizeBytes present, mask0 is 0xfffffff6. Bits 1 and 2 stay
    // set, so status and sha256 get their empty-string defaults, and the null values passed for
    // them are ignored.
    val localConstructor: Constructor<ServerIntegrityFileDto> =
          this.constructorRef ?:
        ServerIntegrityFileDto::class.java.getDeclaredConstructor(String::class.java,
        String::class.java, String::class.java, Long::class.javaPrimitiveType, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(
        path,
        status,
        sha256,
        sizeBytes,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: ServerIntegrityFileDto?) {
    // Nullable values must go through nullSafe.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("path")
    stringAdapter.toJson(writer, value_.path)
    writer.name("status")
    stringAdapter.toJson(writer, value_.status)
    writer.name("sha256")
    stringAdapter.toJson(writer, value_.sha256)
    writer.name("sizeBytes")
    longAdapter.toJson(writer, value_.sizeBytes)
    writer.endObject()
  }
}
