/*
 * Holds a fixed, immutable list of course audio tracks per module and turns module and screen
 * numbers into asset paths and web URLs. Each module's screen count is the size of its list in
 * screenTrackIdsByModule, and every screen-path method checks that range before building anything.
 * The text and audio candidate lists are built the same way, so for one module and screen they
 * line up entry by entry. The URL builders start from an API base URL: buildDirectUrl strips it to
 * the site root and appends a percent-encoded file path, while buildStreamEndpointUrl keeps the
 * API base and adds query parameters.
 */
package com.example.audio

import java.net.URLEncoder

/**
 * Catálogo de áudios do curso de capelania.
 */
object CourseAudioCatalog {

    /**
     * Lista de áudios do curso: módulos 1..3 e Boa prova.
     */
    val tracks: List<CourseAudioTrack> = listOf(
        // ── MÓDULO 1 — Capelania Hospitalar ──────────────────────────────
        CourseAudioTrack("", 1, 1, "Seja bem-vindo!", "portal/audio_texto_do_curso_de_capelania/Bem_vindos_ao_projeto_de_capelania/Bem_vindos_ao_projeto_de_capelania.mp3"),
        CourseAudioTrack("m1_intro", 1, 2, "Módulo 1 — Capelania Hospitalar", "portal/audio_texto_do_curso_de_capelania/Modulo_1_Capelania_Hospitalar/MÓDULO_1_CAPELANIA_HOSPITALAR.mp3"),
        CourseAudioTrack("", 1, 3, "Abordagem delicada", "portal/audio_texto_do_curso_de_capelania/Modulo_1_Capelania_Hospitalar/1-ABORDAGEM_DELICADA_AO_LEITO.mp3"),
        CourseAudioTrack("", 1, 4, "Ética e respeito", "portal/audio_texto_do_curso_de_capelania/Modulo_1_Capelania_Hospitalar/2-TICA_E_RESPEITO_AO_PACIENTE.mp3"),
        CourseAudioTrack("", 1, 5, "Respeito à diversidade", "portal/audio_texto_do_curso_de_capelania/Modulo_1_Capelania_Hospitalar/3-RESPEITO_DIVERSIDADE_DE_CRENÇAS.mp3"),
        CourseAudioTrack("", 1, 6, "Biossegurança", "portal/audio_texto_do_curso_de_capelania/Modulo_1_Capelania_Hospitalar/4-BIOSSEGURANÇA.mp3"),
        CourseAudioTrack("", 1, 7, "Normas sanitárias", "portal/audio_texto_do_curso_de_capelania/Modulo_1_Capelania_Hospitalar/5-NORMAS_SANITARIAS.mp3"),
        CourseAudioTrack("", 1, 8, "Sigilo das informações", "portal/audio_texto_do_curso_de_capelania/Modulo_1_Capelania_Hospitalar/6-SIGILO_DAS_INFORMAÇÕES.mp3"),
        CourseAudioTrack("", 1, 9, "Lei Geral de Proteção", "portal/audio_texto_do_curso_de_capelania/Modulo_1_Capelania_Hospitalar/7-LEI_GERAL_DE_PROTEÇÃO.mp3"),
        CourseAudioTrack("", 1, 10, "Limites profissionais", "portal/audio_texto_do_curso_de_capelania/Modulo_1_Capelania_Hospitalar/8-LIMITES_PROFISSIONAIS_RIGOROSOS.mp3"),
        CourseAudioTrack("", 1, 11, "", "portal/audio_texto_do_curso_de_capelania/Modulo_1_Capelania_Hospitalar/9-ATUAÇÃO_HUMANIZADA.mp3"),
        CourseAudioTrack("m1_material", 1, 12, "Material didático", "portal/audio_texto_do_curso_de_capelania/Modulo_1_Capelania_Hospitalar/MATERIAL_CAPELANIA_HOSPITALAR.mp3"),

        // ── MÓDULO 2 — Capelania Prisional ───────────────────────────────
        CourseAudioTrack("", 2, 1, "Seja bem-vindo!", "portal/audio_texto_do_curso_de_capelania/Bem_vindos_ao_projeto_de_capelania/Bem_vindos_ao_projeto_de_capelania.mp3"),
        CourseAudioTrack("m2_intro", 2, 2, "Módulo 2 — Capelania Prisional", "portal/audio_texto_do_curso_de_capelania/Modulo_2_Capelania_Prisional/MÓDULO_2_CAPELANIA_PRISIONAL.mp3"),
        CourseAudioTrack("", 2, 3, "Aplicação da pena", "portal/audio_texto_do_curso_de_capelania/Modulo_2_Capelania_Prisional/1-APLICACÃO_DA_LEI_DE_EXECUÇÃO.mp3"),
        CourseAudioTrack("", 2, 4, "Conduta ética", "portal/audio_texto_do_curso_de_capelania/Modulo_2_Capelania_Prisional/2-CONDUTA_ÉTICA_DO_CAPELÃO.mp3"),
        CourseAudioTrack("", 2, 5, "Respeito aos policiais", "portal/audio_texto_do_curso_de_capelania/Modulo_2_Capelania_Prisional/3-RESPEITO_AOS_POLICIAIS_PENAIS.mp3"),
        CourseAudioTrack("", 2, 6, "Respeito às pessoas", "portal/audio_texto_do_curso_de_capelania/Modulo_2_Capelania_Prisional/4-RESPEITO_ÁS_PESSOAS_PRIVADAS.mp3"),
        CourseAudioTrack("", 2, 7, "Segurança penal", "portal/audio_texto_do_curso_de_capelania/Modulo_2_Capelania_Prisional/5-SEGURANÇA_PENITENCIÁRIA.mp3"),
        CourseAudioTrack("", 2, 8, "Regras de acesso", "portal/audio_texto_do_curso_de_capelania/Modulo_2_Capelania_Prisional/6-REGRAS_DE_ACESSO_ÁS_UNIDADES_PRISIONAIS.mp3"),
        CourseAudioTrack("", 2, 9, "", "portal/audio_texto_do_curso_de_capelania/Modulo_2_Capelania_Prisional/7-LIMITES_DA_ATUAÇÃO_RELIGIOSA.mp3"),
        CourseAudioTrack("", 2, 10, "Reinserção social", "portal/audio_texto_do_curso_de_capelania/Modulo_2_Capelania_Prisional/8-REINSERÇÃO_SOCIAL.mp3"),
        CourseAudioTrack("m2_material", 2, 11, "Material didático", "portal/audio_texto_do_curso_de_capelania/Modulo_2_Capelania_Prisional/MATERIAL_CAPELANIA_PRISIONAL.mp3"),

        // ── MÓDULO 3 — Capelania Cemiterial ──────────────────────────────
        CourseAudioTrack("", 3, 1, "Seja bem-vindo!", "portal/audio_texto_do_curso_de_capelania/Bem_vindos_ao_projeto_de_capelania/Bem_vindos_ao_projeto_de_capelania.mp3"),
        CourseAudioTrack("m3_intro", 3, 2, "Módulo 3 — Capelania Cemiterial", "portal/audio_texto_do_curso_de_capelania/Modulo_3_Capelania_Cemiterial/MÓDULO_3_CAPELANIA_VELÓRIO.mp3"),
        CourseAudioTrack("", 3, 3, "Acolhimento da Família", "portal/audio_texto_do_curso_de_capelania/Modulo_3_Capelania_Cemiterial/1-ACOLHIMENTO_DA_FAMILIA.mp3"),
        CourseAudioTrack("", 3, 4, "O poder do silêncio", "portal/audio_texto_do_curso_de_capelania/Modulo_3_Capelania_Cemiterial/2-O_PODER_DO_SILÊNCIO_COMPASSIVO.mp3"),
        CourseAudioTrack("", 3, 5, "Escuta ativa", "portal/audio_texto_do_curso_de_capelania/Modulo_3_Capelania_Cemiterial/3-ESCUTA_ATIVA.mp3"),
        CourseAudioTrack("", 3, 6, "Respeito aos ritos", "portal/audio_texto_do_curso_de_capelania/Modulo_3_Capelania_Cemiterial/4-RESPEITO_AOS_DIFERENTES_RITOS_FUNERÁRIOS.mp3"),
        CourseAudioTrack("", 3, 7, "Respeito às crenças", "portal/audio_texto_do_curso_de_capelania/Modulo_3_Capelania_Cemiterial/5-RESPEITO_ÁS_DIFERENTES_CRENÇAS.mp3"),
        CourseAudioTrack("", 3, 8, "Conduta de orações", "portal/audio_texto_do_curso_de_capelania/Modulo_3_Capelania_Cemiterial/6-CONDUTA_DE_ORAÇÕES.mp3"),
        CourseAudioTrack("", 3, 9, "Apoio espiritual", "portal/audio_texto_do_curso_de_capelania/Modulo_3_Capelania_Cemiterial/7-APOIO_ESPIRITUAL_E_HUMANIZADO.mp3"),
        CourseAudioTrack("", 3, 10, "Ética no acompanhamento", "portal/audio_texto_do_curso_de_capelania/Modulo_3_Capelania_Cemiterial/8-ÉTICA_NO_ACOMPANHAMENTO_FAMILIAR.mp3"),
        CourseAudioTrack("m3_material", 3, 11, "Material didático", "portal/audio_texto_do_curso_de_capelania/Modulo_3_Capelania_Cemiterial/MATERIAL_CAPELANIA_VELÓRIO.mp3"),
        CourseAudioTrack("", 3, 12, "BOA PROVA", "portal/audio_texto_do_curso_de_capelania/Boa_prova/Boa_prova.mp3"),
    )

