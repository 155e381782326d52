/*
 * Builds Russian date labels and month and minute counts from the current date and time in the
 * device's default time zone. Each call reads the clock afresh, so results shift at midnight and
 * month boundaries. Weekday and month names come from lists indexed by ISO number minus one.
 */
package ru.norbetia.shared

import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import kotlinx.datetime.toLocalDateTime
import kotlin.ranges.coerceAtLeast

/** Калькулятор дат. */
object Dates {
    fun today(): LocalDate = Clock.System.todayIn(TimeZone.currentSystemDefault())

    private val weekdaysShort = listOf("пн", "вт", "ср", "чт", "пт", "сб", "вс")
    private val monthsGen = listOf("января", "февраля", "марта", "апреля", "мая", "июня",
        "июля", "августа", "сентября", "октября", "ноября", "декабря")
    val monthsNom = listOf("январь", "февраль", "март", "апрель", "май", "июнь",
        "июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь")

    /**
     * isoDayNumber runs from 1 for Monday to 7 for Sunday, so subtracting one indexes the
     * seven-entry list.
     */
    fun weekdayShort(d: LocalDate): String = weekdaysShort[d.dayOfWeek.isoDayNumber - 1]
    fun todayStr(): String { val d = today(); return "${weekdayShort(d)}, ${d.dayOfMonth} ${monthsGen[d.monthNumber - 1]}" }
    /**
     * Any parse failure returns the input string unchanged instead of throwing.
     */
    fun dayStrIso(iso: String): String = runCatching {
        val d = LocalDate.parse(iso); "${weekdayShort(d)}, ${d.dayOfMonth} ${monthsGen[d.monthNumber - 1]}"
    }.getOrDefault(iso)
    /** Текущий месяц в формате YYYY-MM. */
    fun currentMonthIso(): String = today().toString().substring(0, 7)
    fun todayIso(): String = today().toString()
    fun yesterdayIso(): String = today().minus(1, DateTimeUnit.DAY).toString()
    /**
     * The last day comes from the first of next month minus one day, and today is counted; on the
     * 30th of a 31-day month this gives 2.
     */
    fun daysLeftInMonth(): Int { val t = today(); return LocalDate(t.year, t.monthNumber, 1).plus(1, DateTimeUnit.MONTH).minus(1, DateTimeUnit.DAY).dayOfMonth - t.dayOfMonth + 1 }
    /** Сколько месяцев прошло с месяца ym (YYYY-MM). 0 — текущий месяц, 1 — прошлый. */
    fun monthsSince(ym: String): Int = runCatching {
        // A month later than the current one clamps to 0, and malformed input also yields 0.
        val y = ym.substring(0, 4).toInt(); val m = ym.substring(5, 7).toInt(); val t = today()
        (((t.year - y) * 12 + (t.monthNumber - m)).coerceAtLeast(0))
    }.getOrDefault(0)
    fun etaMonthLabel(monthsAhead: Int): String {
        // Starting from the first day keeps adding months from landing on a day the target month
        // lacks.
        val eta = LocalDate(today().year, today().monthNumber, 1).plus(monthsAhead, DateTimeUnit.MONTH)
        return "${monthsNom[eta.monthNumber - 1]} ${eta.year}"
    }
    /** Минуты с начала суток по времени устройства. */
    fun nowMinutesOfDay(): Int {
        val t = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).time
        return t.hour * 60 + t.minute
    }
    /** Задержка пуша вечернего разбора до 21:00; если уже 20:15 или позже — через 45 мин. */
    fun reviewPushDelayMinutes(): Int { val target = 21 * 60; val now = nowMinutesOfDay(); return if (now >= target - 45) 45 else target - now }
}
