/*
 * Converts the sync endpoint's JSON object to and from SyncResponseDto with Moshi. fromJson reads
 * keys in any order and hands each value to a per-type adapter built once in the constructor. It
 * records which of the twelve properties appeared in a bit mask. toJson writes all twelve in a
 * fixed order. When every key is present the data class constructor is called directly; otherwise
 * a reflected default-arguments constructor is looked up once, cached, and used so that absent
 * properties get their defaults.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SyncResponseDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SyncResponseDto>() {
  /**
   * The index of each name here is what selectName returns and what the when branches in fromJson
   * match on, and branch n clears mask bit n; reordering or inserting a name means renumbering
   * both the branches and the mask constants.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "message",
      "serverTimestamp", "syncedStudentCodes", "syncedDeletedCodes",
      "remoteDeletedStudentCodes", "duplicatesDetected", "remoteStudents", "remoteModules",
      "remoteAttempts", "remoteCards", "remoteCertificates")

  /**
   * Delegate adapters are resolved once per adapter instance; the third argument is the property
   * name Moshi uses when it reports a failed adapter lookup.
   */
  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "ok")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "message")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "serverTimestamp")

  /**
   * One list adapter serves all three code-list properties, so the name passed here only labels
   * the lookup.
   */
  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "syncedStudentCodes")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "duplicatesDetected")

  private val listOfSyncStudentDtoAdapter: JsonAdapter<List<SyncStudentDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, SyncStudentDto::class.java),
      emptySet(), "remoteStudents")

  private val listOfSyncModuleDtoAdapter: JsonAdapter<List<SyncModuleDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, SyncModuleDto::class.java),
      emptySet(), "remoteModules")

  private val listOfSyncAttemptDtoAdapter: JsonAdapter<List<SyncAttemptDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, SyncAttemptDto::class.java),
      emptySet(), "remoteAttempts")

  private val listOfSyncCardDtoAdapter: JsonAdapter<List<SyncCardDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, SyncCardDto::class.java),
      emptySet(), "remoteCards")

  private val listOfSyncCertificateDtoAdapter: JsonAdapter<List<SyncCertificateDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, SyncCertificateDto::class.java),
      emptySet(), "remoteCertificates")

  /**
   * Holds the default-arguments constructor, filled on the first fromJson call that meets a
   * missing key. Volatile makes a reference stored by one thread visible to others; two threads
   * racing on the first call may each do the lookup once.
   */
  @Volatile
  private var constructorRef: Constructor<SyncResponseDto>? = null

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("SyncResponseDto").append(')') }

  override fun fromJson(reader: JsonReader): SyncResponseDto {
    // Primitive-typed slots start at non-null placeholders because reflective newInstance cannot
    // unbox null into a boolean, long or int parameter; a placeholder is ignored whenever its mask
    // bit stays set.
    var ok: Boolean? = false
    var message: String? = null
    var serverTimestamp: Long? = 0L
    var syncedStudentCodes: List<String>? = null
    var syncedDeletedCodes: List<String>? = null
    var remoteDeletedStudentCodes: List<String>? = null
    var duplicatesDetected: Int? = 0
    var remoteStudents: List<SyncStudentDto>? = null
    var remoteModules: List<SyncModuleDto>? = null
    var remoteAttempts: List<SyncAttemptDto>? = null
    var remoteCards: List<SyncCardDto>? = null
    var remoteCertificates: List<SyncCertificateDto>? = null
    // All 32 bits start set and bit n is cleared when option n is read, so after the loop any set
    // bit among the low 12 marks a property absent from the JSON.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // A key outside the option list is dropped together with its value, nested structures
          // included, so extra fields in the body are tolerated.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null fails at once with the property name and reader path, unlike an
          // absent key, which only leaves its bit set. A repeated key overwrites the earlier
          // value, and clearing an already cleared bit changes nothing.
          ok = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("ok", "ok", reader)
          // Clears bit 0; the branches below clear bits 1 through 11 the same way.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          message = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("message", "message", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          serverTimestamp = longAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("serverTimestamp", "serverTimestamp", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          syncedStudentCodes = listOfStringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("syncedStudentCodes", "syncedStudentCodes", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          syncedDeletedCodes = listOfStringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("syncedDeletedCodes", "syncedDeletedCodes", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          remoteDeletedStudentCodes = listOfStringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("remoteDeletedStudentCodes", "remoteDeletedStudentCodes",
              reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          duplicatesDetected = intAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("duplicatesDetected", "duplicatesDetected", reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          remoteStudents = listOfSyncStudentDtoAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("remoteStudents", "remoteStudents", reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          remoteModules = listOfSyncModuleDtoAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("remoteModules", "remoteModules", reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          remoteAttempts = listOfSyncAttemptDtoAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("remoteAttempts", "remoteAttempts", reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          remoteCards = listOfSyncCardDtoAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("remoteCards", "remoteCards", reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          remoteCertificates = listOfSyncCertificateDtoAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("remoteCertificates", "remoteCertificates", reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        else -> {  }
      }
    }
    reader.endObject()
    // 0xfffff000 means bits 0 to 11 are all cleared, so every property was read with a non-null
    // value, the casts and !! below cannot fail, and no defaults are needed.
    if (mask0 == 0xfffff000.toInt()) {
      return SyncResponseDto(
        ok = ok!!,
        message = message as String,
        serverTimestamp = serverTimestamp!!,
        syncedStudentCodes = syncedStudentCodes as List<String>,
        syncedDeletedCodes = syncedDeletedCodes as List<String>,
        remoteDeletedStudentCodes = remoteDeletedStudentCodes as List<String>,
        duplicatesDetected = duplicatesDetected!!,
        remoteStudents = remoteStudents as List<SyncStudentDto>,
        remoteModules = remoteModules as List<SyncModuleDto>,
        remoteAttempts = remoteAttempts as List<SyncAttemptDto>,
        remoteCards = remoteCards as List<SyncCardDto>,
        remoteCertificates = remoteCertificates as List<SyncCertificateDto>
      )
    }

    // Example: a body missing only duplicatesDetected ends with mask0 = 0xfffff040, skips the
    // direct call and reaches here, and bit 6 still set makes the constructor substitute the
    // default for duplicatesDetected instead of the placeholder 0.
    val localConstructor: Constructor<SyncResponseDto>? = constructorRef

    // Parameter types mirror the twelve properties in declaration order, followed by the int mask
    // and the marker type Kotlin appends to its default-arguments constructor; the lookup runs
    // only while the cache is empty.
    val constructor: Constructor<SyncResponseDto> = localConstructor ?:
        SyncResponseDto::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
        String::class.java, Long::class.javaPrimitiveType, List::class.java, List::class.java,
        List::class.java, Int::class.javaPrimitiveType, List::class.java, List::class.java,
        List::class.java, List::class.java, List::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        constructorRef = it
      }

    // The mask fills the thirteenth slot and null fills the marker parameter; lists still null are
    // passed as null and replaced by defaults because their bits remain set.
    return constructor.newInstance(
      ok,
      message,
      serverTimestamp,
      syncedStudentCodes,
      syncedDeletedCodes,
      remoteDeletedStudentCodes,
      duplicatesDetected,
      remoteStudents,
      remoteModules,
      remoteAttempts,
      remoteCards,
      remoteCertificates,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, value_: SyncResponseDto?) {
    // Only a non-null root value is accepted; wrapping this adapter with nullSafe() writes JSON
    // null instead of reaching this check.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every property is always written, in the same order as the option list, so output produced
    // here parses back through the direct-constructor path of fromJson.
    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, value_.ok)
    writer.name("message")
    stringAdapter.toJson(writer, value_.message)
    writer.name("serverTimestamp")
    longAdapter.toJson(writer, value_.serverTimestamp)
    writer.name("syncedStudentCodes")
    listOfStringAdapter.toJson(writer, value_.syncedStudentCodes)
    writer.name("syncedDeletedCodes")
    listOfStringAdapter.toJson(writer, value_.syncedDeletedCodes)
    writer.name("remoteDeletedStudentCodes")
    listOfStringAdapter.toJson(writer, value_.remoteDeletedStudentCodes)
    writer.name("duplicatesDetected")
    intAdapter.toJson(writer, value_.duplicatesDetected)
    writer.name("remoteStudents")
    listOfSyncStudentDtoAdapter.toJson(writer, value_.remoteStudents)
    writer.name("remoteModules")
    listOfSyncModuleDtoAdapter.toJson(writer, value_.remoteModules)
    writer.name("remoteAttempts")
    listOfSyncAttemptDtoAdapter.toJson(writer, value_.remoteAttempts)
    writer.name("remoteCards")
    listOfSyncCardDtoAdapter.toJson(writer, value_.remoteCards)
    writer.name("remoteCertificates")
    listOfSyncCertificateDtoAdapter.toJson(writer, value_.remoteCertificates)
    writer.endObject()
  }
}
