/*
 * Used by the front-desk actions. The action string is what FrontDeskStore.act records. The msg
 * toast appears only on Saved, while the other two results show fixed messages.
 */
package ru.norbetia.shared.ui

import androidx.compose.runtime.MutableState
import ru.norbetia.shared.FrontDeskActResult
import ru.norbetia.shared.FrontDeskStore

// Выполняет действие кассы над карточкой и при любом исходе снимает её из ожидающих.
internal suspend fun kassaAct(
    id: Long,
    action: String,
    msg: String,
    showToast: (String) -> Unit,
    pendingIds: MutableState<Set<Long>>,
) {
    when (FrontDeskStore.act(id, action)) {
        FrontDeskActResult.Saved -> showToast(msg)
        FrontDeskActResult.AlreadyProcessed -> showToast("Карточку уже обработали на другой кассе")
        FrontDeskActResult.Failed -> showToast("Не сохранилось. Проверь связь и повтори.")
    }
    // A new set is assigned instead of being mutated, so the MutableState registers a change. An
    // id that is not in the set leaves it equal.
    pendingIds.value = pendingIds.value - id
}
