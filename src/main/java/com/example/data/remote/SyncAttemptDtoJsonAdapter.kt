/*
 * Maps between JSON objects and SyncAttemptDto with Moshi. A fixed table of key names drives the
 * reader, which sorts each incoming key into one of twelve local slots, and four per-type adapters
 * decode and encode the values. An integer bit mask records whether answersSummaryJson was
 * present. If it was, the public constructor builds the object; if not, a reflected synthetic
 * constructor is used, looked up once and cached in a volatile field, so that Kotlin applies that
 * parameter's declared default. Writing emits all twelve keys in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JsonAdapter para SyncAttemptDto.
 */
class SyncAttemptDtoJsonAdapter(moshi: Moshi) : JsonAdapter<SyncAttemptDto>() {

    /**
     * The position of each name here is the index that selectName returns, so the branches in
     * fromJson depend on this order; reordering or inserting a name requires renumbering those
     * branches.
     */
    private val options = JsonReader.Options.of(
        "studentCode", "attemptNumber", "startedAt", "finishedAt",
        "durationSeconds", "totalQuestions", "correctCount", "wrongCount",
        "scorePercent", "passingThresholdUsed", "approved", "answersSummaryJson"
    )

    /**
     * Each adapter is shared by every field of its type, for example intAdapter decodes six
     * fields, so the name passed here does not tie the adapter to that one field.
     */
    private val stringAdapter  = moshi.adapter<String>(String::class.java,   emptySet(), "studentCode")
    private val intAdapter     = moshi.adapter<Int>(Int::class.java,      emptySet(), "attemptNumber")
    private val longAdapter    = moshi.adapter<Long>(Long::class.java,     emptySet(), "startedAt")
    private val boolAdapter    = moshi.adapter<Boolean>(Boolean::class.java,  emptySet(), "approved")

    /**
     * The synthetic constructor is looked up by reflection on the first decode that lacks
     * answersSummaryJson and then reused. Volatile makes a stored reference visible to other
     * threads; two threads racing may each do the lookup, which only repeats work.
     */
    @Volatile
    private var constructorRef: Constructor<SyncAttemptDto>? = null

