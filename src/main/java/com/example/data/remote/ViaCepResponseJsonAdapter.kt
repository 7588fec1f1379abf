/*
 * Reads and writes ViaCepResponse JSON objects with Moshi. fromJson matches each of seven known
 * keys to a shared String? or Boolean? delegate adapter and records which keys appeared in a
 * bitmask. It then builds the object directly, or through the Kotlin defaults constructor so that
 * absent keys take their declared defaults. toJson writes the same seven keys in a fixed order and
 * passes null values on to the delegates.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class ViaCepResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ViaCepResponse>() {
  public override fun toString(): String {
    val builder = StringBuilder(36)
    builder.append("GeneratedJsonAdapter(").append("ViaCepResponse").append(')')
    return builder.toString()
  }

  /**
   * The position of each name here is the case number that selectName returns in fromJson, so
   * reordering names breaks the mapping; a name with no match gives -1.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of("cep", "logradouro", "complemento", "bairro", "localidade", "uf", "erro")

  private val nullableStringAdapter: JsonAdapter<String?>

  private val nullableBooleanAdapter: JsonAdapter<Boolean?>

  @Volatile
  private var constructorRef: Constructor<ViaCepResponse>? = null

  init {
    val emptySet = emptySet<Annotation>()
    this.nullableStringAdapter = moshi.adapter(String::class.java, emptySet, "cep")
    this.nullableBooleanAdapter = moshi.adapter(Boolean::class.javaObjectType, emptySet, "erro")
  }

  override public fun fromJson(reader: JsonReader): ViaCepResponse {
    // Starts with all bits set; each key read clears its own bit, so a bit still set means that
    // key was absent. If only cep is read, -1 and 0xfffffffe clears just bit 0.
    var mask0 = -1
    var cep: kotlin.String? = null
    var logradouro: kotlin.String? = null
    var complemento: kotlin.String? = null
    var bairro: kotlin.String? = null
    var localidade: kotlin.String? = null
    var uf: kotlin.String? = null
    var erro: kotlin.Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // cep
          cep = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          // logradouro
          logradouro = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // complemento
          complemento = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          // bairro
          bairro = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          // localidade
          localidade = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          // uf
          uf = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          // erro
          erro = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unmatched keys are skipped, name and value, so they are ignored instead of failing the
          // parse.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffff80 has the low seven bits clear, so all seven keys were present (possibly as JSON
    // null) and no default is needed.
    if (mask0 == 0xffffff80.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return ViaCepResponse(
          cep = cep,
          logradouro = logradouro,
          complemento = complemento,
          bairro = bairro,
          localidade = localidade,
          uf = uf,
          erro = erro
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<ViaCepResponse> = this.constructorRef ?:
          ViaCepResponse::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          Boolean::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
          .also { this.constructorRef = it }
      // The mask tells the defaults constructor which parameters to replace with their defaults,
      // and the final null fills the marker parameter.
      return localConstructor.newInstance(
          cep,
          logradouro,
          complemento,
          bairro,
          localidade,
          uf,
          erro,
          mask0,
          null
      )
    }
  }

  override public fun toJson(writer: JsonWriter, value_: ViaCepResponse?) {
    // A null top-level value is rejected here; nullSafe() is what handles null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("cep")
    nullableStringAdapter.toJson(writer, value_.cep)
    writer.name("logradouro")
    nullableStringAdapter.toJson(writer, value_.logradouro)
    writer.name("complemento")
    nullableStringAdapter.toJson(writer, value_.complemento)
    writer.name("bairro")
    nullableStringAdapter.toJson(writer, value_.bairro)
    writer.name("localidade")
    nullableStringAdapter.toJson(writer, value_.localidade)
    writer.name("uf")
    nullableStringAdapter.toJson(writer, value_.uf)
    writer.name("erro")
    nullableBooleanAdapter.toJson(writer, value_.erro)
    writer.endObject()
  }
}
