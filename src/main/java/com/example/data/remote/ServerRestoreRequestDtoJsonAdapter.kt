/*
 * Converts ServerRestoreRequestDto to and from JSON with Moshi. fileName is required and is
 * tracked only by null-checking its local. confirmRestore is tracked by bit 1 of a mask, so its
 * Kotlin default applies when the key is absent. toJson writes both keys.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ServerRestoreRequestDtoJsonAdapter(moshi: Moshi) :
    JsonAdapter<ServerRestoreRequestDto>() {
  public override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("ServerRestoreRequestDto").append(')')
  }


  private val options: JsonReader.Options = JsonReader.Options.of("fileName", "confirmRestore")


  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "fileName")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "confirmRestore")


  @Volatile
  private var constructorRef: Constructor<ServerRestoreRequestDto>? = null

  override fun fromJson(reader: JsonReader): ServerRestoreRequestDto {
    var fileName: String? = null
    var confirmRestore: Boolean? = false
    // Bit 1 clears when confirmRestore is read; no branch clears bit 0, because fileName has no
    // default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        // A JSON null here throws at once, while a missing key is caught only after the loop by
        // missingProperty.
        0 -> fileName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fileName",
            "fileName", reader)
        1 -> {
          confirmRestore = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("confirmRestore",
              "confirmRestore", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
      }
    }
    reader.endObject()
    // This is equal only when confirmRestore was read, which lets the plain constructor run.
    return if (mask0 == 0xfffffffd.toInt()) {
      ServerRestoreRequestDto(
        fileName = fileName ?: throw Util.missingProperty("fileName", "fileName", reader),
        confirmRestore = confirmRestore!!
      )
    } else {
      // Example: {"fileName":"a.bak"} leaves mask0 at -1, so bit 1 stays set and the
      // default-argument constructor gives confirmRestore true. The reflective lookup happens once
      // and is then reused through constructorRef.
      val localConstructor: Constructor<ServerRestoreRequestDto> = this.constructorRef ?:
          ServerRestoreRequestDto::class.java.getDeclaredConstructor(String::class.java,
          Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it
        }
      localConstructor.newInstance(
        fileName ?: throw Util.missingProperty("fileName", "fileName", reader),
        confirmRestore,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: ServerRestoreRequestDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("fileName")
    stringAdapter.toJson(writer, value_.fileName)
    writer.name("confirmRestore")
    booleanAdapter.toJson(writer, value_.confirmRestore)
    writer.endObject()
  }
}
