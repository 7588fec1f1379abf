/*
 * Reads and writes RemoteUsersListResponseDto as a JSON object with ok, message and users keys
 * through Moshi. fromJson decodes each known key with its delegate adapter and records the keys it
 * saw in a bitmask. It builds the object directly when all three keys appeared, and otherwise
 * through a cached reflective defaults constructor. toJson writes all three keys in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class RemoteUsersListResponseDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<RemoteUsersListResponseDto>() {
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "message", "users")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "ok")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "message")

  /**
   * Each element goes through the adapter Moshi supplies for RemoteUserDto, so one malformed user
   * entry fails the whole response.
   */
  private val listOfRemoteUserDtoAdapter: JsonAdapter<List<RemoteUserDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, RemoteUserDto::class.java),
      emptySet(), "users")

  @Volatile
  private var constructorRef: Constructor<RemoteUsersListResponseDto>? = null

  public override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("RemoteUsersListResponseDto").append(')') }

  public override fun fromJson(reader: JsonReader): RemoteUsersListResponseDto {
    var ok: Boolean? = false
    var message: String? = null
    var users: List<RemoteUserDto>? = null
    // Bits 0, 1 and 2 track ok, message and users; reading all three leaves 0xfffffff8, which is
    // -1 with its low three bits cleared.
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
          // A JSON null for ok, message or users throws instead of taking the property default,
          // and a repeated key keeps only its last value.
          ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
          mask0 = mask0 and (1.inv())
        }
        1 -> {
          message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message", "message",
              reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
        2 -> {
          users = listOfRemoteUserDtoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("users",
              "users", reader)
          mask0 = mask0 and (1 shl 2).inv()
        }
        else -> {
        }
      }
    }
    reader.endObject()
    // Example: a body of just {"ok":true} leaves the mask at 0xfffffffe, so the defaults
    // constructor supplies an empty message and an empty users list.
    if (mask0 == 0xfffffff8.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return RemoteUsersListResponseDto(
        ok = ok!!,
        message = message!!,
        users = users!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<RemoteUsersListResponseDto> = this.constructorRef ?:
          RemoteUsersListResponseDto::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          String::class.java, List::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Only the bits still set in the mask make the constructor take defaults; null fills the
      // trailing marker parameter.
      return localConstructor.newInstance(
          ok,
          message,
          users,
          mask0,
          null
      )
    }
  }

  /**
   * Output always contains ok, message and users, even when they hold their default values.
   */
  public override fun toJson(writer: JsonWriter, value_: RemoteUsersListResponseDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, value_.ok)
    writer.name("message")
    stringAdapter.toJson(writer, value_.message)
    writer.name("users")
    listOfRemoteUserDtoAdapter.toJson(writer, value_.users)
    writer.endObject()
  }
}
