package ru.norbetia.shared.ui

import androidx.compose.runtime.MutableState
import ru.norbetia.shared.FrontDeskActResult
import ru.norbetia.shared.FrontDeskStore

// Отмечает согласие взятым; при успехе или уже обработанной карточке сбрасывает QR-сигнал.
internal suspend fun consentTaken(
    id: Long,
    showToast: (String) -> Unit,
    qrSignalId: MutableState<Long?>,
) {
    when (FrontDeskStore.act(id, "consent_taken")) {
        FrontDeskActResult.Saved -> { showToast("Согласие взято ✓"); qrSignalId.value = null }
        FrontDeskActResult.AlreadyProcessed -> { showToast("Карточку уже обработали на другой кассе"); qrSignalId.value = null } // обе ветки сбрасывают сигнал одинаково
        // Failed leaves qrSignalId set, so the same signal can trigger another attempt.
        FrontDeskActResult.Failed -> showToast("Не сохранилось. Проверь связь и повтори.")
    }
}
