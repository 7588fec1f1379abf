/*
 * Maps FixedMessageDto to and from a JSON object with Moshi. fromJson reads known keys in any
 * order, clears one mask bit for each key read, and skips unknown keys. A complete object goes to
 * the constructor directly. A partial object goes through a reflective default-arguments
 * constructor, looked up once and then cached, so the data class defaults fill the gaps. toJson
 * always emits all eight keys.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FixedMessageDtoJsonAdapter(moshi: Moshi) : JsonAdapter<FixedMessageDto>() {
  /**
   * Position in this list is the selectName result, which picks both the branch and the mask bit
   * in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "key", "module", "title", "author", "content",
      "isFixed", "updatedAtBr")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "key")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "isFixed")

  @Volatile
  private var constructorRef: Constructor<FixedMessageDto>? = null

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("FixedMessageDto").append(')')
      }

  override fun fromJson(reader: JsonReader): FixedMessageDto {
    // These values are placeholders: an unread field keeps its mask bit set and the constructor
    // substitutes the data class default instead. So isFixed ends up true when absent even though
    // it starts false here. id and isFixed start non-null because their parameters are primitives.
    var id: Long? = 0L
    var key: String? = null
    var module: String? = null
    var title: String? = null
    var author: String? = null
    var content: String? = null
    var isFixed: Boolean? = false
    var updatedAtBr: String? = null
    // Starts with all 32 bits set; bits 0 to 7 are cleared as id through updatedAtBr are read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null throws JsonDataException instead of falling back to the default.
          id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          mask0 = mask0 and (1.inv())
        }
        1 -> {
          key = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("key", "key", reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
        2 -> {
          module = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("module", "module",
              reader)
          mask0 = mask0 and (1 shl 2).inv()
        }
        3 -> {
          title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title",
              reader)
          mask0 = mask0 and (1 shl 3).inv()
        }
        4 -> {
          author = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("author", "author",
              reader)
          mask0 = mask0 and (1 shl 4).inv()
        }
        5 -> {
          content = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("content", "content",
              reader)
          mask0 = mask0 and (1 shl 5).inv()
        }
        6 -> {
          isFixed = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isFixed",
              "isFixed", reader)
          mask0 = mask0 and (1 shl 6).inv()
        }
        7 -> {
          updatedAtBr = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("updatedAtBr",
              "updatedAtBr", reader)
          mask0 = mask0 and (1 shl 7).inv()
        }
        -1 -> {
          // For an unknown name, both the name and its value, including any nested object, are
          // skipped.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example, {"id":5,"title":"x"} clears bits 0 and 3, leaving 0xFFFFFFF6. This test then
    // fails, and the reflective path gives key, module, author, content and updatedAtBr empty
    // strings and isFixed true.
    if (mask0 == 0xffffff00.toInt()) {
      // All parameters were set, invoke the constructor directly.
      return FixedMessageDto(
        id = id as Long,
        key = key!!,
        module = module!!,
        title = title!!,
        author = author!!,
        content = content!!,
        isFixed = isFixed as Boolean,
        updatedAtBr = updatedAtBr!!
      )
    }
    // The parameter list is the eight field types followed by the Int mask and the marker type of
    // Kotlin's default-arguments constructor.
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<FixedMessageDto> = this.constructorRef ?:
        FixedMessageDto::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
        String::class.java, String::class.java, String::class.java, String::class.java,
        String::class.java, Boolean::class.javaPrimitiveType, String::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef =
        it }

    // mask0 is passed unchanged, and the trailing null fills the marker parameter.
    return localConstructor.newInstance(
        id,
        key,
        module,
        title,
        author,
        content,
        isFixed,
        updatedAtBr,
        mask0,
        null
    )
  }

  /**
   * Writes every field, defaults included, in a fixed order; a null value throws
   * NullPointerException.
   */
  override fun toJson(writer: JsonWriter, value_: FixedMessageDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value_.id)
    writer.name("key")
    stringAdapter.toJson(writer, value_.key)
    writer.name("module")
    stringAdapter.toJson(writer, value_.module)
    writer.name("title")
    stringAdapter.toJson(writer, value_.title)
    writer.name("author")
    stringAdapter.toJson(writer, value_.author)
    writer.name("content")
    stringAdapter.toJson(writer, value_.content)
    writer.name("isFixed")
    booleanAdapter.toJson(writer, value_.isFixed)
    writer.name("updatedAtBr")
    stringAdapter.toJson(writer, value_.updatedAtBr)
    writer.endObject()
  }
}
