/*
 * Converts a JSON object into a SyncDeletionDto and back by hand. studentCode is required, while
 * cpf, deletedBy and deletedAt fall back to their Kotlin defaults when absent. While reading, each
 * present defaulted property clears one bit in mask0. If all three are present, the primary
 * constructor is called directly. Otherwise a reflected Kotlin defaults constructor, looked up
 * once and cached in constructorRef, receives the mask and fills in the missing values. Writing
 * always emits all four properties, defaults included.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Adapter responsible for the serialization of the Kotlin class [SyncDeletionDto] to and
 * from its JSON representation. The fields cpf, deletedBy and deletedAt have default values,
 * which are applied through the Kotlin defaults constructor when they are absent from the JSON.
 *
 * The fields of our class are strings and a long, so we get one instance of the
 * Moshi built-in JsonAdapter for [String] and one for [Long].
 */
class SyncDeletionDtoJsonAdapter(moshi: Moshi) : JsonAdapter<SyncDeletionDto>() {

    /**
     * Here we declare the JSON names that will be used for serialization
     * of each of the properties.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "studentCode", "cpf", "deletedBy", "deletedAt"
    )

    /**
     * Here we keep the different instances of `JsonAdapter` that we are going to use.
     * These are effectively adapters used to serialize each one of the properties.
     *
     * They are provided by Moshi (by calling `moshi.adapter()`).
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "studentCode"
    )
    /**
     * Only deletedAt uses this adapter. Long::class.javaPrimitiveType is the primitive long class
     * and is never null, so the !! cannot throw.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(
        Long::class.javaPrimitiveType!!,
        emptySet(),
        "deletedAt"
    )

    /**
     * The capacity 37 is the exact length of the result: 21 characters for
     * "GeneratedJsonAdapter(", 15 for the class name and 1 for the closing parenthesis.
     */
    override fun toString(): String {
        return buildString(capacity = 37) {
            append("GeneratedJsonAdapter(").append("SyncDeletionDto").append(')')
        }
    }