    /**
     * A key that appears twice keeps its last value. An explicit JSON null for any known key
     * throws at once, while a key that never appears throws only when the object is built. Unknown
     * keys are skipped.
     */
    override fun fromJson(reader: JsonReader): SyncAttemptDto {
        var studentCode: String? = null
        var attemptNumber: Int? = null
        var startedAt: Long? = null
        var finishedAt: Long? = null
        var durationSeconds: Long? = null
        var totalQuestions: Int? = null
        var correctCount: Int? = null
        var wrongCount: Int? = null
        var scorePercent: Int? = null
        var thresholdUsed: Int? = null
        var approved: Boolean? = null
        var answersJson: String? = null
        // All 32 bits start set, meaning "use the default" for every parameter. Only bit 11
        // (0x800), the twelfth parameter answersSummaryJson, is ever cleared, so after a read with
        // that key the mask is 0xFFFFF7FF, which equals 0x800.inv().
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for a name not in the table, and the -1 branch then discards
            // both the name and its value.
            when (reader.selectName(options)) {
                0 -> studentCode       = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("studentCode", "studentCode", reader)
                1 -> attemptNumber     = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("attemptNumber", "attemptNumber", reader)
                2 -> startedAt         = longAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("startedAt", "startedAt", reader)
                3 -> finishedAt        = longAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("finishedAt", "finishedAt", reader)
                4 -> durationSeconds   = longAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("durationSeconds", "durationSeconds", reader)
                5 -> totalQuestions    = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("totalQuestions", "totalQuestions", reader)
                6 -> correctCount      = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("correctCount", "correctCount", reader)
                7 -> wrongCount        = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("wrongCount", "wrongCount", reader)
                8 -> scorePercent      = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("scorePercent", "scorePercent", reader)
                9 -> thresholdUsed     = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("passingThresholdUsed", "passingThresholdUsed", reader)
                10 -> approved         = boolAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("approved", "approved", reader)
                11 -> {
                    answersJson        = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("answersSummaryJson", "answersSummaryJson", reader)
                    // answersSummaryJson presente: no se usa su valor por defecto
                    mask0 = mask0 and 0x800.inv()
                }
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()

        // True only when bit 11 was cleared, that is, answersSummaryJson was read. In that case
        // answersJson is non-null, so the cast below cannot fail, and the public constructor is
        // enough.
        if (mask0 == 0x800.inv()) {
            return SyncAttemptDto(
                studentCode        = studentCode       ?: throw Util.missingProperty("studentCode", "studentCode", reader),
                attemptNumber      = attemptNumber     ?: throw Util.missingProperty("attemptNumber", "attemptNumber", reader),
                startedAt          = startedAt         ?: throw Util.missingProperty("startedAt", "startedAt", reader),
                finishedAt         = finishedAt        ?: throw Util.missingProperty("finishedAt", "finishedAt", reader),
                durationSeconds    = durationSeconds   ?: throw Util.missingProperty("durationSeconds", "durationSeconds", reader),
                totalQuestions     = totalQuestions    ?: throw Util.missingProperty("totalQuestions", "totalQuestions", reader),
                correctCount       = correctCount      ?: throw Util.missingProperty("correctCount", "correctCount", reader),
                wrongCount         = wrongCount        ?: throw Util.missingProperty("wrongCount", "wrongCount", reader),
                scorePercent       = scorePercent      ?: throw Util.missingProperty("scorePercent", "scorePercent", reader),
                passingThresholdUsed = thresholdUsed   ?: throw Util.missingProperty("passingThresholdUsed", "passingThresholdUsed", reader),
                approved           = approved          ?: throw Util.missingProperty("approved", "approved", reader),
                answersSummaryJson = answersJson as String
            )
        }

        // Falta answersSummaryJson: se usa el constructor sintético con la máscara de valores por defecto
        val localConstructor = constructorRef ?: SyncAttemptDto::class.java.getDeclaredConstructor(
            String::class.java,
            Int::class.javaPrimitiveType,
            Long::class.javaPrimitiveType,
            Long::class.javaPrimitiveType,
            Long::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Boolean::class.javaPrimitiveType,
            String::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { constructorRef = it }

        // The arguments follow the parameter types above. After the twelve fields come the mask,
        // which tells the synthetic constructor to substitute the default for answersSummaryJson
        // while the passed null is ignored, and a null for the marker parameter, which only keeps
        // the signature distinct.
        return localConstructor.newInstance(
            studentCode       ?: throw Util.missingProperty("studentCode", "studentCode", reader),
            attemptNumber     ?: throw Util.missingProperty("attemptNumber", "attemptNumber", reader),
            startedAt         ?: throw Util.missingProperty("startedAt", "startedAt", reader),
            finishedAt        ?: throw Util.missingProperty("finishedAt", "finishedAt", reader),
            durationSeconds   ?: throw Util.missingProperty("durationSeconds", "durationSeconds", reader),
            totalQuestions    ?: throw Util.missingProperty("totalQuestions", "totalQuestions", reader),
            correctCount      ?: throw Util.missingProperty("correctCount", "correctCount", reader),
            wrongCount        ?: throw Util.missingProperty("wrongCount", "wrongCount", reader),
            scorePercent      ?: throw Util.missingProperty("scorePercent", "scorePercent", reader),
            thresholdUsed     ?: throw Util.missingProperty("passingThresholdUsed", "passingThresholdUsed", reader),
            approved          ?: throw Util.missingProperty("approved", "approved", reader),
            answersJson,
            mask0,
            null
        )
    }

    /**
     * The adapter itself never writes a top-level null; a nullable value must be wrapped with
     * nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: SyncAttemptDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every field is always written, including answersSummaryJson, so JSON from this method
        // always takes the public-constructor path when read back.
        writer.beginObject()
        writer.name("studentCode");        stringAdapter.toJson(writer, value_.studentCode)
        writer.name("attemptNumber");      intAdapter.toJson(writer, value_.attemptNumber)
        writer.name("startedAt");          longAdapter.toJson(writer, value_.startedAt)
        writer.name("finishedAt");         longAdapter.toJson(writer, value_.finishedAt)
        writer.name("durationSeconds");    longAdapter.toJson(writer, value_.durationSeconds)
        writer.name("totalQuestions");     intAdapter.toJson(writer, value_.totalQuestions)
        writer.name("correctCount");       intAdapter.toJson(writer, value_.correctCount)
        writer.name("wrongCount");         intAdapter.toJson(writer, value_.wrongCount)
        writer.name("scorePercent");       intAdapter.toJson(writer, value_.scorePercent)
        writer.name("passingThresholdUsed"); intAdapter.toJson(writer, value_.passingThresholdUsed)
        writer.name("approved");           boolAdapter.toJson(writer, value_.approved)
        writer.name("answersSummaryJson"); stringAdapter.toJson(writer, value_.answersSummaryJson)
        writer.endObject()
    }

    /**
     * Only a label for debugging and logs; it does not affect parsing.
     */
    override fun toString() = "GeneratedJsonAdapter(SyncAttemptDto)"
}
