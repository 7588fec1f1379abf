/*
 * Reads and writes RemoteToggleModuleRequestDto as a JSON object with the keys moduleId, released
 * and releasedAt through Moshi. fromJson walks the object once, filling locals and a bitmask. It
 * then calls either the plain constructor or a reflected one that takes the mask. toJson always
 * writes all three keys. The reflected constructor is kept in constructorRef after its first
 * lookup.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RemoteToggleModuleRequestDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<RemoteToggleModuleRequestDto>() {
  /**
   * Option indexes 0, 1 and 2 must match the branches of the when in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("moduleId", "released",
      "releasedAt")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "moduleId")

  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "released")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "releasedAt")

  /**
   * Volatile so that a constructor stored by one thread is seen by others; a race only repeats the
   * lookup.
   */
  @Volatile
  private var constructorRef: Constructor<RemoteToggleModuleRequestDto>? = null

  override fun toString(): String = buildString(50) {
      append("GeneratedJsonAdapter(").append("RemoteToggleModuleRequestDto").append(')') }

  override fun fromJson(reader: JsonReader): RemoteToggleModuleRequestDto {
    var moduleId: Int? = null
    var released: Boolean? = null
    var releasedAt: Long? = null
    // All bits start set, and only bit 2 (releasedAt) is ever cleared, because moduleId and
    // released must be present.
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
          moduleId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("moduleId",
              "moduleId", reader)
        }
        1 -> {
          released = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("released",
              "released", reader)
        }
        2 -> {
          // An explicit JSON null still counts as present and clears the bit.
          releasedAt = nullableLongAdapter.fromJson(reader)
          // $mask = $mask and (1 shl 2).inv()
          mask0 = mask0 and -5
        }
      }
    }
    reader.endObject()
    // -5 means releasedAt was read, so every argument is known; for example
    // {"moduleId":3,"released":true} leaves the mask at -1 and takes the reflected path.
    return if (mask0 == -5) {
      RemoteToggleModuleRequestDto(
        moduleId = moduleId ?: throw Util.missingProperty("moduleId", "moduleId", reader),
        released = released ?: throw Util.missingProperty("released", "released", reader),
        releasedAt = releasedAt
      )
    } else {
      // This constructor takes the mask, and each set bit makes its parameter use the class
      // default; the trailing null fills the marker argument.
      val localConstructor: Constructor<RemoteToggleModuleRequestDto> = this.constructorRef ?:
          RemoteToggleModuleRequestDto::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Long::class.javaObjectType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      localConstructor.newInstance(
          moduleId ?: throw Util.missingProperty("moduleId", "moduleId", reader),
          released ?: throw Util.missingProperty("released", "released", reader),
          releasedAt,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: RemoteToggleModuleRequestDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("moduleId")
    intAdapter.toJson(writer, value_.moduleId)
    writer.name("released")
    booleanAdapter.toJson(writer, value_.released)
    writer.name("releasedAt")
    nullableLongAdapter.toJson(writer, value_.releasedAt)
    writer.endObject()
  }
}
