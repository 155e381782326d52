package ru.norbetia.shared

/** A signal from the feed of the front desk. */
data class FeedSignal(val id: Long, val barber: String, val kind: String, val text: String, val createdAt: String)

/** A master's chair as the last heartbeat left it. */
data class Chair(val barber: String, val state: String, val elapsedS: Int)

enum class FrontDeskActResult { Saved, AlreadyProcessed, Failed }
