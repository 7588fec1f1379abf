/*
 * Keeps an in-memory directory of Brazilian municipalities paired with their two-letter state code
 * (UF), keyed by an accent-free uppercase form of the name, and uses it to answer lookups,
 * autocomplete suggestions and city/UF checks. It starts from a bundled list, so lookups work
 * before any load. ensureIbgeLoadedAsync then merges a full list, taken from a SharedPreferences
 * cache or from the IBGE localities service. Every merge rebuilds two views together:
 * directoryByKey, which maps a normalized name to its entries, and directoryList, which holds all
 * entries sorted by normalized name. Once the flag says a full list is in place, later loads are
 * skipped for the rest of the process.
 */
package com.example.core.util

import android.content.Context
import java.text.Normalizer
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

internal object BrazilianCityDirectory {
    private const val PREFS_NAME = "icbm_ibge_cities_cache_v1"
    private const val KEY_JSON = "municipalities_compact_v1"
    private const val KEY_UPDATED_AT = "updated_at_ms"
    /**
     * This works out to 24 × 60 × 60 × 1000 × 30 = 2,592,000,000 ms. A cache younger than this
     * stops the network fetch; an older one is still merged and then refetched.
     */
    private const val CACHE_TTL_MS = 24L * 60L * 60L * 1000L * 30L // 30 dias
    private const val IBGE_URL = "https://servicodados.ibge.gov.br/api/v1/localidades/municipios?orderBy=nome"

    /**
     * Set only after a fresh cache, or a fetch with more than 1000 entries, has been merged. It is
     * never reset, so it holds for the process lifetime, while the preferences cache outlives the
     * process.
     */
    private val ibgeLoaded = AtomicBoolean(false)

    /**
     * Built lazily on the first network fetch. The connect and read timeouts bound how long a load
     * can block its IO thread, and any failure of the call is absorbed by runCatching in
     * ensureIbgeLoadedAsync.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and this pattern
     * matches those marks so they can be removed.
     */
    private val diacriticsRegex = "\\p{InCombiningDiacriticalMarks}+".toRegex()
    private val multiSpaceRegex = "\\s+".toRegex()

    /**
     * Produces the key shared by the index, suggestions and validation. For example, "  São
     * Paulo " is trimmed, loses its tilde after NFD to become "Sao   Paulo", has the run of spaces
     * collapsed to "Sao Paulo", and is uppercased to "SAO PAULO". A blank input yields an empty
     * key, which callers treat as no match.
     */
    fun normalizeCityKey(raw: String): String {
        val noAccents = Normalizer.normalize(raw.trim(), Normalizer.Form.NFD)
            .replace(diacriticsRegex, "")
        return noAccents.replace(multiSpaceRegex, " ").trim().uppercase()
    }

