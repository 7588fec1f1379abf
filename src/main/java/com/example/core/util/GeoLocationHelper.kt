/*
 * Turns a Brazilian address into latitude/longitude with the platform Geocoder. The non-blank
 * parts are joined into one query ("street, number, neighbourhood, city - UF, CEP, Brasil") and
 * the first match is taken. No geocoder on the device, no match or a geocoder error all give null.
 */
package com.example.core.util

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import java.io.IOException
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object GeoLocationHelper {

    /** Makes the Geocoder of each lookup: a pt-BR platform Geocoder. */
    var newGeocoder: (Context) -> Geocoder = { Geocoder(it, Locale("pt", "BR")) }

    /** Returns (latitude, longitude) of the address, or null. */
    suspend fun geocodeAddress(
        context: Context,
        cep: String,
        street: String,
        number: String,
        neighborhood: String,
        city: String,
        uf: String
    ): Pair<Double, Double>? {
        if (!Geocoder.isPresent()) return null
        val geocoder = newGeocoder(context)
        val query = listOf(listOf(street, number).filter { it.isNotBlank() }.joinToString(", "), neighborhood,
            listOf(city, uf).filter { it.isNotBlank() }.joinToString(" - "), cep, "Brasil")
            .filter { it.isNotBlank() }
            .joinToString(", ")
        val address: Address? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            suspendCancellableCoroutine { cont ->
                geocoder.getFromLocationName(query, 1, object : Geocoder.GeocodeListener {
                    override fun onGeocode(addresses: MutableList<Address>) = cont.resume(addresses.firstOrNull())
                    override fun onError(errorMessage: String?) = cont.resume(null)
                })
            }
        } else {
            // The blocking call does network work, so it runs off the caller's thread.
            withContext(Dispatchers.IO) {
                @Suppress("DEPRECATION")
                try { geocoder.getFromLocationName(query, 1)?.firstOrNull() } catch (e: IOException) { null }
            }
        }
        return address?.let { it.latitude to it.longitude }
    }
}