    /**
     * This is the most important method for deserialization. This is what converts the
     * JSON data into the [SyncDeletionDto] class, using the [JsonReader].
     */
    override fun fromJson(reader: JsonReader): SyncDeletionDto {
        // Every field requires a mutable backing variable in the adapter. We have default values
        // for some fields: we need to track whether the JSON had them or not,
        // and then apply the defaults.
        var studentCode: String? = null
        // cpf and deletedBy stay null when absent. They are still passed to the defaults
        // constructor, which ignores them because their mask bits stay set.
        var cpf: String? = null
        var deletedBy: String? = null
        // deletedAt starts at 0L rather than null because it goes by reflection to a primitive
        // long parameter, and a null cannot be unboxed there. When its bit stays set, the defaults
        // constructor replaces this value anyway.
        var deletedAt: Long? = 0L
        // mask0 starts as -1, with every bit set. Bit i stands for constructor parameter i, and a
        // set bit tells the defaults constructor to use that parameter's default. Bit 0 belongs to
        // studentCode, which has no default, so it stays set without effect.
        var mask0 = -1

        // We start by reading a JSON object
        reader.beginObject()

        // we loop while we still have elements in our object
        while (reader.hasNext()) {
            // We use JsonReader.selectName() to return the corresponding index of the property's name
            // that is used for serialization. If the JSON name is not recognised, we just skip it.
            when (reader.selectName(options)) {
                -1 -> { // Unknown name, skip it.
                    // selectName consumes no name when it returns -1, so skipName must come before
                    // skipValue discards the unknown value.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> { // String (no default)
                    studentCode = stringAdapter.fromJson(reader)
                    // studentCode must not be null, so we call the following Util function
                    // that will throw a nice human-readable exception instead.
                    // After this call we are sure that studentCode is non-null.
                    studentCode ?: throw Util.unexpectedNull("studentCode", "studentCode", reader)
                }
                1 -> { // Property cpf of type String (default: "")
                    cpf = stringAdapter.fromJson(reader)
                    // cpf has a default value, so just like before, we check if cpf
                    // is not null and throw a nice human-readable exception. Nevertheless, we want to
                    // track that it was set so that we do not apply the default value.
                    cpf ?: throw Util.unexpectedNull("cpf", "cpf", reader)
                    // Clears bit 1, only after the null check has passed. For example, -1 and
                    // 2.inv() gives 0xFFFFFFFD, which marks cpf as supplied. A repeated key clears
                    // the same bit again with no further change.
                    mask0 = mask0 and 2.inv()
                }
                2 -> { // Property deletedBy of type String (default: "")
                    deletedBy = stringAdapter.fromJson(reader)
                    // deletedBy has a default value, so just like before, we check if deletedBy
                    // is not null and throw a nice human-readable exception. Nevertheless, we want to
                    // track that it was set so that we do not apply the default value.
                    deletedBy ?: throw Util.unexpectedNull("deletedBy", "deletedBy", reader)
                    // Clears bit 2 (value 4) the same way. After cpf and deletedBy are both read,
                    // mask0 is 0xFFFFFFF9.
                    mask0 = mask0 and 4.inv()
                }
                // When this bit is also cleared, mask0 reaches 0xFFFFFFF1 (-15), the value the
                // fast path below checks for.
                3 -> { // Property deletedAt of type Long (default: 0L)
                    deletedAt = longAdapter.fromJson(reader)
                    // deletedAt has a default value, so just like before, we check if deletedAt
                    // is not null and throw a nice human-readable exception.
                    deletedAt ?: throw Util.unexpectedNull("deletedAt", "deletedAt", reader)

                    // We track that deletedAt was set so that we do not apply the default value.
                    mask0 = mask0 and 8.inv()
                }
            }
        }

        // We end by reading the JSON object
        reader.endObject()

        // If every field with a default value was present in the JSON, all their bits are cleared
        // and we can call the primary constructor directly.
        if (mask0 == 0xFFFFFFF1.toInt()) {
            // The required studentCode still has to be checked; the other fields were all read
            // as non-null values.
            if (studentCode == null) throw Util.missingProperty("studentCode", "studentCode", reader)
            // This direct call avoids reflection. The !! assertions cannot fail, because each bit
            // is cleared only after its value passed the null check.
            return SyncDeletionDto(
                studentCode = studentCode,
                cpf = cpf!!, // We assert that `cpf` is non-null as it was read from the JSON
                deletedBy = deletedBy!!, // We assert that `deletedBy` is non-null as it was read from the JSON
                deletedAt = deletedAt!! // We assert that `deletedAt` is non-null as it was read from the JSON
            )
        }

        // Reflection fallback to the constructor that applies the defaults.
        val constructorRef = this.constructorRef.let {
            // For example, {"studentCode":"A","cpf":"x"} leaves mask0 at 0xFFFFFFFD, which is not
            // 0xFFFFFFF1, so the code lands here. The still-set bits 2 and 3 then make deletedBy
            // "" and deletedAt 0L.
            if (it == null) {
                // The parameter list must match Kotlin's synthetic defaults constructor exactly:
                // the four properties in order, then one Int mask, then the
                // DefaultConstructorMarker. If the list differs, getDeclaredConstructor throws
                // NoSuchMethodException.
                val targetConstructor = SyncDeletionDto::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java, String::class.java, Long::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                // Stores the constructor so later reads skip the lookup. If two threads miss the
                // cache at once, both look it up and store an equivalent constructor.
                targetConstructor.also { this.constructorRef = it }
            } else it
        }

        // If the required non-nullable field was missing, we throw an informative exception.
        if (studentCode == null) throw Util.missingProperty("studentCode", "studentCode", reader)

        // Then we return the new instance which has all its properties
        return constructorRef.newInstance(
            studentCode,
            cpf,
            deletedBy,
            deletedAt,
            mask0,
            null // DefaultConstructorMarker
        )
    }

    @Volatile
    private var constructorRef: Constructor<SyncDeletionDto>? = null

    /**
     * This method is the opposite: it will write our Kotlin class into JSON, by using
     * a [JsonWriter].
     */
    override fun toJson(writer: JsonWriter, value_: SyncDeletionDto?) {
        // A null value cannot be written as an object. nullSafe() handles null before this method
        // is reached.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // We start by writing the beginning of the JSON object.
        writer.beginObject()

        // We write the JSON property name and then the value.
        writer.name("studentCode")
        // Every property is written even when it holds its default. For example, deletedAt is
        // written as 0, so the output always has four keys.
        stringAdapter.toJson(writer, value_.studentCode)

        writer.name("cpf")
        stringAdapter.toJson(writer, value_.cpf)

        writer.name("deletedBy")
        stringAdapter.toJson(writer, value_.deletedBy)

        writer.name("deletedAt")
        longAdapter.toJson(writer, value_.deletedAt)

        // endObject must pair with beginObject, or the writer is left inside an unfinished object.
        writer.endObject()
    }
}
