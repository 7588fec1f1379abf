/*
 * Converts between a JSON object with sixteen known keys and a SlideStateResponseDto. fromJson
 * accepts the keys in any order and maps each key to its branch by the index selectName returns
 * against options. Each value is read through a per-type adapter, and reading a key clears that
 * key's bit in mask0. After the object closes, the mask shows whether every key arrived, which
 * allows a direct constructor call, or whether some were absent, which needs a reflective
 * constructor call cached in constructorRef. toJson writes all sixteen keys back in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SlideStateResponseDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SlideStateResponseDto>() {
  /**
   * The position of each key fixes the index selectName returns, so it must match both its when
   * branch and its bit in mask0. Inserting a key in the middle shifts every later index and bit.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "slideActive",
      "courseActive", "activeTurma", "slideUrl", "activeModule", "currentScreen", "totalScreens",
      "screenIndicator", "audioState", "audioCommandSeq", "fullscreenRequested",
      "fullscreenCommandSeq", "controlSeq", "updatedMs", "message")

  /**
   * One Boolean adapter serves ok, slideActive, courseActive and fullscreenRequested. The name
   * given is that of the first Boolean field.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "ok")

  /**
   * The five String fields share this adapter. As with every adapter here, a JSON null does not
   * fall back to a default: it makes fromJson throw.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "activeTurma")

  /**
   * Shared by activeModule, currentScreen and totalScreens.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "activeModule")

  /**
   * Shared by audioCommandSeq, fullscreenCommandSeq, controlSeq and updatedMs.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "audioCommandSeq")

  @Volatile
  private var constructorRef: Constructor<SlideStateResponseDto>? = null

  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("SlideStateResponseDto").append(')')
  }

  override fun fromJson(reader: JsonReader): SlideStateResponseDto? {
    // These starting values are placeholders. For a key that never appears, its bit stays set, and
    // the defaults constructor uses the class's own default instead of the placeholder.
    var ok: Boolean? = false
    var slideActive: Boolean? = false
    var courseActive: Boolean? = false
    var activeTurma: String? = null
    var slideUrl: String? = null
    var activeModule: Int? = 0
    var currentScreen: Int? = 0
    var totalScreens: Int? = 0
    var screenIndicator: String? = null
    var audioState: String? = null
    var audioCommandSeq: Long? = 0L
    var fullscreenRequested: Boolean? = false
    var fullscreenCommandSeq: Long? = 0L
    var controlSeq: Long? = 0L
    var updatedMs: Long? = 0L
    var message: String? = null
    // Every bit starts set. Bits 0 to 15 each stand for one key in options order and are cleared
    // when that key is read, while bits 16 to 31 are never touched.
    var mask0 = 0xffffffff.toInt()
    reader.beginObject()
    while (reader.hasNext()) {
      // Gives the index of the next key in options, or -1 for a key not listed there.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping both the name and its value keeps the reader aligned, so unknown keys are
          // ignored rather than failing the parse.
          reader.skipValue()
        }
        0 -> {
          // A key present with a JSON null throws here. If a key appears twice, the later value
          // wins, and clearing its bit again changes nothing.
          ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
          // Clears bit 0, and each branch below clears the bit for its own index. For example,
          // index 5 clears 0x20 through the mask 0xffffffdf.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          slideActive = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("slideActive",
              "slideActive", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          courseActive = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("courseActive",
              "courseActive", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          activeTurma = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("activeTurma",
              "activeTurma", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          slideUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("slideUrl",
              "slideUrl", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          activeModule = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("activeModule",
              "activeModule", reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          currentScreen = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("currentScreen",
              "currentScreen", reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          totalScreens = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("totalScreens",
              "totalScreens", reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          screenIndicator = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("screenIndicator", "screenIndicator", reader)

          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          audioState = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("audioState",
              "audioState", reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          audioCommandSeq = longAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("audioCommandSeq", "audioCommandSeq", reader)

          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          fullscreenRequested = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("fullscreenRequested", "fullscreenRequested", reader)

          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
          fullscreenCommandSeq = longAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("fullscreenCommandSeq", "fullscreenCommandSeq", reader)

          mask0 = mask0 and 0xffffefff.toInt()
        }
        13 -> {
          controlSeq = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("controlSeq",
              "controlSeq", reader)
          mask0 = mask0 and 0xffffdfff.toInt()
        }
        14 -> {
          updatedMs = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("updatedMs",
              "updatedMs", reader)
          mask0 = mask0 and 0xffffbfff.toInt()
        }
        15 -> {
          message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message", "message",
              reader)
          mask0 = mask0 and 0xffff7fff.toInt()
        }
        else -> {
        }
      }
    }
    reader.endObject()
    // Equality with 0xffff0000 means all sixteen low bits were cleared, so every key was read.
    // Each !! below holds because every cleared bit came with a non-null assignment. Example: a
    // body lacking only message leaves bit 15 set, so mask0 is 0xffff8000 and the else branch
    // runs.
    if (mask0 == 0xffff0000.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      @Suppress("UNCHECKED_CAST")
      return SlideStateResponseDto(
          ok = ok!!,
          slideActive = slideActive!!,
          courseActive = courseActive!!,
          activeTurma = activeTurma!!,
          slideUrl = slideUrl!!,
          activeModule = activeModule!!,
          currentScreen = currentScreen!!,
          totalScreens = totalScreens!!,
          screenIndicator = screenIndicator!!,
          audioState = audioState!!,
          audioCommandSeq = audioCommandSeq!!,
          fullscreenRequested = fullscreenRequested!!,
          fullscreenCommandSeq = fullscreenCommandSeq!!,
          controlSeq = controlSeq!!,
          updatedMs = updatedMs!!,
          message = message!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<SlideStateResponseDto> = this.constructorRef ?:
          SlideStateResponseDto::class.java.getDeclaredConstructor(Boolean::class.java,
          Boolean::class.java, Boolean::class.java, String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          String::class.java, String::class.java, Long::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Long::class.javaPrimitiveType,
          Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          // Stores the constructor so later calls skip getDeclaredConstructor.
          this.constructorRef = it
      }
      // Arguments follow the parameter list above: the sixteen values first, then mask0, so the
      // constructor applies the class's defaults for every bit still set, then null for the marker
      // parameter.
      return localConstructor.newInstance(
          ok,
          slideActive,
          courseActive,
          activeTurma,
          slideUrl,
          activeModule,
          currentScreen,
          totalScreens,
          screenIndicator,
          audioState,
          audioCommandSeq,
          fullscreenRequested,
          fullscreenCommandSeq,
          controlSeq,
          updatedMs,
          message,
          mask0,
          null
      )
    }
  }

  /**
   * Writes every field on each call, with keys in options order. A field that was absent when read
   * is written out with the default the object holds.
   */
  override fun toJson(writer: JsonWriter, value_: SlideStateResponseDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, value_.ok)
    writer.name("slideActive")
    booleanAdapter.toJson(writer, value_.slideActive)
    writer.name("courseActive")
    booleanAdapter.toJson(writer, value_.courseActive)
    writer.name("activeTurma")
    stringAdapter.toJson(writer, value_.activeTurma)
    writer.name("slideUrl")
    stringAdapter.toJson(writer, value_.slideUrl)
    writer.name("activeModule")
    intAdapter.toJson(writer, value_.activeModule)
    writer.name("currentScreen")
    intAdapter.toJson(writer, value_.currentScreen)
    writer.name("totalScreens")
    intAdapter.toJson(writer, value_.totalScreens)
    writer.name("screenIndicator")
    stringAdapter.toJson(writer, value_.screenIndicator)
    writer.name("audioState")
    stringAdapter.toJson(writer, value_.audioState)
    writer.name("audioCommandSeq")
    longAdapter.toJson(writer, value_.audioCommandSeq)
    writer.name("fullscreenRequested")
    booleanAdapter.toJson(writer, value_.fullscreenRequested)
    writer.name("fullscreenCommandSeq")
    longAdapter.toJson(writer, value_.fullscreenCommandSeq)
    writer.name("controlSeq")
    longAdapter.toJson(writer, value_.controlSeq)
    writer.name("updatedMs")
    longAdapter.toJson(writer, value_.updatedMs)
    writer.name("message")
    stringAdapter.toJson(writer, value_.message)
    writer.endObject()
  }
}