    // Grandes cidades + municípios com nomes que se repetem entre UFs.
    private val bundledCities = listOf(
        "Rio Branco" to "AC", "Cruzeiro do Sul" to "AC", "Sena Madureira" to "AC",
        "Tarauacá" to "AC", "Feijó" to "AC",
        "Maceió" to "AL", "Arapiraca" to "AL", "Rio Largo" to "AL", "Palmeira dos Índios" to "AL", "Penedo" to "AL", "União dos Palmares" to "AL",
        "Macapá" to "AP", "Santana" to "AP", "Laranjal do Jari" to "AP", "Oiapoque" to "AP",
        "Manaus" to "AM", "Parintins" to "AM", "Itacoatiara" to "AM", "Manacapuru" to "AM", "Coari" to "AM", "Tefé" to "AM", "Tabatinga" to "AM",
        "Salvador" to "BA", "Feira de Santana" to "BA", "Vitória da Conquista" to "BA", "Camaçari" to "BA", "Juazeiro" to "BA",
        "Itabuna" to "BA", "Ilhéus" to "BA", "Lauro de Freitas" to "BA", "Teixeira de Freitas" to "BA", "Jequié" to "BA", "Barreiras" to "BA", "Alagoinhas" to "BA", "Porto Seguro" to "BA", "Simões Filho" to "BA", "Paulo Afonso" to "BA", "Eunápolis" to "BA", "Santo Antônio de Jesus" to "BA", "Valença" to "BA", "Jacobina" to "BA", "Luís Eduardo Magalhães" to "BA", "Senhor do Bonfim" to "BA", "Irecê" to "BA", "Serrinha" to "BA", "Guanambi" to "BA",
        "Fortaleza" to "CE", "Caucaia" to "CE", "Juazeiro do Norte" to "CE", "Maracanaú" to "CE", "Sobral" to "CE", "Crato" to "CE", "Itapipoca" to "CE", "Maranguape" to "CE", "Iguatu" to "CE", "Quixadá" to "CE", "Pacajus" to "CE",
        "Brasília" to "DF",
        "Vitória" to "ES", "Vila Velha" to "ES", "Serra" to "ES", "Cariacica" to "ES", "Cachoeiro de Itapemirim" to "ES", "Linhares" to "ES", "São Mateus" to "ES", "Guarapari" to "ES", "Colatina" to "ES", "Aracruz" to "ES",
        "Goiânia" to "GO", "Aparecida de Goiânia" to "GO", "Anápolis" to "GO", "Rio Verde" to "GO", "Águas Lindas de Goiás" to "GO", "Luziânia" to "GO", "Valparaíso de Goiás" to "GO", "Trindade" to "GO", "Formosa" to "GO", "Catalão" to "GO", "Itumbiara" to "GO", "Jataí" to "GO", "Senador Canedo" to "GO", "Caldas Novas" to "GO",
        "São Luís" to "MA", "Imperatriz" to "MA", "São José de Ribamar" to "MA", "Timon" to "MA", "Caxias" to "MA", "Paço do Lumiar" to "MA", "Codó" to "MA", "Açailândia" to "MA", "Bacabal" to "MA", "Balsas" to "MA",
        "Cuiabá" to "MT", "Várzea Grande" to "MT", "Rondonópolis" to "MT", "Sinop" to "MT", "Tangará da Serra" to "MT", "Cáceres" to "MT", "Sorriso" to "MT", "Lucas do Rio Verde" to "MT", "Primavera do Leste" to "MT", "Barra do Garças" to "MT",
        "Campo Grande" to "MS", "Dourados" to "MS", "Três Lagoas" to "MS", "Corumbá" to "MS", "Ponta Porã" to "MS", "Naviraí" to "MS", "Nova Andradina" to "MS", "Aquidauana" to "MS",
        "Belo Horizonte" to "MG", "Uberlândia" to "MG", "Contagem" to "MG", "Juiz de Fora" to "MG", "Betim" to "MG", "Montes Claros" to "MG", "Ribeirão das Neves" to "MG", "Uberaba" to "MG", "Governador Valadares" to "MG", "Ipatinga" to "MG", "Sete Lagoas" to "MG", "Divinópolis" to "MG", "Santa Luzia" to "MG", "Ibirité" to "MG", "Poços de Caldas" to "MG", "Patos de Minas" to "MG", "Pouso Alegre" to "MG", "Teófilo Otoni" to "MG", "Barbacena" to "MG", "Varginha" to "MG", "Conselheiro Lafaiete" to "MG", "Vespasiano" to "MG", "Araguari" to "MG", "Itabira" to "MG", "Passos" to "MG", "Muriaé" to "MG", "Araxá" to "MG", "Lavras" to "MG", "Ouro Preto" to "MG", "Viçosa" to "MG", "Ituiutaba" to "MG",
        "Belém" to "PA", "Ananindeua" to "PA", "Santarém" to "PA", "Marabá" to "PA", "Parauapebas" to "PA", "Castanhal" to "PA", "Abaetetuba" to "PA", "Cametá" to "PA", "Bragança" to "PA", "Altamira" to "PA", "Tucuruí" to "PA", "Barcarena" to "PA", "Itaituba" to "PA", "Paragominas" to "PA", "Redenção" to "PA",
        "João Pessoa" to "PB", "Campina Grande" to "PB", "Santa Rita" to "PB", "Patos" to "PB", "Bayeux" to "PB", "Sousa" to "PB", "Cabedelo" to "PB", "Cajazeiras" to "PB",
        "Curitiba" to "PR", "Londrina" to "PR", "Maringá" to "PR", "Ponta Grossa" to "PR", "Cascavel" to "PR", "São José dos Pinhais" to "PR", "Foz do Iguaçu" to "PR", "Colombo" to "PR", "Guarapuava" to "PR", "Paranaguá" to "PR", "Araucária" to "PR", "Toledo" to "PR", "Apucarana" to "PR", "Pinhais" to "PR", "Campo Largo" to "PR", "Arapongas" to "PR", "Umuarama" to "PR", "Cambé" to "PR",
        "Recife" to "PE", "Jaboatão dos Guararapes" to "PE", "Olinda" to "PE", "Caruaru" to "PE", "Petrolina" to "PE", "Paulista" to "PE", "Cabo de Santo Agostinho" to "PE", "Camaragibe" to "PE", "Garanhuns" to "PE", "Vitória de Santo Antão" to "PE", "Igarassu" to "PE", "São Lourenço da Mata" to "PE",
        "Teresina" to "PI", "Parnaíba" to "PI", "Picos" to "PI", "Piripiri" to "PI", "Floriano" to "PI", "Bom Jesus" to "PI",
        "Rio de Janeiro" to "RJ", "São Gonçalo" to "RJ", "Duque de Caxias" to "RJ", "Nova Iguaçu" to "RJ", "Niterói" to "RJ", "Belford Roxo" to "RJ", "Campos dos Goytacazes" to "RJ", "São João de Meriti" to "RJ", "Petrópolis" to "RJ", "Volta Redonda" to "RJ", "Macaé" to "RJ", "Magé" to "RJ", "Itaboraí" to "RJ", "Cabo Frio" to "RJ", "Angra dos Reis" to "RJ", "Nova Friburgo" to "RJ", "Barra Mansa" to "RJ", "Teresópolis" to "RJ", "Mesquita" to "RJ", "Nilópolis" to "RJ", "Maricá" to "RJ", "Queimados" to "RJ", "Resende" to "RJ", "Araruama" to "RJ", "Rio das Ostras" to "RJ",
        "Natal" to "RN", "Mossoró" to "RN", "Parnamirim" to "RN", "São Gonçalo do Amarante" to "RN", "Macaíba" to "RN", "Ceará-Mirim" to "RN",
        "Porto Alegre" to "RS", "Caxias do Sul" to "RS", "Canoas" to "RS", "Pelotas" to "RS", "Santa Maria" to "RS", "Gravataí" to "RS", "Viamão" to "RS", "Novo Hamburgo" to "RS", "São Leopoldo" to "RS", "Rio Grande" to "RS", "Alvorada" to "RS", "Passo Fundo" to "RS", "Sapucaia do Sul" to "RS", "Uruguaiana" to "RS", "Santa Cruz do Sul" to "RS", "Cachoeirinha" to "RS", "Bagé" to "RS", "Bento Gonçalves" to "RS", "Erechim" to "RS", "Lajeado" to "RS",
        "Porto Velho" to "RO", "Ji-Paraná" to "RO", "Ariquemes" to "RO", "Vilhena" to "RO", "Cacoal" to "RO",
        "Boa Vista" to "RR", "Rorainópolis" to "RR", "Caracaraí" to "RR",
        "Florianópolis" to "SC", "Joinville" to "SC", "Blumenau" to "SC", "São José" to "SC", "Chapecó" to "SC", "Itajaí" to "SC", "Criciúma" to "SC", "Jaraguá do Sul" to "SC", "Palhoça" to "SC", "Lages" to "SC", "Balneário Camboriú" to "SC", "Brusque" to "SC", "Tubarão" to "SC",
        "São Paulo" to "SP", "Guarulhos" to "SP", "Campinas" to "SP", "São Bernardo do Campo" to "SP", "Santo André" to "SP", "Osasco" to "SP", "São José dos Campos" to "SP", "Ribeirão Preto" to "SP", "Sorocaba" to "SP", "Mauá" to "SP", "São José do Rio Preto" to "SP", "Mogi das Cruzes" to "SP", "Santos" to "SP", "Diadema" to "SP", "Jundiaí" to "SP", "Piracicaba" to "SP", "Carapicuíba" to "SP", "Bauru" to "SP", "Itaquaquecetuba" to "SP", "São Vicente" to "SP", "Franca" to "SP", "Praia Grande" to "SP", "Guarujá" to "SP", "Taubaté" to "SP", "Limeira" to "SP", "Suzano" to "SP", "Taboão da Serra" to "SP", "Sumaré" to "SP", "Barueri" to "SP", "Embu das Artes" to "SP", "Indaiatuba" to "SP", "Cotia" to "SP", "São Carlos" to "SP", "Americana" to "SP", "Itapevi" to "SP", "Marília" to "SP", "Araraquara" to "SP", "Presidente Prudente" to "SP", "Jacareí" to "SP", "Hortolândia" to "SP", "Rio Claro" to "SP", "Araçatuba" to "SP", "Ferraz de Vasconcelos" to "SP", "Santa Bárbara d'Oeste" to "SP", "Itapecerica da Serra" to "SP", "Francisco Morato" to "SP", "Itu" to "SP", "Bragança Paulista" to "SP", "Pindamonhangaba" to "SP", "São Caetano do Sul" to "SP", "Botucatu" to "SP", "Atibaia" to "SP", "Santana de Parnaíba" to "SP", "Mogi Guaçu" to "SP", "Jaú" to "SP", "Araras" to "SP", "Cubatão" to "SP", "Catanduva" to "SP", "Sertãozinho" to "SP",
        "Aracaju" to "SE", "Nossa Senhora do Socorro" to "SE", "Lagarto" to "SE", "Itabaiana" to "SE", "São Cristóvão" to "SE",
        "Palmas" to "TO", "Araguaína" to "TO", "Gurupi" to "TO", "Porto Nacional" to "TO",
        // Nomes repetidos entre UFs:
        "Bom Jesus" to "RS", "Bom Jesus" to "PB", "Bom Jesus" to "RN", "Bom Jesus" to "SC",
        "Santa Cruz" to "RN", "Santa Cruz" to "PB", "Santa Cruz" to "PE",
        "Cruzeiro" to "SP", "Itaguaí" to "RJ", "Valença" to "RJ", "Campo Largo" to "AL",
        "Vera Cruz" to "BA", "Vera Cruz" to "SP", "Vera Cruz" to "RS", "Vera Cruz" to "RN"
    )

