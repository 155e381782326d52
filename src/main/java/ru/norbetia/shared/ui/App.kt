/*
 * Builds the app's root and main screen in Compose, choosing a flow from the stored token and
 * role. BarberApp shows the connect screen until a token exists, then a role-specific onboarding
 * screen and app. Each logout lambda clears Prefs and resets the onboarded and welcomed flags,
 * which sends the user back to the start. MainScreen keeps the selected tab as an index that
 * drives both the content and the bottom dock. Toasts, the end-of-shift summary and the growth
 * banner are layered over the tab content, and two of them hide themselves through generation
 * counters.
 */
package ru.norbetia.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.TrackChanges
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.norbetia.shared.Api
import ru.norbetia.shared.C
import ru.norbetia.shared.PlatformDeps
import ru.norbetia.shared.Prefs

/**
 * Root composable; the token is read once into both flags, so a stored session skips connect and
 * welcome and goes straight to the role's app.
 */
@Composable
fun BarberApp(deps: PlatformDeps, initialTab: Int = 0) {
    // Скин из настроек применяется один раз при первом построении.
    remember { applySkin(skinById(Prefs.skinId)) }
    val skin = S
    // Статус-бар/хром — синхронно со сменой скина.
    LaunchedEffect(skin.dark) { deps.onSkinChanged(skin.dark) }
    // Онбординг только при отсутствии токена.
    var onboarded by remember { mutableStateOf(Prefs.token.isNotBlank()) }
    // Приветствие — только после входа, не при продолжении сеанса.
    var welcomed by remember { mutableStateOf(Prefs.token.isNotBlank()) }
    // Роль: после входа сверяем её с бэком и переключаем флоу, если она сменилась.
    var roleKey by remember(onboarded) { mutableStateOf(Prefs.role) }
    // Runs on first composition and again whenever onboarded flips. When refreshRole returns true,
    // roleKey is re-read so the when below recomposes with the new Prefs.role.
    LaunchedEffect(onboarded) {
        if (onboarded && Api.refreshRole(Prefs.serverUrl, Prefs.token)) roleKey = Prefs.role
    }

    // The branches test Prefs.role directly; roleKey only gates them on a non-empty value and
    // forces the recomposition. Any role other than front_desk or owner falls through to the
    // master flow.
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    0f to S.bgHi, 0.6f to S.bg, 1f to S.bg,
                )
            )
    ) {
        // 3 ветки: мастер, владелец, администратор — каждая со своим приветствием.
        when {
            // Checked first, so a missing token always wins over any stored role. Setting
            // onboarded also recreates roleKey, because it is remembered with onboarded as its
            // key.
            !onboarded -> ConnectScreen(onDone = { onboarded = true })
            // Администратор (ресепшн) — свой флоу вместо мастерского.
            roleKey.isNotEmpty() && Prefs.role == "front_desk" -> {
                // Front-desk logout stops the shift only if it is running, stops duty, and resets
                // the role to master before clearing both flags.
                if (!welcomed) RoleOnboarding(onEnter = { welcomed = true })
                else FrontDeskApp(
                    deps,
                    initialTab = initialTab,
                    onLogout = {
                        if (deps.shift.running.value) deps.shift.stop()
                        deps.duty.stop()
                        Prefs.token = ""; Prefs.role = "master"
                        onboarded = false; welcomed = false
                    },
                )
            }
            // Владелец — свой флоу.
            roleKey.isNotEmpty() && Prefs.role == "owner" -> {
                // Owner logout clears only the token and role, not barber or shop.
                if (!welcomed) OwnerOnboarding(onEnter = { welcomed = true })
                else OwnerApp(onLogout = {
                    Prefs.token = ""; Prefs.role = "master"
                    onboarded = false; welcomed = false
                })
            }
            // Мастер.
            !welcomed -> WelcomeScreen(onDone = { welcomed = true })
            else -> MainScreen(deps, initialTab = initialTab, onLogout = {
                Prefs.token = ""
                Prefs.barber = ""
                Prefs.shop = ""
                Prefs.role = "master"
                Prefs.pendingShiftWrap = false
                onboarded = false
                welcomed = false
            })
        }
    }
}

/**
 * The tab index is the route: index 0 is the shift screen, 1 Today, 2 Review, 3 Goal and 4 Profile
 * or Awards.
 */
