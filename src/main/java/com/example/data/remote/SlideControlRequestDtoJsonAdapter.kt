/*
 * Converts SlideControlRequestDto to and from JSON with Moshi. command must be a non-null string.
 * moduleId, screen and fullscreen accept JSON null and are tracked in a bitmask, so absent ones
 * fall back to their defaults through a reflectively found default-argument constructor. toJson
 * writes all four keys.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SlideControlRequestDtoJsonAdapter(moshi: Moshi) :
    JsonAdapter<SlideControlRequestDto>() {
  public override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("SlideControlRequestDto").append(')')
  }


  private val options: JsonReader.Options = JsonReader.Options.of("command", "moduleId", "screen",
      "fullscreen")


  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "command")

  /**
   * Using the object Int type lets this adapter return null, so moduleId and screen accept JSON
   * null instead of throwing.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "moduleId")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "fullscreen")


  @Volatile
  private var constructorRef: Constructor<SlideControlRequestDto>? = null

  override fun fromJson(reader: JsonReader): SlideControlRequestDto {
    var command: String? = null
    var moduleId: Int? = null
    var screen: Int? = null
    var fullscreen: Boolean? = null
    // Bits 1, 2 and 3 mark moduleId, screen and fullscreen as unread; command has no bit and is
    // checked by missingProperty instead.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> command = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("command",
            "command", reader)
        1 -> {
          // An explicit null still clears the bit, so the key counts as present and the value
          // stays null rather than taking a default.
          moduleId = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          screen = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          fullscreen = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
      }
    }
    reader.endObject()
    // 0xfffffff1 is -1 with bits 1 to 3 cleared, meaning all three optional keys appeared.
    return if (mask0 == 0xfffffff1.toInt()) {
      SlideControlRequestDto(
        command = command ?: throw Util.missingProperty("command", "command", reader),
        moduleId = moduleId,
        screen = screen,
        fullscreen = fullscreen
      )
    } else {
      // Example: {"command":"next","moduleId":3} gives mask0 0xfffffffd, so screen and fullscreen
      // keep bits 2 and 3 set and take their declared null defaults.
      val localConstructor: Constructor<SlideControlRequestDto> = this.constructorRef ?:
          SlideControlRequestDto::class.java.getDeclaredConstructor(String::class.java,
          Int::class.javaObjectType, Int::class.javaObjectType, Boolean::class.javaObjectType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it
        }
      localConstructor.newInstance(
        command ?: throw Util.missingProperty("command", "command", reader),
        moduleId,
        screen,
        fullscreen,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: SlideControlRequestDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("command")
    stringAdapter.toJson(writer, value_.command)
    // The nullable adapters pass null optional values to the writer as JSON null rather than
    // skipping them here.
    writer.name("moduleId")
    nullableIntAdapter.toJson(writer, value_.moduleId)
    writer.name("screen")
    nullableIntAdapter.toJson(writer, value_.screen)
    writer.name("fullscreen")
    nullableBooleanAdapter.toJson(writer, value_.fullscreen)
    writer.endObject()
  }
}