    /**
     * Groups entries by normalized name and drops any with a blank city or with a UF that
     * BrazilianValidators.isValidUf rejects. Each kept entry is rebuilt with the trimmed city, the
     * uppercased UF and its computed key. The linked map keeps keys in first-seen order, and each
     * key's entries keep insertion order, so the bundled key "BOM JESUS" lists PI first, then RS,
     * PB, RN and SC.
     */
    private fun buildIndex(entries: List<CityUfEntry>): Map<String, List<CityUfEntry>> {
        val grouped = linkedMapOf<String, LinkedHashSet<CityUfEntry>>()
        entries.forEach { entry ->
            val uf = entry.uf.trim().uppercase()
            // The UF is uppercased before validation, so "rn" is accepted as "RN".
            if (entry.city.isBlank() || !BrazilianValidators.isValidUf(uf)) return@forEach
            val normalized = CityUfEntry(
                city = entry.city.trim(),
                uf = uf,
                normalizedCity = normalizeCityKey(entry.city)
            )
            // Because each key holds a LinkedHashSet, rebuilt copies that CityUfEntry equality
            // treats as equal are kept once. A cache or download that repeats bundled cities
            // therefore does not double them.
            grouped.getOrPut(normalized.normalizedCity) { linkedSetOf() }.add(normalized)
        }
        // The sets are copied to lists, so the returned map does not share the working sets.
        return grouped.mapValues { (_, value) -> value.toList() }
    }

