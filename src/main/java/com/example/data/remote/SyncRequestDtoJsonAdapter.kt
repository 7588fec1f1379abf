/*
 * Turns a JSON object into a SyncRequestDto and writes one back out, using Moshi with one delegate
 * adapter per field type. fromJson walks the object's keys through a fixed options table and keeps
 * each value in a local. It also uses a bit mask to track which of the five trailing fields were
 * present. When all five appear, the data class constructor is called directly. Otherwise the
 * Kotlin default-argument constructor is looked up once by reflection, cached in constructorRef,
 * and given the mask so that absent fields take their declared defaults. toJson always writes all
 * thirteen keys in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class SyncRequestDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SyncRequestDto>() {
  /**
   * The position of each name here is what selectName returns, so this order must match the when
   * branches in fromJson; inserting a key in the middle would shift every later branch index and
   * mask bit.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("deviceId", "actorEmail",
      "actorRole", "lastSyncAt", "students", "attempts", "cards", "certificates", "modules",
      "closedSessionCodes", "deletedStudents", "activeSession", "releasedModuleChanges")

  /**
   * Shared by deviceId, actorEmail and actorRole; fromJson rejects a JSON null for each of them
   * through unexpectedNull, so none of them can end up null.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "deviceId")

  /**
   * Long's boxed class is used so that a JSON null comes back as a null lastSyncAt, which fromJson
   * keeps instead of rejecting.
   */
  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "lastSyncAt")

  private val listOfSyncStudentDtoAdapter: JsonAdapter<List<SyncStudentDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, SyncStudentDto::class.java),
      emptySet(), "students")

  private val listOfSyncAttemptDtoAdapter: JsonAdapter<List<SyncAttemptDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, SyncAttemptDto::class.java),
      emptySet(), "attempts")

  private val listOfSyncCardDtoAdapter: JsonAdapter<List<SyncCardDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, SyncCardDto::class.java),
      emptySet(), "cards")

  private val listOfSyncCertificateDtoAdapter: JsonAdapter<List<SyncCertificateDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, SyncCertificateDto::class.java),
      emptySet(), "certificates")

  private val listOfSyncModuleDtoAdapter: JsonAdapter<List<SyncModuleDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, SyncModuleDto::class.java),
      emptySet(), "modules")

  /**
   * Types.newParameterizedType supplies the element type, so Moshi can resolve an adapter for the
   * list's elements.
   */
  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "closedSessionCodes")

  private val listOfSyncDeletionDtoAdapter: JsonAdapter<List<SyncDeletionDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, SyncDeletionDto::class.java),
      emptySet(), "deletedStudents")

  private val nullableActiveSessionSyncDtoAdapter: JsonAdapter<ActiveSessionSyncDto?> =
      moshi.adapter(ActiveSessionSyncDto::class.java, emptySet(), "activeSession")

  /**
   * The boxed Int class is needed because a list element type must be an object type, not
   * primitive int.
   */
  private val listOfIntAdapter: JsonAdapter<List<Int>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Int::class.javaObjectType),
      emptySet(), "releasedModuleChanges")

  /**
   * Volatile so that a constructor found on one thread is visible to others; two threads racing
   * here may both do the lookup, and each then stores a constructor for the same signature.
   */
  @Volatile
  private var constructorRef: Constructor<SyncRequestDto>? = null

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("SyncRequestDto").append(')')
    }

  /**
   * Each key found overwrites its local, so if a key repeats, the last value wins; missing
   * required keys are detected only after the whole object is read, through missingProperty.
   */
  override fun fromJson(reader: JsonReader): SyncRequestDto = reader.run {
    var deviceId: String? = null
    var actorEmail: String? = null
    var actorRole: String? = null
    var lastSyncAt: Long? = null
    var students: List<SyncStudentDto>? = null
    var attempts: List<SyncAttemptDto>? = null
    var cards: List<SyncCardDto>? = null
    var certificates: List<SyncCertificateDto>? = null
    var modules: List<SyncModuleDto>? = null
    var closedSessionCodes: List<String>? = null
    var deletedStudents: List<SyncDeletionDto>? = null
    var activeSession: ActiveSessionSyncDto? = null
    var releasedModuleChanges: List<Int>? = null
    // -1 has every bit set; bits 8 to 12 stand for modules, closedSessionCodes, deletedStudents,
    // activeSession and releasedModuleChanges, and a set bit means that field should take its
    // default.
    var mask0 = -1
    beginObject()
    while (hasNext()) {
      // selectName returns the key's index in options, or -1 for a key not in that table.
      when (selectName(options)) {
        0 -> deviceId = stringAdapter.fromJson(this) ?: throw Util.unexpectedNull("deviceId",
            "deviceId", this)
        1 -> actorEmail = stringAdapter.fromJson(this) ?: throw Util.unexpectedNull("actorEmail",
            "actorEmail", this)
        2 -> actorRole = stringAdapter.fromJson(this) ?: throw Util.unexpectedNull("actorRole",
            "actorRole", this)
        // A JSON null is accepted and stored here, unlike the string and list fields, which throw
        // on null.
        3 -> lastSyncAt = nullableLongAdapter.fromJson(this)
        4 -> students = listOfSyncStudentDtoAdapter.fromJson(this) ?: throw
            Util.unexpectedNull("students", "students", this)
        5 -> attempts = listOfSyncAttemptDtoAdapter.fromJson(this) ?: throw
            Util.unexpectedNull("attempts", "attempts", this)
        6 -> cards = listOfSyncCardDtoAdapter.fromJson(this) ?: throw Util.unexpectedNull("cards",
            "cards", this)
        7 -> certificates = listOfSyncCertificateDtoAdapter.fromJson(this) ?: throw
            Util.unexpectedNull("certificates", "certificates", this)
        // Example: 0xfffffeff has only bit 8 (0x100) clear, so the AND drops that one default bit
        // and leaves the other four untouched.
        8 -> {
          modules = listOfSyncModuleDtoAdapter.fromJson(this) ?: throw Util.unexpectedNull("modules",
              "modules", this)
          // Parameter 8 was read, clear its default bit
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          closedSessionCodes = listOfStringAdapter.fromJson(this) ?: throw
              Util.unexpectedNull("closedSessionCodes", "closedSessionCodes", this)
          // Parameter 9 was read, clear its default bit
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          deletedStudents = listOfSyncDeletionDtoAdapter.fromJson(this) ?: throw
              Util.unexpectedNull("deletedStudents", "deletedStudents", this)
          // Parameter 10 was read, clear its default bit
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        // The bit is cleared even when the value read is JSON null, so an explicit null replaces
        // whatever default the class declares.
        11 -> {
          activeSession = nullableActiveSessionSyncDtoAdapter.fromJson(this)
          // Parameter 11 was read, clear its default bit
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
          releasedModuleChanges = listOfIntAdapter.fromJson(this) ?: throw
              Util.unexpectedNull("releasedModuleChanges", "releasedModuleChanges", this)
          // Parameter 12 was read, clear its default bit
          mask0 = mask0 and 0xffffefff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          skipName()
          // Both the name and its value must be consumed to keep the reader aligned; an unknown
          // key is therefore ignored rather than failing the parse.
          skipValue()
        }
      }
    }
    endObject()
    // Clearing bits 8 through 12 from all ones gives 0xffffe0ff, so equality means all five
    // defaulted keys were read, which makes the casts below hold. A payload missing only cards
    // still reaches this branch and fails on missingProperty, while one missing modules takes the
    // reflective path.
    if (mask0 == 0xffffe0ff.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return@run SyncRequestDto(
        deviceId = deviceId ?: throw Util.missingProperty("deviceId", "deviceId", reader),
        actorEmail = actorEmail ?: throw Util.missingProperty("actorEmail", "actorEmail", reader),
        actorRole = actorRole ?: throw Util.missingProperty("actorRole", "actorRole", reader),
        lastSyncAt = lastSyncAt,
        students = students ?: throw Util.missingProperty("students", "students", reader),
        attempts = attempts ?: throw Util.missingProperty("attempts", "attempts", reader),
        cards = cards ?: throw Util.missingProperty("cards", "cards", reader),
        certificates = certificates ?: throw Util.missingProperty("certificates", "certificates",
            reader),
        modules = modules as List<SyncModuleDto>,
        closedSessionCodes = closedSessionCodes as List<String>,
        deletedStudents = deletedStudents as List<SyncDeletionDto>,
        activeSession = activeSession,
        releasedModuleChanges = releasedModuleChanges as List<Int>
      )
    }
    // Reflectively invoke the synthetic constructor that takes the defaults mask
    val localConstructor: Constructor<SyncRequestDto> = this@SyncRequestDtoJsonAdapter.constructorRef ?:
        SyncRequestDto::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        String::class.java, Long::class.javaObjectType, List::class.java, List::class.java,
        List::class.java, List::class.java, List::class.java, List::class.java, List::class.java,
        ActiveSessionSyncDto::class.java, List::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this@SyncRequestDtoJsonAdapter.constructorRef =
        it }
    // The constructor looked up above is cached in constructorRef after the first use; its
    // arguments are the thirteen values, then mask0, then a null marker. For every field whose
    // mask bit is still set, it ignores the passed null and applies the declared default. Required
    // fields are checked with missingProperty before the call.
    return@run localConstructor.newInstance(
      deviceId ?: throw Util.missingProperty("deviceId", "deviceId", reader),
      actorEmail ?: throw Util.missingProperty("actorEmail", "actorEmail", reader),
      actorRole ?: throw Util.missingProperty("actorRole", "actorRole", reader),
      lastSyncAt,
      students ?: throw Util.missingProperty("students", "students", reader),
      attempts ?: throw Util.missingProperty("attempts", "attempts", reader),
      cards ?: throw Util.missingProperty("cards", "cards", reader),
      certificates ?: throw Util.missingProperty("certificates", "certificates", reader),
      modules,
      closedSessionCodes,
      deletedStudents,
      activeSession,
      releasedModuleChanges,
      mask0,
      null
    )
  }

  /**
   * Only a non-null value is accepted here; a null root has to go through Moshi's nullSafe
   * wrapper.
   */
  override fun toJson(writer: JsonWriter, value_: SyncRequestDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.run {
      // Every key is written, including lastSyncAt and activeSession when they are null; whether a
      // JSON null then appears depends on the writer's serializeNulls setting.
      beginObject()
      name("deviceId")
      stringAdapter.toJson(writer, value_.deviceId)
      name("actorEmail")
      stringAdapter.toJson(writer, value_.actorEmail)
      name("actorRole")
      stringAdapter.toJson(writer, value_.actorRole)
      name("lastSyncAt")
      nullableLongAdapter.toJson(writer, value_.lastSyncAt)
      name("students")
      listOfSyncStudentDtoAdapter.toJson(writer, value_.students)
      name("attempts")
      listOfSyncAttemptDtoAdapter.toJson(writer, value_.attempts)
      name("cards")
      listOfSyncCardDtoAdapter.toJson(writer, value_.cards)
      name("certificates")
      listOfSyncCertificateDtoAdapter.toJson(writer, value_.certificates)
      name("modules")
      listOfSyncModuleDtoAdapter.toJson(writer, value_.modules)
      name("closedSessionCodes")
      listOfStringAdapter.toJson(writer, value_.closedSessionCodes)
      name("deletedStudents")
      listOfSyncDeletionDtoAdapter.toJson(writer, value_.deletedStudents)
      name("activeSession")
      nullableActiveSessionSyncDtoAdapter.toJson(writer, value_.activeSession)
      name("releasedModuleChanges")
      listOfIntAdapter.toJson(writer, value_.releasedModuleChanges)
      endObject()
    }
  }
}