@Composable
private fun MainScreen(deps: PlatformDeps, initialTab: Int = 0, onLogout: () -> Unit) {
    // Read from initialTab only on first composition; later changes to the parameter do not move
    // the selection.
    var tab by remember { mutableIntStateOf(initialTab) }
    // On dental only the dock hides tabs 1 and 3. The content when can still show them if tab is
    // set to 1, as onGoToday does.
    val dental = S.dental
    // Dock — тот же порядок, что вкладки C.tabs (индекс = роут).
    // На dental первая вкладка — с иконкой микрофона вместо ножниц.
    val icons = listOf(
        if (dental) Icons.Outlined.Mic else Icons.Outlined.ContentCut,
        Icons.Outlined.CalendarMonth, Icons.Outlined.BarChart,
        Icons.Outlined.TrackChanges,
        Icons.Filled.LocalFireDepartment,
    )
    // На dental вкладки 1 и 3 спрятаны. Индексы не трогаем — роуты по индексу.
    val tabs = C.tabs.mapIndexed { i, l -> i to TabSpec(l, icons[i]) }
        .filter { (i, _) ->
            !(dental && (i == 1 || i == 3))
        }
    var toast: String? by remember { mutableStateOf(null) }
    var toastGen by remember { mutableIntStateOf(0) }
    // Each call bumps toastGen, which restarts the effect below and cancels the pending delay. A
    // toast at 0 s followed by another at 1 s therefore stays until 3.4 s.
    val showToast: (String) -> Unit = { toast = it; toastGen++ }
    // On the first run toast is null, so nothing is scheduled.
    LaunchedEffect(toastGen) { if (toast != null) { delay(2400); toast = null } }
    // Итог после завершения смены.
    var wrapShown by remember { mutableStateOf(false) }
    // Placeholder, only read while wrapShown is true, after onShiftEnded has filled it.
    var wrapStats by remember { mutableStateOf(Pair("", 0)) }
    // Оверлей наград поверх вкладки профиля: открывается из профиля или баннера роста.
    var awards by remember { mutableStateOf(false) }
    // Баннер роста (демо): исчезает сам через 10 с.
    var growPush by remember { mutableStateOf(false) }
    var growPushGen by remember { mutableIntStateOf(0) }
    // Same restart pattern as the toast: each new banner gets a full 10 s before it hides.
    LaunchedEffect(growPushGen) { if (growPush) { delay(10_000); growPush = false } }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        // Активная вкладка.
        Box(Modifier.weight(1f)) {
            when (tab) {
                // Ending a shift stores the elapsed text and the chunk count, opens the summary
                // overlay and schedules the review reminder.
                0 -> ShiftScreen(
                    deps, showToast = showToast,
                    onShiftEnded = { elapsed, chunks -> wrapStats = Pair(elapsed, chunks); wrapShown = true; deps.scheduleReviewReminder() },
                    onGoToday = { tab = 1 },
                )
                1 -> TodayScreen(showToast)
                2 -> ReviewScreen(showToast)
                3 -> GoalScreen(deps, showToast)
                // The awards flag only matters on tab 4, and every dock click resets it, so
                // returning to Profile from the dock shows the profile.
                4 -> if (awards) AwardsScreen(deps, onBack = { awards = false })
                     else ProfileScreen(deps, onOpenAwards = { awards = true }, onLogout = onLogout)
            }
            // Drawn after the tab content in the same Box, so it sits on top; later siblings draw
            // over earlier ones.
            toast?.let { AppToast(it, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) }
            if (wrapShown) {
                val (elapsed, chunks) = wrapStats
                // Closing the summary jumps to Review (index 2). Only in demo mode does it raise
                // the growth banner and bump its counter to start the 10 s timer.
                WrapOverlay(elapsed, chunks, onDone = {
                    wrapShown = false; tab = 2
                    if (Prefs.demoMode) { growPush = true; growPushGen++ }
                })
            }
            // Баннер роста поверх экрана; по нажатию открывает оверлей наград.
            if (growPush) {
                // Drawn last, so it covers both the toast and the summary. Opening it hides the
                // banner and shows Awards on tab 4.
                GrowthPushBanner(
                    Modifier.align(Alignment.TopCenter).padding(horizontal = 10.dp, vertical = 14.dp),
                    onOpen = { growPush = false; tab = 4; awards = true },
                )
            }
        }

        // Док вкладок: полоска-индикатор над активной.
        Row(
            Modifier.fillMaxWidth().background(S.surface)
                .padding(horizontal = 8.dp, vertical = 6.dp).navigationBarsPadding(),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pair keeps its original index, so a click sets the route index rather than the
            // dock position. On dental the second dock item is index 2, Review.
            tabs.forEach { (i, t) ->
                val active = tab == i
                // Remembered by call position inside the loop. Passing indication = null removes
                // the press ripple.
                val src = remember { MutableInteractionSource() }
                Column(
                    Modifier.weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(interactionSource = src, indication = null) { tab = i; awards = false }
                        .padding(vertical = 7.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Inactive items keep the 3 dp height with zero width, so the icons stay
                    // aligned whether or not the indicator is shown.
                    Box(
                        Modifier.width(if (active) 26.dp else 0.dp).height(3.dp)
                            .clip(RoundedCornerShape(bottomStart = 3.dp, bottomEnd = 3.dp))
                            .background(S.accent)
                    )
                    Icon(t.icon, null, Modifier.size(22.dp), tint = if (active) S.accent else S.muted)
                    Text(
                        t.label,
                        color = if (active) S.accent else S.muted,
                        fontSize = 10.5.sp,
                        fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                        fontFamily = golos(),
                    )
                }
            }
        }
    }
}
