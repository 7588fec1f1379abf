/*
 * Converts ServerBackupListResponseDto to and from a JSON object with keys ok, backupDirProtected
 * and backups, passing each value to a Moshi adapter built once when this adapter is constructed.
 * fromJson tracks which keys appeared in a bitmask. If all three appeared, it calls the primary
 * constructor. Otherwise it uses the Kotlin default-argument constructor, which it finds by
 * reflection and caches. toJson always writes all three keys.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ServerBackupListResponseDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ServerBackupListResponseDto>() {
  /**
   * The key order here fixes the indexes that selectName returns, so it must match the when
   * branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "backupDirProtected",
      "backups")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "ok")

  private val listOfServerBackupItemDtoAdapter: JsonAdapter<List<ServerBackupItemDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ServerBackupItemDto::class.java),
      emptySet(), "backups")

  /**
   * Cached after the first fromJson call that has a missing key, and reused after that.
   */
  @Volatile
  private var constructorRef: Constructor<ServerBackupListResponseDto>? = null

  override fun toString(): String = buildString(49) {
      append("GeneratedJsonAdapter(").append("ServerBackupListResponseDto").append(')')
    }

  override fun fromJson(reader: JsonReader): ServerBackupListResponseDto {
    var ok: Boolean? = false
    var backupDirProtected: Boolean? = false
    var backups: List<ServerBackupItemDto>? = null
    // Starts with every bit set. Bits 0, 1 and 2 are cleared when ok, backupDirProtected and
    // backups are read, so a bit still set means that key was absent.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown keys are skipped together with their values, so extra fields do not cause a
          // failure.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null throws instead of using the default. A repeated key overwrites
          // the earlier value.
          ok = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("ok", "ok", reader)

          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          backupDirProtected = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("backupDirProtected", "backupDirProtected", reader)

          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          backups = listOfServerBackupItemDtoAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("backups", "backups", reader)

          mask0 = mask0 and 0x4.inv()
        }
        else -> {
        }
      }
    }
    reader.endObject()
    // Only the low three bits are clear in 0xfffffff8, which means every key was present.
    if (mask0 == 0xfffffff8.toInt()) {
      @Suppress("UNCHECKED_CAST", "USELESS_CAST")
      return ServerBackupListResponseDto(
        ok as Boolean,
        backupDirProtected as Boolean,
        backups as List<ServerBackupItemDto>
      )
    }
    // For example, with only ok present, mask0 is 0xfffffffe. Bits 1 and 2 make this constructor
    // use the declared defaults and ignore the values passed for those two fields. The trailing
    // null fills the marker parameter.
    val localConstructor: Constructor<ServerBackupListResponseDto> =
          this.constructorRef ?:
        ServerBackupListResponseDto::class.java.getDeclaredConstructor(
        Boolean::class.java,
        Boolean::class.java,
        List::class.java,
        Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { this.constructorRef = it }
    return localConstructor.newInstance(
        ok,
        backupDirProtected,
        backups,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: ServerBackupListResponseDto?) {
    // A null value is only accepted through a nullSafe wrapper.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, value_.ok)
    writer.name("backupDirProtected")
    booleanAdapter.toJson(writer, value_.backupDirProtected)
    writer.name("backups")
    listOfServerBackupItemDtoAdapter.toJson(writer, value_.backups)
    writer.endObject()
  }
}
