/*
 * Holds the data for one client appointment entry.
 */
package ru.norbetia.shared.ui

/**
 * Optional fields default to empty strings or lists.
 */
data class TodayClient(
    val time: String,
    val name: String,
    val service: String,
    val kind: String,
    val lastSeen: String = "",
    val params: String = "",
    val product: String = "",
    val topic: String = "",
    val dateNote: String = "",
    val clientId: String = "",
    val lastPhotoUrl: String = "",
    val chips: List<TodayChip> = emptyList(),
    val history: List<Pair<String, String>> = emptyList(),
)