    @Volatile
    private var directoryList: List<CityUfEntry> = buildIndex(
        bundledCities.map { pair -> CityUfEntry(city = pair.first, uf = pair.second) }
    ).values.flatten().sortedBy { it.normalizedCity }

    /**
     * Re-indexes the already normalized list to give the map used for exact lookups. mergeEntries
     * always replaces it together with directoryList.
     */
    @Volatile
    private var directoryByKey: Map<String, List<CityUfEntry>> = buildIndex(directoryList)

    /**
     * Builds a fresh union of the current and new entries and swaps in new references rather than
     * mutating the old collections. Readers that already took the previous list or map keep
     * iterating it unchanged. An empty input leaves both views untouched.
     */
    private fun mergeEntries(newEntries: List<CityUfEntry>) {
        if (newEntries.isEmpty()) return
        // Current entries go in first, so for a key present in both, the existing entries stay
        // ahead of the new ones.
        val base = LinkedHashSet<CityUfEntry>(directoryList.size + newEntries.size)
        base.addAll(directoryList)
        base.addAll(newEntries)
        val index = buildIndex(base.toList())
        directoryByKey = index
        directoryList = index.values.flatten().sortedBy { it.normalizedCity }
    }

    /**
     * Runs on Dispatchers.IO because it reads preferences and makes a blocking HTTP call. It
     * returns at once if already loaded. Otherwise it merges the cached list and stops if that
     * cache is younger than CACHE_TTL_MS; if not, it downloads, merges and persists. A stale cache
     * still enlarges the directory before the download is tried, and a failed download leaves
     * whatever was already merged.
     */
    suspend fun ensureIbgeLoadedAsync(context: Context) {
        withContext(Dispatchers.IO) {
            if (ibgeLoaded.get()) return@withContext

            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val cachedRaw = prefs.getString(KEY_JSON, null)
            val updatedAt = prefs.getLong(KEY_UPDATED_AT, 0L)
            // A missing or blank cache, or one that parses to no entries, goes straight to the
            // download.
            if (!cachedRaw.isNullOrBlank()) {
                val cachedEntries = parseCompactCache(cachedRaw)
                if (cachedEntries.isNotEmpty()) {
                    mergeEntries(cachedEntries)
                    // A missing timestamp reads as 0, which makes the age huge, so such a cache
                    // always counts as stale.
                    val fresh = (System.currentTimeMillis() - updatedAt) < CACHE_TTL_MS
                    if (fresh) {
                        ibgeLoaded.set(true)
                        return@withContext
                    }
                }
            }

            // Atualiza em background sem travar UI. Mantém fallback local caso IBGE esteja indisponível.
            runCatching {
                // This runs inside runCatching, so any network, I/O or JSON exception ends the
                // attempt silently without setting the flag, and the next call retries.
                val request = Request.Builder()
                    .url(IBGE_URL)
                    .header("Accept", "application/json")
                    .header("User-Agent", "Capelania-Android/1.11 (contato@app.example)")
                    .get()
                    .build()
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use
                    val body = response.body?.string().orEmpty()
                    if (body.isBlank()) return@use
                    // The body must be a JSON array of municipality objects; any other body throws
                    // here and is absorbed by runCatching.
                    val array = JSONArray(body)
                    val entries = ArrayList<CityUfEntry>(array.length())
                    // Pre-sizes the compact cache text at about 22 characters per municipality;
                    // the builder grows if that estimate is short.
                    val builder = StringBuilder(array.length() * 22)
                    for (i in 0 until array.length()) {
                        val item = array.optJSONObject(i) ?: continue
                        val city = item.optString("nome", "").trim()
                        // The UF is read from the item's microrregiao → mesorregiao → UF → sigla
                        // path and is used only if it has exactly two characters. Otherwise it
                        // falls back to regiao-imediata → regiao-intermediaria → UF → sigla. An
                        // absent path gives an empty string, which then fails validation.
                        val uf = item.optJSONObject("microrregiao")
                            ?.optJSONObject("mesorregiao")
                            ?.optJSONObject("UF")
                            ?.optString("sigla", "")
                            ?.trim()?.uppercase()
                            ?.takeIf { it.length == 2 }
                            ?: item.optJSONObject("regiao-imediata")
                                ?.optJSONObject("regiao-intermediaria")
                                ?.optJSONObject("UF")
                                ?.optString("sigla", "")
                                ?.trim()?.uppercase()
                                .orEmpty()
                        // An item without a usable name or UF is left out of both the entry list
                        // and the cache text, so the two stay in step.
                        if (city.isBlank() || !BrazilianValidators.isValidUf(uf)) continue
                        entries += CityUfEntry(city = city, uf = uf)
                        // Writes one "City|UF" line per entry, separated by newlines, which is the
                        // form parseCompactCache reads back.
                        if (builder.isNotEmpty()) builder.append('\n')
                        builder.append(city).append('|').append(uf)
                    }
                    // The download is merged, cached and marked complete only when it holds more
                    // than 1000 valid municipalities. A smaller result is discarded as a whole,
                    // and the next call tries again.
                    if (entries.size > 1000) {
                        mergeEntries(entries)
                        // apply() writes asynchronously; the timestamp stored here is what later
                        // calls compare against CACHE_TTL_MS.
                        prefs.edit()
                            .putString(KEY_JSON, builder.toString())
                            .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
                            .apply()
                        ibgeLoaded.set(true)
                    }
                }
            }
        }
    }

    /**
     * Reads the cache text written by ensureIbgeLoadedAsync, one "City|UF" pair per line; 5600 is
     * only the initial list capacity.
     */
    private fun parseCompactCache(compact: String): List<CityUfEntry> {
        val out = ArrayList<CityUfEntry>(5600)
        compact.lineSequence().forEach { line ->
            val sep = line.lastIndexOf('|')
            // Rejects lines with no bar (-1), an empty city (bar at 0), or fewer than two
            // characters after the bar. For example, "Natal|RN" has its bar at 5 and length 8, so
            // 5 + 3 = 8 passes, while "Natal|R" (length 7) is dropped.
            if (sep <= 0 || sep + 3 > line.length) return@forEach
            val city = line.substring(0, sep).trim()
            val uf = line.substring(sep + 1).trim().uppercase()
            if (city.isNotBlank() && BrazilianValidators.isValidUf(uf)) {
                out += CityUfEntry(city = city, uf = uf)
            }
        }
        return out
    }

    /**
     * Returns every entry whose normalized name equals the query's, so differences in accents and
     * case still match: "sao paulo" finds "São Paulo"/SP. A repeated name returns several UFs, and
     * an unknown or blank name returns an empty list.
     */
    fun resolveUfsForCity(city: String): List<CityUfEntry> {
        val key = normalizeCityKey(city)
        if (key.isBlank()) return emptyList()
        return directoryByKey[key].orEmpty()
    }

    /**
     * Busca de cidades pelo nome normalizado.
     *
     * Ordem:
     * 1) match exato normalizado,
     * 2) nomes que começam com a consulta,
     * 3) nomes que contêm a consulta,
     * 4) limitado a [limit] resultados.
     */
    fun suggestCities(query: String, limit: Int = 8): List<CityUfEntry> {
        // The query is normalized the same way as stored names, so "sao j" becomes "SAO J" and
        // matches the prefixes of "São José"/SC and "São José dos Campos"/SP.
        val key = normalizeCityKey(query)
        // One-character and blank queries return an empty list.
        if (key.length < 2) return emptyList()

        val exact = directoryByKey[key].orEmpty()
        // The three groups cannot overlap: prefix matches exclude the exact key, and substring
        // matches exclude prefix matches. Each group keeps directoryList's sorted order.
        val startsWith = directoryList.filter { it.normalizedCity.startsWith(key) && it.normalizedCity != key }
        // Substring matches start at three characters. With "SA", only exact and prefix matches
        // count, while "CRUZ" also brings in "SANTA CRUZ" and "VERA CRUZ" after the "CRUZEIRO"
        // prefix matches.
        val contains = if (key.length >= 3) {
            directoryList.filter { it.normalizedCity.contains(key) && !it.normalizedCity.startsWith(key) }
        } else {
            emptyList()
        }
        // Concatenating the groups keeps their priority, distinct drops repeats, and take cuts the
        // result at limit; a limit of 0 gives an empty list.
        return (exact + startsWith + contains)
            .distinct()
            .take(limit)
    }

    /**
     * Checks a user's city and UF against the directory. With the bundled data, ("Natal", "rn")
     * gives ExactMatch, and ("Natal", "SP") gives Mismatch with expectedUfs [RN]. ("Bom Jesus", "")
     * gives Ambiguous with its five entries, while ("Natal", "") gives ExactMatch because only one
     * UF exists.
     */
    fun validateCityUfPair(city: String, uf: String): CityUfValidation {
        val cleanCity = city.trim()
        val cleanUf = uf.trim().uppercase()
        val matches = resolveUfsForCity(cleanCity)
        // The city is checked first, so an unknown name yields UnknownCity whatever UF was
        // entered.
        if (matches.isEmpty()) return CityUfValidation.UnknownCity

        val exact = matches.firstOrNull { it.uf.equals(cleanUf, ignoreCase = true) }
        if (exact != null) return CityUfValidation.ExactMatch(exact)

        // Only a two-character UF counts as an entered state. A blank or wrong-length UF is
        // treated as missing, so the city alone decides the result.
        return if (cleanUf.length == 2) {
            CityUfValidation.Mismatch(
                city = cleanCity,
                providedUf = cleanUf,
                expectedUfs = matches.map { it.uf }.distinct()
            )
        } else {
            // When the city has several candidate UFs and no usable UF was entered, the caller
            // receives all of them to choose from.
            if (matches.size == 1) CityUfValidation.ExactMatch(matches.first()) else CityUfValidation.Ambiguous(matches)
        }
    }
}