    /** Pasta principal de cada módulo. */
    private val screenFoldersByModule: Map<Int, String> = mapOf(
        1 to "Modulo_1_Capelania_Hospitalar",
        2 to "Modulo_2_Capelania_Prisional",
        3 to "Modulo_3_Capelania_Cemiterial"
    )

    /** Nomes alternativos da pasta de cada módulo, na ordem em que são tentados. */
    private val screenFolderAliasesByModule: Map<Int, List<String>> = mapOf(
        1 to listOf(
            "Módulo_1_Capelania_Hospitalar",
            "Modulo_1_Capelania_Hospitalar"
        ),
        2 to listOf(
            "Módulo_2_Capelania_Prisional",
            "Modulo_2_Capelania_Prisional"
        ),
        3 to listOf(
            "Módulo_3_Capelania_Cemiterial",
            "Modulo_3_Capelania_Cemiterial"
        )
    )

    /**
     * Mapeia as telas 1..N de cada módulo ao id da faixa de áudio.
     * O tamanho de cada lista define o número de telas do módulo.
     */
    private val screenTrackIdsByModule: Map<Int, List<String>> = mapOf(
        1 to listOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", ""),
        2 to listOf("", "", "", "", "", "", "", "", "", "", "", "", ""),
        3 to listOf("", "", "", "", "", "", "", "", "", "")
    )

