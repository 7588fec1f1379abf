/*
 * Converts between a JSON object with the keys active and sessionCode and a SlideToggleRequestDto.
 * fromJson requires active but tracks only sessionCode in mask0, because that is the field with a
 * default. The mask chooses between a direct constructor call and a cached reflective call to the
 * defaults-taking constructor. toJson always writes both keys.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SlideToggleRequestDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SlideToggleRequestDto>() {
  private val options: JsonReader.Options = JsonReader.Options.of("active", "sessionCode")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "active")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "sessionCode")

  @Volatile
  private var constructorRef: Constructor<SlideToggleRequestDto>? = null

  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("SlideToggleRequestDto").append(')')
  }

  override fun fromJson(reader: JsonReader): SlideToggleRequestDto? {
    // Null here means the key was not seen, which later becomes a missingProperty error. A key
    // present with a JSON null throws unexpectedNull instead.
    var active: Boolean? = null
    var sessionCode: String? = null
    var mask0 = 0xffffffff.toInt()
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        // active has no default, so reading it clears no bit, and bit 0 stays set throughout.
        0 -> {
          active = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("active", "active",
              reader)
        }
        1 -> {
          sessionCode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionCode",
              "sessionCode", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        else -> {
        }
      }
    }
    reader.endObject()
    // Only bit 1 can change, so mask0 is 0xfffffffd when sessionCode was read and 0xffffffff
    // otherwise. Example: {"active":true} leaves 0xffffffff, so the parse takes the reflective
    // path, where the class's default fills sessionCode.
    if (mask0 == 0xfffffffd.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return SlideToggleRequestDto(
          active = active ?: throw Util.missingProperty("active", "active", reader),
          sessionCode = sessionCode!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<SlideToggleRequestDto> = this.constructorRef ?:
          SlideToggleRequestDto::class.java.getDeclaredConstructor(Boolean::class.java,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it
      }
      // mask0 tells the constructor which defaults to apply, and the trailing null fills the
      // marker parameter. A missing active is still an error on this path.
      return localConstructor.newInstance(
          active ?: throw Util.missingProperty("active", "active", reader),
          sessionCode,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: SlideToggleRequestDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("active")
    booleanAdapter.toJson(writer, value_.active)
    writer.name("sessionCode")
    stringAdapter.toJson(writer, value_.sessionCode)
    writer.endObject()
  }
}
