/*
 * Converts SyncStudentDto objects to and from JSON for Moshi, using one fixed list of 46 property
 * names in constructor order. fromJson reads the object once. It matches each name by its index in
 * the options table, passes each value to one of six shared type adapters, and records in two bit
 * masks which defaulted properties were seen. If every defaulted property arrived, it calls the
 * primary constructor directly. Otherwise it calls the Kotlin defaults constructor through
 * reflection, which is looked up once and cached in constructorRef. toJson writes every property
 * in the same order with the same adapters.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Keeps no per-read state in fields; the only mutable field is the cached constructor, and
 * everything fromJson tracks lives in its own locals.
 */
class SyncStudentDtoJsonAdapter(moshi: Moshi) : JsonAdapter<SyncStudentDto>() {

    /**
     * The position of each name is the index selectName returns, and the when branches and each
     * property's mask bit both depend on it. Inserting or reordering a name shifts every later
     * case. The order also matches the constructor's parameter order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "studentCode",
        "fullName",
        "cpf",
        "email",
        "phone",
        "birthDate",
        "institutionName",
        "ecclesiasticalRole",
        "cep",
        "street",
        "number",
        "complement",
        "neighborhood",
        "city",
        "stateUf",
        "lgpdAccepted",
        "enrolledAt",
        "activatedAt",
        "expiresAt",
        "responsibleProfessor",
        "module1StartedAt",
        "module2StartedAt",
        "module3StartedAt",
        "module1StudentCompletedAt",
        "module2StudentCompletedAt",
        "module3StudentCompletedAt",
        "module1CompletedAt",
        "module2CompletedAt",
        "module3CompletedAt",
        "examAuthorized",
        "examWindowEndsAt",
        "studyCycle",
        "failedAttemptsInCycle",
        "requiresCourseRedo",
        "lastExamReleasedBy",
        "lastExamReleasedAt",
        "releasedAttemptNumber",
        "status",
        "isBlocked",
        "previousStatusBeforeBlock",
        "blockedAt",
        "blockedBy",
        "updatedAt",
        "photoBase64",
        "photoUrl",
        "unlockPasswordHash"
    )

    /**
     * One adapter per Kotlin type is shared by every property of that type; the third argument
     * only names a field for Moshi's error messages, so it shows the first property that uses each
     * adapter.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "studentCode")
    /**
     * Looked up with the primitive boolean class; the required and defaulted Boolean properties
     * all go through it.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "lgpdAccepted")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "enrolledAt")
    /**
     * The boxed Long class gives an adapter that returns a JSON null as a Kotlin null, which the
     * nullable timestamp properties keep instead of rejecting.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(), "module1StartedAt")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "studyCycle")
    /**
     * Same String class as stringAdapter but typed String?, so results go straight into nullable
     * properties without the null check that required strings get.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "lastExamReleasedBy")

    /**
     * Only used for display, such as logging or debugging; it names the adapter kind and its
     * target type.
     */
    override fun toString(): String {
        // Capacity 36 is exactly the output length: 21 characters for "GeneratedJsonAdapter(", 14
        // for the type name and 1 for the closing parenthesis.
        val sb = StringBuilder(36)
        sb.append("GeneratedJsonAdapter(").append("SyncStudentDto").append(')')
        return sb.toString()
    }

    @Volatile
    private var constructorRef: Constructor<SyncStudentDto>? = null