    /**
     * Returns an empty list for a module with no tracks, such as 4; sortedBy is stable, so tracks
     * sharing an order value keep their list order.
     */
    fun tracksForModule(moduleId: Int): List<CourseAudioTrack> =
        tracks.filter { it.moduleId == moduleId }.sortedBy { it.order }

    /**
     * Only the query is trimmed, not the stored ids; entries whose id is blank can never match, so
     * a blank query returns null, and the first matching entry wins.
     */
    fun findById(id: String): CourseAudioTrack? =
        tracks.firstOrNull { it.id.isNotBlank() && it.id == id.trim() }

    /**
     * Gives 15, 13 and 10 screens for modules 1, 2 and 3, and 0 for any other module, so every
     * range check below rejects all screens of an unknown module.
     */
    fun maxScreensForModule(moduleId: Int): Int = screenTrackIdsByModule[moduleId]?.size ?: 0

    /**
     * Returns only the primary folder, with no aliases, or null for an unknown module.
     */
    fun screenFolderName(moduleId: Int): String? = screenFoldersByModule[moduleId]

    /**
     * Gives an empty list for an unknown module, which makes both candidate-list methods return
     * empty.
     */
    fun screenFolderAliases(moduleId: Int): List<String> =
        screenFolderAliasesByModule[moduleId] ?: emptyList()

