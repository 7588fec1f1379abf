/*
 * Converts ServerIntegrityResponseDto to and from JSON with Moshi, using the keys ok, clean,
 * issuesCount and files. fromJson records in a bitmask which keys appeared. It then uses the plain
 * constructor when all four were read, or a reflectively found default-argument constructor that
 * fills in the rest. toJson always writes all four keys in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ServerIntegrityResponseDtoJsonAdapter(moshi: Moshi) :
    JsonAdapter<ServerIntegrityResponseDto>() {
  public override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("ServerIntegrityResponseDto").append(')')
  }


  /**
   * selectName returns the index in this list, so 0 is ok through 3 is files; reordering these
   * names means changing the when branches and mask bits with them.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "clean", "issuesCount",
      "files")


  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "ok")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "issuesCount")

  private val listOfServerIntegrityFileDtoAdapter: JsonAdapter<List<ServerIntegrityFileDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ServerIntegrityFileDto::class.java),
      emptySet(), "files")


  @Volatile
  private var constructorRef: Constructor<ServerIntegrityResponseDto>? = null

  override fun fromJson(reader: JsonReader): ServerIntegrityResponseDto {
    var ok: Boolean? = false
    var clean: Boolean? = false
    var issuesCount: Int? = 0
    var files: List<ServerIntegrityFileDto>? = null
    // Each set bit marks a parameter not yet read, bit 0 for ok up to bit 3 for files; bits still
    // set tell the default-argument constructor to use the declared default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // Unknown keys give -1 and are skipped with their values; a repeated key is read again and
      // its later value wins.
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok",
              "ok", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          clean = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("clean",
              "clean", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          issuesCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("issuesCount",
              "issuesCount", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          files = listOfServerIntegrityFileDtoAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("files", "files", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
      }
    }
    reader.endObject()
    // -1 with bits 0 to 3 cleared is 0xfffffff0, which happens only when every key was read, so
    // each local is non-null here.
    return if (mask0 == 0xfffffff0.toInt()) {
      ServerIntegrityResponseDto(
        ok = ok!!,
        clean = clean!!,
        issuesCount = issuesCount!!,
        files = files!!
      )
    } else {
      // Example: reading only ok and files leaves mask0 at 0xfffffff6, so clean and issuesCount
      // keep their bits and take their defaults. The placeholder false and 0 passed for them are
      // ignored, and the trailing null fills the marker parameter.
      val localConstructor: Constructor<ServerIntegrityResponseDto> = this.constructorRef ?:
          ServerIntegrityResponseDto::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, List::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it
        }
      localConstructor.newInstance(
        ok,
        clean,
        issuesCount,
        files,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: ServerIntegrityResponseDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, value_.ok)
    writer.name("clean")
    booleanAdapter.toJson(writer, value_.clean)
    writer.name("issuesCount")
    intAdapter.toJson(writer, value_.issuesCount)
    writer.name("files")
    listOfServerIntegrityFileDtoAdapter.toJson(writer, value_.files)
    writer.endObject()
  }
}
