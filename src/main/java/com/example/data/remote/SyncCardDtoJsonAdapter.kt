/*
 * Converts SyncCardDto to and from JSON with Moshi. fromJson matches each key against a fixed name
 * table and reads values through per-type adapters. It tracks in a bitmask whether the optional
 * photoUrl key appeared, and that mask picks between a direct constructor call and a cached,
 * reflective call to the Kotlin defaults constructor. toJson writes every property back under the
 * same names.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SyncCardDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SyncCardDto>() {
  /**
   * The position of each name is the index selectName returns, so the when branches in fromJson
   * depend on this exact order; reordering names without renumbering the branches would put values
   * into the wrong properties.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("studentCode", "authCode",
      "statusLabel", "approved", "issuedAt", "validUntil", "verificationUrl", "photoUrl")

  /**
   * Shared by every required String property, not only studentCode.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "studentCode")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "approved")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "issuedAt")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "photoUrl")

  @Volatile
  private var constructorRef: Constructor<SyncCardDto>? = null

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("SyncCardDto").append(')')
  }

  /**
   * Values go into nullable locals so absent keys can be detected after the whole object is read;
   * a key that appears twice keeps its later value.
   */
  override fun fromJson(reader: JsonReader): SyncCardDto {
    var studentCode1: String? = null
    var authCode1: String? = null
    var statusLabel1: String? = null
    var approved1: Boolean? = null
    var issuedAt1: Long? = null
    var validUntil1: Long? = null
    var verificationUrl1: String? = null
    var photoUrl1: String? = null
    // Starts with every bit set (-1); bit 7 (0x80) stands for photoUrl and is cleared once that
    // key is read, and a bit left set tells the defaults constructor to use that parameter's
    // default.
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
          // An explicit JSON null for a required property fails here with unexpectedNull, whereas
          // an absent key fails later with missingProperty.
          studentCode1 = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("studentCode",
              "studentCode", reader)
        }
        1 -> {
          authCode1 = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("authCode",
              "authCode", reader)
        }
        2 -> {
          statusLabel1 = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("statusLabel",
              "statusLabel", reader)
        }
        3 -> {
          approved1 = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("approved",
              "approved", reader)
        }
        4 -> {
          issuedAt1 = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("issuedAt",
              "issuedAt", reader)
        }
        5 -> {
          validUntil1 = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("validUntil",
              "validUntil", reader)
        }
        6 -> {
          verificationUrl1 = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "verificationUrl", "verificationUrl", reader)
        }
        7 -> {
          // Only photoUrl is read without a null check, so an explicit JSON null is kept as null
          // and still counts as present.
          photoUrl1 = nullableStringAdapter.fromJson(reader)
          // For example, -1 and 0xffffff7f gives 0xffffff7f, the value checked after endObject.
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        else -> Unit
      }
    }
    reader.endObject()
    // No other branch clears a bit, so equality means photoUrl was present and the ordinary
    // constructor can take every value; otherwise photoUrl was absent and the reflective path lets
    // its default apply.
    if (mask0 == 0xffffff7f.toInt()) {
      // All parameters default value are present: invoke the constructor directly.
      return SyncCardDto(
        studentCode = studentCode1 ?: throw Util.missingProperty("studentCode", "studentCode",
            reader),
        authCode = authCode1 ?: throw Util.missingProperty("authCode", "authCode", reader),
        statusLabel = statusLabel1 ?: throw Util.missingProperty("statusLabel", "statusLabel",
            reader),
        approved = approved1 ?: throw Util.missingProperty("approved", "approved", reader),
        issuedAt = issuedAt1 ?: throw Util.missingProperty("issuedAt", "issuedAt", reader),
        validUntil = validUntil1 ?: throw Util.missingProperty("validUntil", "validUntil", reader),
        verificationUrl = verificationUrl1 ?: throw Util.missingProperty("verificationUrl",
            "verificationUrl", reader),
        photoUrl = photoUrl1,
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor.
      val localConstructor: Constructor<SyncCardDto> = this.constructorRef ?:
          SyncCardDto::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, Boolean::class.javaPrimitiveType, Long::class.javaPrimitiveType,
          Long::class.javaPrimitiveType, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Arguments follow the parameter types given to getDeclaredConstructor: eight property
      // values, the Int mask, then null for the marker parameter; required values are still
      // checked, so a missing key throws before the reflective call.
      return localConstructor.newInstance(
        studentCode1 ?: throw Util.missingProperty("studentCode", "studentCode", reader),
        authCode1 ?: throw Util.missingProperty("authCode", "authCode", reader),
        statusLabel1 ?: throw Util.missingProperty("statusLabel", "statusLabel", reader),
        approved1 ?: throw Util.missingProperty("approved", "approved", reader),
        issuedAt1 ?: throw Util.missingProperty("issuedAt", "issuedAt", reader),
        validUntil1 ?: throw Util.missingProperty("validUntil", "validUntil", reader),
        verificationUrl1 ?: throw Util.missingProperty("verificationUrl", "verificationUrl",
            reader),
        photoUrl1,
        mask0,
        null,
      )
    }
  }

  /**
   * A null DTO is rejected unless this adapter is wrapped with nullSafe(); photoUrl goes through
   * the nullable adapter so a null value is passed on.
   */
  override fun toJson(writer: JsonWriter, value_: SyncCardDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("studentCode")
    stringAdapter.toJson(writer, value_.studentCode)
    writer.name("authCode")
    stringAdapter.toJson(writer, value_.authCode)
    writer.name("statusLabel")
    stringAdapter.toJson(writer, value_.statusLabel)
    writer.name("approved")
    booleanAdapter.toJson(writer, value_.approved)
    writer.name("issuedAt")
    longAdapter.toJson(writer, value_.issuedAt)
    writer.name("validUntil")
    longAdapter.toJson(writer, value_.validUntil)
    writer.name("verificationUrl")
    stringAdapter.toJson(writer, value_.verificationUrl)
    writer.name("photoUrl")
    nullableStringAdapter.toJson(writer, value_.photoUrl)
    writer.endObject()
  }
}