    /**
     * Reads one JSON object into a SyncStudentDto. A required property present as JSON null throws
     * unexpectedNull at once. An absent one throws missingProperty after the loop. Unknown names
     * are skipped, and a repeated name keeps its later value.
     */
    override fun fromJson(reader: JsonReader): SyncStudentDto {
        // Every required property starts as null, so that after the loop a null here can only mean
        // the name never appeared.
        var studentCode: String? = null
        var fullName: String? = null
        var cpf: String? = null
        var email: String? = null
        var phone: String? = null
        var birthDate: String? = null
        var institutionName: String? = null
        var ecclesiasticalRole: String? = null
        var cep: String? = null
        var street: String? = null
        var number: String? = null
        var complement: String? = null
        var neighborhood: String? = null
        var city: String? = null
        var stateUf: String? = null
        var lgpdAccepted: Boolean? = null
        var enrolledAt: Long? = null
        var activatedAt: Long? = null
        var expiresAt: Long? = null
        var responsibleProfessor: String? = null
        var module1StartedAt: Long? = null
        var module2StartedAt: Long? = null
        var module3StartedAt: Long? = null
        var module1StudentCompletedAt: Long? = null
        var module2StudentCompletedAt: Long? = null
        var module3StudentCompletedAt: Long? = null
        var module1CompletedAt: Long? = null
        var module2CompletedAt: Long? = null
        var module3CompletedAt: Long? = null
        // Defaulted primitive properties start at false or 0 instead of null because reflection
        // must unbox every argument given to a primitive constructor parameter. When such a
        // property is absent, its mask bit stays set and the constructor swaps this placeholder
        // for the declared default.
        var examAuthorized: Boolean? = false
        var examWindowEndsAt: Long? = null
        var studyCycle: Int? = 0
        var failedAttemptsInCycle: Int? = 0
        var requiresCourseRedo: Boolean? = false
        var lastExamReleasedBy: String? = null
        var lastExamReleasedAt: Long? = null
        var releasedAttemptNumber: Int? = 0
        var status: String? = null
        var isBlocked: Boolean? = false
        var previousStatusBeforeBlock: String? = null
        var blockedAt: Long? = null
        var blockedBy: String? = null
        var updatedAt: Long? = null
        var photoBase64: String? = null
        var photoUrl: String? = null
        var unlockPasswordHash: String? = null
        // Bit i of mask0 stands for constructor parameter i (0 to 31), and bit i of mask1 for
        // parameter 32 + i. Starting at -1 sets every bit, meaning "use the default", and reading
        // a defaulted property clears its bit. Bits of required parameters are never cleared and
        // have no effect, since those parameters have no default.
        var mask0 = -1
        var mask1 = -1

        // beginObject fails unless the reader sits on an object start, so a JSON array, string or
        // null here is rejected before any property is read.
        reader.beginObject()
        // Runs until the object's closing token. An empty object reads nothing, skips the fast
        // path and fails at the missingProperty check for studentCode.
        while (reader.hasNext()) {
            // selectName returns the name's index in options, or -1 for any name not listed;
            // matching is by exact string.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The value must be skipped as well as the name, so the reader moves past any
                    // nested object or array stored under the unknown name.
                    reader.skipValue()
                }
                // Required non-null string: an explicit JSON null is rejected here with
                // unexpectedNull, while absence is only detected when the object is built.
                0 -> {
                    // studentCode
                    studentCode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("studentCode", "studentCode", reader)
                }
                1 -> {
                    // fullName
                    fullName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fullName", "fullName", reader)
                }
                2 -> {
                    // cpf
                    cpf = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cpf", "cpf", reader)
                }
                3 -> {
                    // email
                    email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email", "email", reader)
                }
                4 -> {
                    // phone
                    phone = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("phone", "phone", reader)
                }
                5 -> {
                    // birthDate
                    birthDate = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("birthDate", "birthDate", reader)
                }
                6 -> {
                    // institutionName
                    institutionName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("institutionName", "institutionName", reader)
                }
                7 -> {
                    // ecclesiasticalRole
                    ecclesiasticalRole = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ecclesiasticalRole", "ecclesiasticalRole", reader)
                }
                8 -> {
                    // cep
                    cep = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cep", "cep", reader)
                }
                9 -> {
                    // street
                    street = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("street", "street", reader)
                }
                10 -> {
                    // number
                    number = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("number", "number", reader)
                }
                11 -> {
                    // complement
                    complement = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("complement", "complement", reader)
                }
                12 -> {
                    // neighborhood
                    neighborhood = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("neighborhood", "neighborhood", reader)
                }
                13 -> {
                    // city
                    city = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("city", "city", reader)
                }
                14 -> {
                    // stateUf
                    stateUf = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("stateUf", "stateUf", reader)
                }
                // lgpdAccepted and the three timestamps after it are required primitives with no
                // default, so reading them changes no mask bit.
                15 -> {
                    // lgpdAccepted
                    lgpdAccepted = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lgpdAccepted", "lgpdAccepted", reader)
                }
                16 -> {
                    // enrolledAt
                    enrolledAt = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enrolledAt", "enrolledAt", reader)
                }
                17 -> {
                    // activatedAt
                    activatedAt = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("activatedAt", "activatedAt", reader)
                }
                18 -> {
                    // expiresAt
                    expiresAt = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("expiresAt", "expiresAt", reader)
                }
                19 -> {
                    // responsibleProfessor
                    responsibleProfessor = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("responsibleProfessor", "responsibleProfessor", reader)
                }
                20 -> {
                    // module1StartedAt
                    module1StartedAt = nullableLongAdapter.fromJson(reader)
                    // Parameter 20 maps to bit 20 (0x00100000). A nullable property clears its bit
                    // even when the JSON value is null, so an explicit null replaces the declared
                    // default.
                    mask0 = mask0 and 0x00100000.inv()
                }
                21 -> {
                    // module2StartedAt
                    module2StartedAt = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00200000.inv()
                }
                22 -> {
                    // module3StartedAt
                    module3StartedAt = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00400000.inv()
                }
                23 -> {
                    // module1StudentCompletedAt
                    module1StudentCompletedAt = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00800000.inv()
                }
                24 -> {
                    // module2StudentCompletedAt
                    module2StudentCompletedAt = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x01000000.inv()
                }
                25 -> {
                    // module3StudentCompletedAt
                    module3StudentCompletedAt = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x02000000.inv()
                }
                26 -> {
                    // module1CompletedAt
                    module1CompletedAt = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x04000000.inv()
                }
                27 -> {
                    // module2CompletedAt
                    module2CompletedAt = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x08000000.inv()
                }
                28 -> {
                    // module3CompletedAt
                    module3CompletedAt = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10000000.inv()
                }
                29 -> {
                    // examAuthorized
                    examAuthorized = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("examAuthorized", "examAuthorized", reader)
                    // Non-null defaulted property: a JSON null throws instead of falling back to
                    // the default, and only a real value clears bit 29.
                    mask0 = mask0 and 0x20000000.inv()
                }
                30 -> {
                    // examWindowEndsAt
                    examWindowEndsAt = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x40000000.inv()
                }
                31 -> {
                    // studyCycle
                    studyCycle = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("studyCycle", "studyCycle", reader)
                    // Bit 31 is the sign bit, so clearing it is written as and 0x7fffffff, which
                    // equals 0x80000000.inv().
                    mask0 = mask0 and 0x7fffffff
                }
                32 -> {
                    // failedAttemptsInCycle
                    failedAttemptsInCycle = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("failedAttemptsInCycle", "failedAttemptsInCycle", reader)
                    // failedAttemptsInCycle is parameter 32, the first past mask0's 32 bits, so it
                    // uses bit 0 of mask1.
                    mask1 = mask1 and 0x1.inv()
                }
                33 -> {
                    // requiresCourseRedo
                    requiresCourseRedo = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("requiresCourseRedo", "requiresCourseRedo", reader)
                    mask1 = mask1 and 0x2.inv()
                }
                34 -> {
                    // lastExamReleasedBy
                    lastExamReleasedBy = nullableStringAdapter.fromJson(reader)
                    mask1 = mask1 and 0x4.inv()
                }
                35 -> {
                    // lastExamReleasedAt
                    lastExamReleasedAt = nullableLongAdapter.fromJson(reader)
                    mask1 = mask1 and 0x8.inv()
                }
                36 -> {
                    // releasedAttemptNumber
                    releasedAttemptNumber = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("releasedAttemptNumber", "releasedAttemptNumber", reader)
                    mask1 = mask1 and 0x10.inv()
                }
                // status is parameter 37 (mask1 bit 5) and has no default, so bit 5 is never
                // cleared and stays set in the fast-path comparison value.
                37 -> {
                    // status
                    status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status", reader)
                }
                38 -> {
                    // isBlocked
                    isBlocked = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isBlocked", "isBlocked", reader)
                    // isBlocked is parameter 38, so its bit is 6 (0x40); bit 5 is skipped because
                    // it belongs to status.
                    mask1 = mask1 and 0x40.inv()
                }
                39 -> {
                    // previousStatusBeforeBlock
                    previousStatusBeforeBlock = nullableStringAdapter.fromJson(reader)
                    mask1 = mask1 and 0x80.inv()
                }
                40 -> {
                    // blockedAt
                    blockedAt = nullableLongAdapter.fromJson(reader)
                    mask1 = mask1 and 0x100.inv()
                }
                41 -> {
                    // blockedBy
                    blockedBy = nullableStringAdapter.fromJson(reader)
                    mask1 = mask1 and 0x200.inv()
                }
                // updatedAt is parameter 42 (mask1 bit 10) and required, so no bit changes here.
                // This is why 0x400 is missing between blockedBy's 0x200 and photoBase64's 0x800.
                42 -> {
                    // updatedAt
                    updatedAt = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("updatedAt", "updatedAt", reader)
                }
                43 -> {
                    // photoBase64
                    photoBase64 = nullableStringAdapter.fromJson(reader)
                    // photoBase64 is parameter 43, so bit 11; photoUrl and unlockPasswordHash
                    // follow with bits 12 and 13, and parameter 45 is the last one.
                    mask1 = mask1 and 0x800.inv()
                }
                44 -> {
                    // photoUrl
                    photoUrl = nullableStringAdapter.fromJson(reader)
                    mask1 = mask1 and 0x1000.inv()
                }
                45 -> {
                    // unlockPasswordHash
                    unlockPasswordHash = nullableStringAdapter.fromJson(reader)
                    mask1 = mask1 and 0x2000.inv()
                }
            }
        }
        // Consumes the closing token before any object is built, so a missing-property error is
        // raised with the reader already past the whole object.
        reader.endObject()

        // Every defaulted property was present, so the primary constructor can be called directly.
        if (mask0 == 0x000fffff && mask1 == 0xffffc420.toInt()) {
            // With all 12 defaulted mask0 properties present, bits 20 to 31 are cleared and bits 0
            // to 19 stay set, giving 0x000fffff. In mask1 the 12 defaulted bits are cleared, while
            // bits 5 and 10 and bits 14 to 31 stay set, giving 0xffffc420. If only examAuthorized
            // is absent, mask0 is 0x200fffff and the read takes the reflection path. The as casts
            // act on locals that start non-null and only receive non-null values.
            return SyncStudentDto(
                studentCode = studentCode ?: throw Util.missingProperty("studentCode", "studentCode", reader),
                fullName = fullName ?: throw Util.missingProperty("fullName", "fullName", reader),
                cpf = cpf ?: throw Util.missingProperty("cpf", "cpf", reader),
                email = email ?: throw Util.missingProperty("email", "email", reader),
                phone = phone ?: throw Util.missingProperty("phone", "phone", reader),
                birthDate = birthDate ?: throw Util.missingProperty("birthDate", "birthDate", reader),
                institutionName = institutionName ?: throw Util.missingProperty("institutionName", "institutionName", reader),
                ecclesiasticalRole = ecclesiasticalRole ?: throw Util.missingProperty("ecclesiasticalRole", "ecclesiasticalRole", reader),
                cep = cep ?: throw Util.missingProperty("cep", "cep", reader),
                street = street ?: throw Util.missingProperty("street", "street", reader),
                number = number ?: throw Util.missingProperty("number", "number", reader),
                complement = complement ?: throw Util.missingProperty("complement", "complement", reader),
                neighborhood = neighborhood ?: throw Util.missingProperty("neighborhood", "neighborhood", reader),
                city = city ?: throw Util.missingProperty("city", "city", reader),
                stateUf = stateUf ?: throw Util.missingProperty("stateUf", "stateUf", reader),
                lgpdAccepted = lgpdAccepted ?: throw Util.missingProperty("lgpdAccepted", "lgpdAccepted", reader),
                enrolledAt = enrolledAt ?: throw Util.missingProperty("enrolledAt", "enrolledAt", reader),
                activatedAt = activatedAt ?: throw Util.missingProperty("activatedAt", "activatedAt", reader),
                expiresAt = expiresAt ?: throw Util.missingProperty("expiresAt", "expiresAt", reader),
                responsibleProfessor = responsibleProfessor ?: throw Util.missingProperty("responsibleProfessor", "responsibleProfessor", reader),
                module1StartedAt = module1StartedAt,
                module2StartedAt = module2StartedAt,
                module3StartedAt = module3StartedAt,
                module1StudentCompletedAt = module1StudentCompletedAt,
                module2StudentCompletedAt = module2StudentCompletedAt,
                module3StudentCompletedAt = module3StudentCompletedAt,
                module1CompletedAt = module1CompletedAt,
                module2CompletedAt = module2CompletedAt,
                module3CompletedAt = module3CompletedAt,
                examAuthorized = examAuthorized as Boolean,
                examWindowEndsAt = examWindowEndsAt,
                studyCycle = studyCycle as Int,
                failedAttemptsInCycle = failedAttemptsInCycle as Int,
                requiresCourseRedo = requiresCourseRedo as Boolean,
                lastExamReleasedBy = lastExamReleasedBy,
                lastExamReleasedAt = lastExamReleasedAt,
                releasedAttemptNumber = releasedAttemptNumber as Int,
                status = status ?: throw Util.missingProperty("status", "status", reader),
                isBlocked = isBlocked as Boolean,
                previousStatusBeforeBlock = previousStatusBeforeBlock,
                blockedAt = blockedAt,
                blockedBy = blockedBy,
                updatedAt = updatedAt ?: throw Util.missingProperty("updatedAt", "updatedAt", reader),
                photoBase64 = photoBase64,
                photoUrl = photoUrl,
                unlockPasswordHash = unlockPasswordHash
            )
        }

        // Some defaults are needed: use the synthetic constructor that takes the bit masks.
        val constructor = constructorRef ?: SyncStudentDto::class.java.getDeclaredConstructor(
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            Boolean::class.javaPrimitiveType,
            Long::class.javaPrimitiveType,
            Long::class.javaPrimitiveType,
            Long::class.javaPrimitiveType,
            String::class.java,
            Long::class.javaObjectType,
            Long::class.javaObjectType,
            Long::class.javaObjectType,
            Long::class.javaObjectType,
            Long::class.javaObjectType,
            Long::class.javaObjectType,
            Long::class.javaObjectType,
            Long::class.javaObjectType,
            Long::class.javaObjectType,
            Boolean::class.javaPrimitiveType,
            Long::class.javaObjectType,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Boolean::class.javaPrimitiveType,
            String::class.java,
            Long::class.javaObjectType,
            Int::class.javaPrimitiveType,
            String::class.java,
            Boolean::class.javaPrimitiveType,
            String::class.java,
            Long::class.javaObjectType,
            String::class.java,
            Long::class.javaPrimitiveType,
            String::class.java,
            String::class.java,
            String::class.java,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also {
            // Caches the lookup so later reads skip getDeclaredConstructor. The class list above
            // must follow the property order and types, then two Int masks and the marker class,
            // or the lookup throws NoSuchMethodException.
            constructorRef = it
        }

        // Arguments follow declaration order, then mask0, mask1 and null for the marker parameter.
        // Required values are still null-checked here. Each defaulted value whose bit is still set
        // is replaced by the constructor's default. An exception thrown inside the constructor
        // arrives wrapped by reflection.
        return constructor.newInstance(
            studentCode ?: throw Util.missingProperty("studentCode", "studentCode", reader),
            fullName ?: throw Util.missingProperty("fullName", "fullName", reader),
            cpf ?: throw Util.missingProperty("cpf", "cpf", reader),
            email ?: throw Util.missingProperty("email", "email", reader),
            phone ?: throw Util.missingProperty("phone", "phone", reader),
            birthDate ?: throw Util.missingProperty("birthDate", "birthDate", reader),
            institutionName ?: throw Util.missingProperty("institutionName", "institutionName", reader),
            ecclesiasticalRole ?: throw Util.missingProperty("ecclesiasticalRole", "ecclesiasticalRole", reader),
            cep ?: throw Util.missingProperty("cep", "cep", reader),
            street ?: throw Util.missingProperty("street", "street", reader),
            number ?: throw Util.missingProperty("number", "number", reader),
            complement ?: throw Util.missingProperty("complement", "complement", reader),
            neighborhood ?: throw Util.missingProperty("neighborhood", "neighborhood", reader),
            city ?: throw Util.missingProperty("city", "city", reader),
            stateUf ?: throw Util.missingProperty("stateUf", "stateUf", reader),
            lgpdAccepted ?: throw Util.missingProperty("lgpdAccepted", "lgpdAccepted", reader),
            enrolledAt ?: throw Util.missingProperty("enrolledAt", "enrolledAt", reader),
            activatedAt ?: throw Util.missingProperty("activatedAt", "activatedAt", reader),
            expiresAt ?: throw Util.missingProperty("expiresAt", "expiresAt", reader),
            responsibleProfessor ?: throw Util.missingProperty("responsibleProfessor", "responsibleProfessor", reader),
            module1StartedAt,
            module2StartedAt,
            module3StartedAt,
            module1StudentCompletedAt,
            module2StudentCompletedAt,
            module3StudentCompletedAt,
            module1CompletedAt,
            module2CompletedAt,
            module3CompletedAt,
            examAuthorized,
            examWindowEndsAt,
            studyCycle,
            failedAttemptsInCycle,
            requiresCourseRedo,
            lastExamReleasedBy,
            lastExamReleasedAt,
            releasedAttemptNumber,
            status ?: throw Util.missingProperty("status", "status", reader),
            isBlocked,
            previousStatusBeforeBlock,
            blockedAt,
            blockedBy,
            updatedAt ?: throw Util.missingProperty("updatedAt", "updatedAt", reader),
            photoBase64,
            photoUrl,
            unlockPasswordHash,
            mask0,
            mask1,
            null
        )
    }

    /**
     * Writes a non-null value as one object with all 46 names in options order and the same
     * adapters fromJson uses. Nullable properties go through the nullable adapters. Whether a null
     * name and value appear in the output depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: SyncStudentDto?) {
        // A null value is rejected instead of being written as JSON null; callers that must write
        // null need the nullSafe wrapper named in the message.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("studentCode")
        stringAdapter.toJson(writer, value_.studentCode)
        writer.name("fullName")
        stringAdapter.toJson(writer, value_.fullName)
        writer.name("cpf")
        stringAdapter.toJson(writer, value_.cpf)
        writer.name("email")
        stringAdapter.toJson(writer, value_.email)
        writer.name("phone")
        stringAdapter.toJson(writer, value_.phone)
        writer.name("birthDate")
        stringAdapter.toJson(writer, value_.birthDate)
        writer.name("institutionName")
        stringAdapter.toJson(writer, value_.institutionName)
        writer.name("ecclesiasticalRole")
        stringAdapter.toJson(writer, value_.ecclesiasticalRole)
        writer.name("cep")
        stringAdapter.toJson(writer, value_.cep)
        writer.name("street")
        stringAdapter.toJson(writer, value_.street)
        writer.name("number")
        stringAdapter.toJson(writer, value_.number)
        writer.name("complement")
        stringAdapter.toJson(writer, value_.complement)
        writer.name("neighborhood")
        stringAdapter.toJson(writer, value_.neighborhood)
        writer.name("city")
        stringAdapter.toJson(writer, value_.city)
        writer.name("stateUf")
        stringAdapter.toJson(writer, value_.stateUf)
        writer.name("lgpdAccepted")
        // Primitive properties are boxed to pass through the generic adapter and are always
        // written, since they cannot be null.
        booleanAdapter.toJson(writer, value_.lgpdAccepted)
        writer.name("enrolledAt")
        longAdapter.toJson(writer, value_.enrolledAt)
        writer.name("activatedAt")
        longAdapter.toJson(writer, value_.activatedAt)
        writer.name("expiresAt")
        longAdapter.toJson(writer, value_.expiresAt)
        writer.name("responsibleProfessor")
        stringAdapter.toJson(writer, value_.responsibleProfessor)
        writer.name("module1StartedAt")
        // A null timestamp is handed to the nullable adapter; if the writer drops nulls, reading
        // this output back leaves the mask bit set and the constructor's default applies.
        nullableLongAdapter.toJson(writer, value_.module1StartedAt)
        writer.name("module2StartedAt")
        nullableLongAdapter.toJson(writer, value_.module2StartedAt)
        writer.name("module3StartedAt")
        nullableLongAdapter.toJson(writer, value_.module3StartedAt)
        writer.name("module1StudentCompletedAt")
        nullableLongAdapter.toJson(writer, value_.module1StudentCompletedAt)
        writer.name("module2StudentCompletedAt")
        nullableLongAdapter.toJson(writer, value_.module2StudentCompletedAt)
        writer.name("module3StudentCompletedAt")
        nullableLongAdapter.toJson(writer, value_.module3StudentCompletedAt)
        writer.name("module1CompletedAt")
        nullableLongAdapter.toJson(writer, value_.module1CompletedAt)
        writer.name("module2CompletedAt")
        nullableLongAdapter.toJson(writer, value_.module2CompletedAt)
        writer.name("module3CompletedAt")
        nullableLongAdapter.toJson(writer, value_.module3CompletedAt)
        writer.name("examAuthorized")
        booleanAdapter.toJson(writer, value_.examAuthorized)
        writer.name("examWindowEndsAt")
        nullableLongAdapter.toJson(writer, value_.examWindowEndsAt)
        writer.name("studyCycle")
        intAdapter.toJson(writer, value_.studyCycle)
        writer.name("failedAttemptsInCycle")
        intAdapter.toJson(writer, value_.failedAttemptsInCycle)
        writer.name("requiresCourseRedo")
        booleanAdapter.toJson(writer, value_.requiresCourseRedo)
        writer.name("lastExamReleasedBy")
        nullableStringAdapter.toJson(writer, value_.lastExamReleasedBy)
        writer.name("lastExamReleasedAt")
        nullableLongAdapter.toJson(writer, value_.lastExamReleasedAt)
        writer.name("releasedAttemptNumber")
        intAdapter.toJson(writer, value_.releasedAttemptNumber)
        writer.name("status")
        stringAdapter.toJson(writer, value_.status)
        writer.name("isBlocked")
        booleanAdapter.toJson(writer, value_.isBlocked)
        writer.name("previousStatusBeforeBlock")
        nullableStringAdapter.toJson(writer, value_.previousStatusBeforeBlock)
        writer.name("blockedAt")
        nullableLongAdapter.toJson(writer, value_.blockedAt)
        writer.name("blockedBy")
        nullableStringAdapter.toJson(writer, value_.blockedBy)
        writer.name("updatedAt")
        // updatedAt is required on reading, and it is always written here because its adapter is
        // the non-null Long one.
        longAdapter.toJson(writer, value_.updatedAt)
        writer.name("photoBase64")
        nullableStringAdapter.toJson(writer, value_.photoBase64)
        writer.name("photoUrl")
        nullableStringAdapter.toJson(writer, value_.photoUrl)
        writer.name("unlockPasswordHash")
        nullableStringAdapter.toJson(writer, value_.unlockPasswordHash)
        // When nulls are serialized, every defaulted property is present in the output, so reading
        // it back through fromJson takes the primary-constructor path.
        writer.endObject()
    }
}
