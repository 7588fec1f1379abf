/*
 * Reads and writes CepLookupDto as a JSON object through Moshi. fromJson records in a bitmask
 * which of the eight known fields appeared. If all eight appeared it calls the constructor
 * directly; otherwise it uses a cached reflective default-arguments constructor that fills in
 * defaults for the rest. toJson writes every field back in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CepLookupDtoJsonAdapter(moshi: Moshi) : JsonAdapter<CepLookupDto>() {
  /**
   * selectName returns the position of a name in this list, so the branches in fromJson and the
   * mask bit each one clears must follow the same order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "found", "cep", "logradouro", "bairro",
      "localidade", "uf", "message")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "ok")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "cep")

  @Volatile
  private var constructorRef: Constructor<CepLookupDto>? = null

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("CepLookupDto").append(')')
      }

  override fun fromJson(reader: JsonReader): CepLookupDto {
    // These values are only placeholders: a field that is never read keeps its bit set in mask0,
    // so its declared default replaces the value here. The booleans start as false rather than
    // null because reflection cannot pass null to a primitive parameter.
    var ok: Boolean? = false
    var found: Boolean? = false
    var cep: String? = null
    var logradouro: String? = null
    var bairro: String? = null
    var localidade: String? = null
    var uf: String? = null
    var message: String? = null
    // Bit i stands for option i; starting at -1 marks every parameter as defaulted until its key
    // is read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null for a known field throws, while a repeated key just overwrites the earlier
          // value.
          ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
          mask0 = mask0 and (1.inv())
        }
        1 -> {
          found = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("found", "found",
              reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
        2 -> {
          cep = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cep", "cep", reader)
          mask0 = mask0 and (1 shl 2).inv()
        }
        3 -> {
          logradouro = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("logradouro",
              "logradouro", reader)
          mask0 = mask0 and (1 shl 3).inv()
        }
        4 -> {
          bairro = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bairro", "bairro",
              reader)
          mask0 = mask0 and (1 shl 4).inv()
        }
        5 -> {
          localidade = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("localidade",
              "localidade", reader)
          mask0 = mask0 and (1 shl 5).inv()
        }
        6 -> {
          uf = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uf", "uf", reader)
          mask0 = mask0 and (1 shl 6).inv()
        }
        7 -> {
          message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message", "message",
              reader)
          mask0 = mask0 and (1 shl 7).inv()
        }
        -1 -> {
          // A result of -1 means the name is not in options, so both the name and its whole value
          // are dropped.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example, if only ok and cep are present, mask0 is -1 with bits 0 and 2 cleared, which is
    // 0xFFFFFFFA and fails this test; reaching 0xFFFFFF00 needs all eight low bits cleared.
    if (mask0 == 0xffffff00.toInt()) {
      // All parameters were set, invoke the constructor directly.
      return CepLookupDto(
        ok = ok as Boolean,
        found = found as Boolean,
        cep = cep!!,
        logradouro = logradouro!!,
        bairro = bairro!!,
        localidade = localidade!!,
        uf = uf!!,
        message = message!!
      )
    }
    // The lookup matches the eight parameter types plus the Int mask and the marker parameter that
    // Kotlin adds to a constructor with default arguments.
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<CepLookupDto> = this.constructorRef ?:
        CepLookupDto::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
        Boolean::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java,
        String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }

    // Each bit still set in mask0 makes that parameter take its default, and the null fills the
    // marker slot.
    return localConstructor.newInstance(
        ok,
        found,
        cep,
        logradouro,
        bairro,
        localidade,
        uf,
        message,
        mask0,
        null
    )
  }

  /**
   * A null value throws, so callers with nullable values need nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: CepLookupDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, value_.ok)
    writer.name("found")
    booleanAdapter.toJson(writer, value_.found)
    writer.name("cep")
    stringAdapter.toJson(writer, value_.cep)
    writer.name("logradouro")
    stringAdapter.toJson(writer, value_.logradouro)
    writer.name("bairro")
    stringAdapter.toJson(writer, value_.bairro)
    writer.name("localidade")
    stringAdapter.toJson(writer, value_.localidade)
    writer.name("uf")
    stringAdapter.toJson(writer, value_.uf)
    writer.name("message")
    stringAdapter.toJson(writer, value_.message)
    writer.endObject()
  }
}
