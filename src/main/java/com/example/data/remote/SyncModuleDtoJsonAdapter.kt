/*
 * Converts SyncModuleDto to and from JSON objects with Moshi, one property at a time. fromJson
 * matches each key against options and reads it into a nullable local. It rejects any required
 * property that is null or absent, and uses mask0 to track whether releasedAt appeared. It then
 * calls the primary constructor, or, when releasedAt was absent, Kotlin's default-arguments
 * constructor, found by reflection and cached in constructorRef. toJson writes all ten properties
 * in a fixed order through the same per-type adapters, which are requested from the Moshi instance
 * when the adapter is built.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SyncModuleDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SyncModuleDto>() {
    /**
     * The key order here fixes the indices that selectName returns, so the when branches in
     * fromJson must be renumbered if a key is added, removed or moved.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "orderNumber", "title",
	    "subtitle", "presentation", "fullContent", "didacticMaterial", "estimatedMinutes",
	    "isReleasedToStudents", "releasedAt")

    /**
     * Shared by all three Int properties, not just id; likewise stringAdapter serves all five
     * String properties.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
        "id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "title")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.java, emptySet(), "isReleasedToStudents")

    /**
     * Uses the boxed Long type so that a JSON null reads as null instead of failing.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
        emptySet(), "releasedAt")

    @Volatile
    private var constructorRef: Constructor<SyncModuleDto>? = null

    override fun toString(): String = buildString(35) {
            append("GeneratedJsonAdapter(").append("SyncModuleDto").append(')')
        }

    override fun fromJson(reader: JsonReader): SyncModuleDto {
        var id: Int? = null
        var orderNumber: Int? = null
        var title: String? = null
        var subtitle: String? = null
        var presentation: String? = null
        var fullContent: String? = null
        var didacticMaterial: String? = null
        var estimatedMinutes: Int? = null
        var isReleasedToStudents: Boolean? = null
        var releasedAt: Long? = null
        // All bits start set. Bit 9 stands for releasedAt, the tenth constructor parameter, and is
        // cleared only when that key is read, so a bit still set later means the declared default
        // is used.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // A result of -1 means the key is not in options; its name and value are skipped, so
            // unknown keys are ignored. A repeated key overwrites the earlier value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null for a required property fails at once with
                    // unexpectedNull; a key that never appears is caught after the loop by
                    // missingProperty.
                    id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                            reader)
                }
                1 -> {
                    orderNumber = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("orderNumber",
                            "orderNumber", reader)
                }
                2 -> {
                    title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title",
                            "title", reader)
                }
                3 -> {
                    subtitle = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subtitle",
                            "subtitle", reader)
                }
                4 -> {
                    presentation = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("presentation",
                            "presentation", reader)
                }
                5 -> {
                    fullContent = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fullContent",
                            "fullContent", reader)
                }
                6 -> {
                    didacticMaterial = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("didacticMaterial",
                            "didacticMaterial", reader)
                }
                7 -> {
                    estimatedMinutes = intAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("estimatedMinutes", "estimatedMinutes", reader)
                }
                8 -> {
                    isReleasedToStudents = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("isReleasedToStudents", "isReleasedToStudents", reader)
                }
                9 -> {
                    // Unlike the other properties, null is accepted here. Clearing bit 9 gives -1
                    // (0xFFFFFFFF) and 0xFFFFFDFF = 0xFFFFFDFF, whatever value was read.
                    releasedAt = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFDFF.toInt()
                }
            }
        }
        reader.endObject()
        // The mask equals this only when releasedAt was present, so every argument is known and
        // the primary constructor can be called directly without reflection.
        if (mask0 == 0xFFFFFDFF.toInt()) {
            return SyncModuleDto(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                orderNumber = orderNumber ?: throw Util.missingProperty("orderNumber",
                        "orderNumber", reader),
                title = title ?: throw Util.missingProperty("title", "title", reader),
                subtitle = subtitle ?: throw Util.missingProperty("subtitle", "subtitle", reader),
                presentation = presentation ?: throw Util.missingProperty("presentation",
                        "presentation", reader),
                fullContent = fullContent ?: throw Util.missingProperty("fullContent", "fullContent",
                        reader),
                didacticMaterial = didacticMaterial ?: throw Util.missingProperty("didacticMaterial",
                        "didacticMaterial", reader),
                estimatedMinutes = estimatedMinutes ?: throw Util.missingProperty("estimatedMinutes",
                        "estimatedMinutes", reader),
                isReleasedToStudents = isReleasedToStudents ?: throw
                        Util.missingProperty("isReleasedToStudents", "isReleasedToStudents", reader),
                releasedAt = releasedAt,
            )
        }
        // Reached when releasedAt was absent. Kotlin's default-arguments constructor takes the ten
        // properties, then an Int bitmask of which parameters use their defaults, then a marker
        // argument passed as null.
        val localConstructor: Constructor<SyncModuleDto> = this.constructorRef ?:
                SyncModuleDto::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java,
                String::class.java, String::class.java, Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                Long::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it }
        // mask0 is still -1 here, so bit 9 is set and releasedAt takes its declared default of
        // null. The other set bits have no effect because no other parameter has a default, and
        // absent required properties still throw missingProperty.
        return localConstructor.newInstance(
            id ?: throw Util.missingProperty("id", "id", reader),
            orderNumber ?: throw Util.missingProperty("orderNumber", "orderNumber", reader),
            title ?: throw Util.missingProperty("title", "title", reader),
            subtitle ?: throw Util.missingProperty("subtitle", "subtitle", reader),
            presentation ?: throw Util.missingProperty("presentation", "presentation", reader),
            fullContent ?: throw Util.missingProperty("fullContent", "fullContent", reader),
            didacticMaterial ?: throw Util.missingProperty("didacticMaterial", "didacticMaterial",
                    reader),
            estimatedMinutes ?: throw Util.missingProperty("estimatedMinutes", "estimatedMinutes",
                    reader),
            isReleasedToStudents ?: throw Util.missingProperty("isReleasedToStudents",
                    "isReleasedToStudents", reader),
            releasedAt,
            mask0,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, `value`: SyncModuleDto?) {
        // A null DTO is rejected rather than written as JSON null; callers that need null output
        // must wrap the adapter with nullSafe().
        if (`value` == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are always written in this order, each through the same adapter used to read it, so
        // fromJson can read the output back.
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, `value`.id)
        writer.name("orderNumber")
        intAdapter.toJson(writer, `value`.orderNumber)
        writer.name("title")
        stringAdapter.toJson(writer, `value`.title)
        writer.name("subtitle")
        stringAdapter.toJson(writer, `value`.subtitle)
        writer.name("presentation")
        stringAdapter.toJson(writer, `value`.presentation)
        writer.name("fullContent")
        stringAdapter.toJson(writer, `value`.fullContent)
        writer.name("didacticMaterial")
        stringAdapter.toJson(writer, `value`.didacticMaterial)
        writer.name("estimatedMinutes")
        intAdapter.toJson(writer, `value`.estimatedMinutes)
        writer.name("isReleasedToStudents")
        booleanAdapter.toJson(writer, `value`.isReleasedToStudents)
        // When releasedAt is null, a JSON null is written; whether the key is kept or dropped
        // depends on the writer's serializeNulls setting.
        writer.name("releasedAt")
        nullableLongAdapter.toJson(writer, `value`.releasedAt)
        writer.endObject()
    }
}
