/*
 * Converts RemoteUserDto to and from a JSON object with eight named fields through Moshi. Reading
 * matches each key against a fixed name table, decodes its value with a per-type delegate adapter
 * and clears one bit of a mask per field seen. The mask then picks the primary constructor or a
 * reflectively found defaults constructor, which is cached after first use. Writing always emits
 * all eight fields in one fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class RemoteUserDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<RemoteUserDto>() {
  /**
   * The when branches in fromJson depend on this order: index 0 is id and index 7 is
   * mustChangePassword. Inserting or reordering a name means renumbering those branches and their
   * mask bits.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "email", "login", "fullName",
      "role", "permissions", "blocked", "mustChangePassword")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")

  /**
   * One string delegate serves email, login, fullName and role. The name argument is only the
   * field label Moshi uses in error messages.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "email")

  /**
   * Map values are requested as boxed java.lang.Boolean because a generic type argument cannot be
   * the primitive boolean.
   */
  private val mapOfStringBooleanAdapter: JsonAdapter<Map<String, Boolean>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      Boolean::class.javaObjectType), emptySet(), "permissions")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "blocked")

  /**
   * Concurrent first calls may each do the lookup, and the last write is kept; each lookup finds
   * the same constructor.
   */
  @Volatile
  private var constructorRef: Constructor<RemoteUserDto>? = null

  public override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("RemoteUserDto").append(')') }

  public override fun fromJson(reader: JsonReader): RemoteUserDto {
    var id: Long? = 0L
    var email: String? = null
    var login: String? = null
    var fullName: String? = null
    var role: String? = null
    var permissions: Map<String, Boolean>? = null
    var blocked: Boolean? = false
    var mustChangePassword: Boolean? = false
    // Starts with every bit set, and reading the field at option index n clears bit n, so a bit
    // still set afterwards means the JSON lacked that field.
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
          // A JSON null for any field throws from Util.unexpectedNull instead of falling back to a
          // default. A repeated key overwrites the earlier value and clears the same bit again.
          id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          mask0 = mask0 and (1.inv())
        }
        1 -> {
          email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email", "email",
              reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
        2 -> {
          login = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("login", "login",
              reader)
          mask0 = mask0 and (1 shl 2).inv()
        }
        3 -> {
          fullName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fullName",
              "fullName", reader)
          mask0 = mask0 and (1 shl 3).inv()
        }
        4 -> {
          role = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("role", "role", reader)
          mask0 = mask0 and (1 shl 4).inv()
        }
        5 -> {
          permissions = mapOfStringBooleanAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("permissions", "permissions", reader)
          mask0 = mask0 and (1 shl 5).inv()
        }
        6 -> {
          blocked = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("blocked",
              "blocked", reader)
          mask0 = mask0 and (1 shl 6).inv()
        }
        7 -> {
          mustChangePassword = booleanAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("mustChangePassword", "mustChangePassword", reader)
          mask0 = mask0 and (1 shl 7).inv()
        }
        else -> {
        }
      }
    }
    reader.endObject()
    // The mask equals 0xffffff00 only when bits 0 to 7 are all cleared. Example: with only id and
    // email present the mask is 0xfffffffc, bits 2 to 7 stay set, and the reflective branch runs.
    if (mask0 == 0xffffff00.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return RemoteUserDto(
        id = id!!,
        email = email!!,
        login = login!!,
        fullName = fullName!!,
        role = role!!,
        permissions = permissions!!,
        blocked = blocked!!,
        mustChangePassword = mustChangePassword!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<RemoteUserDto> = this.constructorRef ?:
          RemoteUserDto::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
          String::class.java, String::class.java, String::class.java, String::class.java,
          Map::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // The mask fills the Int parameter so the constructor applies its own default for every
      // field whose bit is still set; the trailing null fills the marker parameter.
      return localConstructor.newInstance(
          id,
          email,
          login,
          fullName,
          role,
          permissions,
          blocked,
          mustChangePassword,
          mask0,
          null
      )
    }
  }

  /**
   * Default-valued properties are written too, so the output always carries all eight keys.
   */
  public override fun toJson(writer: JsonWriter, value_: RemoteUserDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value_.id)
    writer.name("email")
    stringAdapter.toJson(writer, value_.email)
    writer.name("login")
    stringAdapter.toJson(writer, value_.login)
    writer.name("fullName")
    stringAdapter.toJson(writer, value_.fullName)
    writer.name("role")
    stringAdapter.toJson(writer, value_.role)
    writer.name("permissions")
    mapOfStringBooleanAdapter.toJson(writer, value_.permissions)
    writer.name("blocked")
    booleanAdapter.toJson(writer, value_.blocked)
    writer.name("mustChangePassword")
    booleanAdapter.toJson(writer, value_.mustChangePassword)
    writer.endObject()
  }
}
