/*
 * Pairs a city with its UF and derives a lookup key from the city.
 */
package com.example.core.util

data class CityUfEntry(
    val city: String,
    val uf: String,
    val normalizedCity: String = BrazilianCityDirectory.normalizeCityKey(city),
)