    /**
     * Builds a single path from the primary folder and the unpadded number; for example, module 2
     * screen 3 gives audio_texto_do_curso_de_capelania/Modulo_2_Capelania_Prisional/3.txt.
     */
    fun screenTextAssetPath(moduleId: Int, screen: Int): String? {
        // Screens are 1-based and must be no more than the module's screen count, so 0, negatives
        // and screen 16 of module 1 all return null.
        if (screen < 1 || screen > maxScreensForModule(moduleId)) return null
        val folder = screenFoldersByModule[moduleId] ?: return null
        return "audio_texto_do_curso_de_capelania/$folder/$screen.txt"
    }

    /**
     * Lista de candidatos para o .txt da tela, na ordem
     * em que devem ser tentados. Inclui aliases e nomes com/sem zero à
     * esquerda — alinhado com [screenAudioAssetPaths].
     */
    fun screenTextAssetPaths(moduleId: Int, screen: Int): List<String> {
        // Uses the same 1..maxScreensForModule gate as the single-path methods.
        if (screen < 1 || screen > maxScreensForModule(moduleId)) return emptyList()
        val folders = screenFolderAliasesByModule[moduleId] ?: return emptyList()
        // Only one-digit screens get a leading zero: 7 becomes "07", while 12 stays "12".
        val paddedNumber = if (screen < 10) "0$screen" else "$screen"
        val candidates = mutableListOf<String>()
        // Candidates are grouped by alias, unpadded before padded; for module 1 screen 7 the order
        // is Módulo_1_Capelania_Hospitalar/7.txt, then /07.txt, then
        // Modulo_1_Capelania_Hospitalar/7.txt, then /07.txt.
        for (folder in folders) {
            candidates += "audio_texto_do_curso_de_capelania/$folder/$screen.txt"
            // Variante com zero à esquerda
            if (paddedNumber != "$screen") {
                candidates += "audio_texto_do_curso_de_capelania/$folder/$paddedNumber.txt"
            }
        }
        // distinct keeps the first occurrence of each path and their order, so repeated alias
        // names cannot produce repeated attempts.
        return candidates.distinct()
    }

    /**
     * Unlike the text variant, this adds no file extension; it is the bare folder/number path.
     */
    fun screenAudioAssetPath(moduleId: Int, screen: Int): String? {
        if (screen < 1 || screen > maxScreensForModule(moduleId)) return null
        val folder = screenFoldersByModule[moduleId] ?: return null
        return "audio_texto_do_curso_de_capelania/$folder/$screen"
    }

    /**
     * Lista de caminhos candidatos do áudio de
     * uma tela de módulo, na ordem em que devem ser tentados.
     */
    fun screenAudioAssetPaths(moduleId: Int, screen: Int): List<String> {
        // Mirrors screenTextAssetPaths without the .txt suffix, so the two lists have the same
        // length and order for a given module and screen.
        if (screen < 1 || screen > maxScreensForModule(moduleId)) return emptyList()
        val folders = screenFolderAliasesByModule[moduleId] ?: return emptyList()
        // Uses the same padding rule as the text list: 7 becomes "07", while two-digit screens
        // keep their plain number.
        val paddedNumber = if (screen < 10) "0$screen" else "$screen"
        val candidates = mutableListOf<String>()
        // Each alias yields the plain path followed by the zero-padded path when it differs, e.g.
        // …/7 then …/07.
        for (folder in folders) {
            candidates += "audio_texto_do_curso_de_capelania/$folder/$screen"
            // Variante com zero à esquerda
            if (paddedNumber != "$screen") {
                candidates += "audio_texto_do_curso_de_capelania/$folder/$paddedNumber"
            }
        }
        return candidates.distinct()
    }

