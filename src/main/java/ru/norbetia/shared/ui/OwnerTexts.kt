/*
 * Holds the fixed Russian texts for the owner summary and front-desk screens: the screen title, a
 * load-error line asking to check the connection and refresh, the logout label, an empty-staff
 * hint, a pointer to the web cabinet, and two onboarding title and text pairs.
 */
package ru.norbetia.shared.ui

/** Texts of the owner and front-desk screens. */
object OC {
    const val title = "Сводка"
    const val summaryError = "Сводка не загрузилась. Проверь связь и обнови."
    const val logout = "Выйти"
    const val staffEmpty = "Пока никто из мастеров не подключился. Выдай им коды — и здесь появятся их смены."
    const val moreWebTitle = "Больше — в веб-кабинете"
    const val moreWebText = "Разборы по мастерам, динамика по неделям и выгрузки — в веб-версии на компьютере."
    const val onboardTitle = "Твой салон — на одном экране"
    const val onboardText = "Кто на смене, сколько записано сегодня и как идут дела по каждой точке."
    const val deskOnboardTitle = "Подсказки для стойки"
    const val deskOnboardText = "Здесь появляются сигналы из кресел: кому предложить запись, допродажу или взять согласие. Отметь, когда сделано."
}