    /** Faixa associada à tela 1..N do módulo, ou null. */
    fun findFallbackTrackForScreen(moduleId: Int, screen: Int): CourseAudioTrack? {
        // An unknown module returns null before any index is used.
        val ids = screenTrackIdsByModule[moduleId] ?: return null
        // The screen number is converted to a 0-based index; screen 0 or past the list end gives
        // null instead of throwing.
        val trackId = ids.getOrNull(screen - 1) ?: return null
        // A blank id at this position yields null, because findById never matches blank ids.
        return findById(trackId)
    }

    /** Codifica cada segmento (pastas e arquivo) preservando as barras. */
    fun encodeRelativePathSegments(relativePath: String): String {
        // Backslashes become forward slashes and leading slashes are dropped.
        val clean = relativePath.replace('\\', '/').trimStart('/')
        // Empty and blank segments are removed, so "a//b/" becomes the parts "a" and "b".
        val parts = clean.split('/').filter { it.isNotBlank() }
        // URLEncoder uses form encoding, which turns spaces into "+", so those are rewritten as
        // %20. A literal "+" in a name is already "%2B" at that point and is not touched. Accented
        // letters become UTF-8 escapes, e.g. "Ó" becomes "%C3%93".
        return parts.joinToString("/") { segment ->
            URLEncoder.encode(segment, "UTF-8").replace("+", "%20")
        }
    }

    /** Base raiz (sem sufixo api/) derivada da mesma origem de [apiBaseUrl]. */
    fun buildRootBaseUrl(apiBaseUrl: String): String {
        // A blank or whitespace-only input falls back to the built-in API base.
        var root = apiBaseUrl.trim().ifBlank { "https://portal.example/api/" }
        if (root.startsWith("http://portal.example", ignoreCase = true) ||
            root.startsWith("http://www.portal.example", ignoreCase = true)
        ) {
            root = "https://" + root.substring(7)
        }
        if (!root.endsWith("/")) root += "/"
        if (root.endsWith("api/")) {
            // removeSuffix strips "api/" only once.
            root = root.removeSuffix("api/")
        }
        // Re-adds the trailing slash when the removed "api/" was not preceded by one, so the
        // result always ends with "/".
        if (!root.endsWith("/")) root += "/"
        return root
    }

    /**
     * URL direta do arquivo de áudio a partir da raiz do site.
     */
    fun buildDirectUrl(track: CourseAudioTrack, apiBaseUrl: String): String {
        // Joins the root with the track's relativePath, encoded segment by segment; the API suffix
        // is not part of the result.
        return buildRootBaseUrl(apiBaseUrl) + encodeRelativePathSegments(track.relativePath)
    }

    /** Endpoint de streaming em audio.php, com turma e token opcionais. */
    fun buildStreamEndpointUrl(
        track: CourseAudioTrack,
        apiBaseUrl: String,
        sessionCode: String = "",
        accessToken: String = ""
    ): String {
        // Unlike buildRootBaseUrl, this neither trims the input nor falls back when it is blank,
        // and it keeps the api/ segment.
        val api = if (apiBaseUrl.endsWith("/")) apiBaseUrl else "$apiBaseUrl/"
        // The track id is always sent, even when it is blank, in which case the id parameter is
        // empty.
        val sb = StringBuilder()
            .append(api)
            .append("audio.php?action=stream&id=")
            .append(URLEncoder.encode(track.id, "UTF-8"))
        // turma and token are appended only when non-blank, and each is URL-encoded so that "&" or
        // "=" inside them cannot split the query.
        if (sessionCode.isNotBlank()) {
            sb.append("&turma=")
                .append(URLEncoder.encode(sessionCode, "UTF-8"))
        }
        if (accessToken.isNotBlank()) {
            sb.append("&token=")
                .append(URLEncoder.encode(accessToken, "UTF-8"))
        }
        var url = sb.toString()
        if (url.startsWith("http://portal.example", ignoreCase = true)) {
            url = "https://" + url.substring(7)
        }
        return url
    }
}
