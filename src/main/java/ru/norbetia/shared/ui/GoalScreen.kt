/*
 * Renders a monthly earnings goal and, below it, a card for one long-term savings goal, both
 * stored in Prefs. GoalScreen copies the stored goal and earned amounts into Compose state and
 * shows one of three views: an entry form, a completion view, or a progress view with a per-day
 * target and an input that adds to earned. Every user change updates the local state and writes
 * the same value to Prefs in the same handler, so the two stay equal. BigGoalSection follows the
 * same pattern with its own prompt, form and progress views. It also has a photo that is written
 * to, and read back from, a file through PlatformDeps.
 */
package ru.norbetia.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.TrackChanges
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.decodeToImageBitmap
import ru.norbetia.shared.C
import ru.norbetia.shared.Dates
import ru.norbetia.shared.PlatformDeps
import ru.norbetia.shared.Prefs
import ru.norbetia.shared.money

/**
 * Shows the monthly goal flow. showToast receives short confirmation texts, and deps is only
 * passed on to BigGoalSection.
 */
@Composable
fun GoalScreen(
    deps: PlatformDeps,
    showToast: (String) -> Unit,
) {
    // Runs on every recomposition, before the Prefs reads below. The remember blocks read Prefs
    // only on first composition, so later changes in Prefs reach this state only when the screen
    // enters composition again.
    Prefs.ensureGoalMonth()
    // goal and earned are copies of Prefs. Each handler below assigns the state and the matching
    // Prefs field together, so they never drift apart.
    var goal by remember { mutableIntStateOf(Prefs.goalAmount) }
    var earned by remember { mutableIntStateOf(Prefs.earnedAmount) }
    // A goal of 0 means no goal is set, so the screen opens straight into the entry form.
    var editing by remember { mutableStateOf(goal == 0) }
    // A zero goal leaves the field empty so the "0" placeholder shows instead of a typed 0.
    var goalInput by remember { mutableStateOf(if (goal > 0) "$goal" else "") }
    var addInput by remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().padding(horizontal = 24.dp).padding(top = 18.dp, bottom = 12.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Text("Цель", color = S.text, fontSize = 23.sp, fontWeight = FontWeight.SemiBold, fontFamily = S.fontH)

        // Branch order matters. editing is checked first, so opening the form from the done view
        // works even though earned is still at least goal. editing only becomes false after a
        // positive goal is stored, so goal is positive in both later branches.
        if (editing) {
            Spacer(Modifier.height(48.dp))
            Box(
                Modifier.size(68.dp).clip(CircleShape).background(S.accentDim),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Outlined.TrackChanges, null, Modifier.size(32.dp), tint = S.accent)
            }
            Spacer(Modifier.height(18.dp))
            Text(
                "Сколько хочешь заработать в этом месяце?", color = S.text,
                fontSize = 28.sp, fontWeight = FontWeight.SemiBold, fontFamily = S.fontH, lineHeight = 34.sp,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "Не оклад, а твоя цифра: сервис + допы + чаевые. Разобьём на дни и будем закрывать.",
                color = S.muted, fontSize = 14.sp, fontFamily = golos, lineHeight = 22.sp,
            )
            Spacer(Modifier.height(18.dp))
            // Non-digit characters are dropped as they are typed. A digit string too large for Int
            // still makes toIntOrNull return null, which is treated as 0 below.
            OutlinedTextField(
                value = goalInput, onValueChange = { goalInput = it.filter { c -> c.isDigit() } },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(
                    color = S.text, fontSize = 27.sp, fontWeight = FontWeight.Medium,
                    fontFamily = oswald, textAlign = TextAlign.Center,
                ),
                placeholder = { Text("0") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true, shape = RoundedCornerShape(14.dp),
                colors = fieldColors(),
            )
            Spacer(Modifier.height(18.dp))
            // An empty, zero or unparsable field leaves goal, Prefs and editing unchanged. earned
            // is not touched, so progress toward the old goal counts toward the new one.
            GradientButton("ПОСТАВИТЬ ЦЕЛЬ", Modifier.fillMaxWidth(), onClick = {
                val v = goalInput.toIntOrNull() ?: 0
                if (v > 0) {
                    goal = v
                    Prefs.goalAmount = v
                    editing = false
                }
            })
        } else if (earned >= goal) {
            // Reached when earned is at or above goal, e.g. earned 52000 against goal 50000.
            Spacer(Modifier.height(90.dp))
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                Box(
                    Modifier.size(110.dp).clip(CircleShape).background(
                        Brush.radialGradient(listOf(S.accentHi, S.accent)),
                    ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Outlined.EmojiEvents, null, Modifier.size(48.dp), tint = S.onAccent)
                }
                Text("Цель выполнена!", color = S.text, fontSize = 31.sp, fontWeight = FontWeight.SemiBold, fontFamily = S.fontH)
                Text(
                    "${money(earned)}${C.goalDoneSuffix}",
                    color = S.muted, fontSize = 15.sp, fontFamily = golos, textAlign = TextAlign.Center, lineHeight = 24.sp,
                )
                Box(
                    Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .border(1.5.dp, S.accent, RoundedCornerShape(14.dp))
                        .clickable {
                            // Prefills the form with the current goal. earned is kept, so a new
                            // goal at or below earned leads straight back to this view.
                            goalInput = "$goal"
                            editing = true
                        }
                        .padding(horizontal = 32.dp, vertical = 15.dp),
                ) {
                    Text("НОВАЯ ЦЕЛЬ", color = S.accent, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = oswald, letterSpacing = 1.sp)
                }
            }
        } else {
            Spacer(Modifier.height(18.dp))
            // The per-day figure is an estimate. It assumes work on about every other remaining
            // day and spreads the remaining amount evenly over those days.
            val daysLeft = Dates.daysLeftInMonth()
            // Half of daysLeft, rounded up: 9 gives 5, 1 gives 1, 0 gives 0.
            val workDays = (daysLeft + 1) / 2
            val remaining = goal - earned
            // With no work days left the whole remainder is shown as the daily figure, which also
            // avoids dividing by zero. Integer division truncates: remaining 20001 over 5 days
            // gives 4000.
            val perDay = if (workDays == 0) remaining else remaining / workDays
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                Text(money(earned), color = S.accent, fontSize = 46.sp, fontWeight = FontWeight.SemiBold, fontFamily = oswald)
                Text("из ${money(goal)}", color = S.muted, fontSize = 20.sp, fontWeight = FontWeight.Medium, fontFamily = oswald, modifier = Modifier.padding(bottom = 6.dp))
            }
            Spacer(Modifier.height(14.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(18.dp)
                    .clip(RoundedCornerShape(99.dp))
                    .background(S.line),
            ) {
                // In this branch earned is below goal, so the fraction stays under 1 (15000 of
                // 50000 fills 0.3 of the track). coerceIn keeps the width within 0..1 whatever the
                // values are.
                Box(
                    Modifier
                        .fillMaxWidth(((earned.toFloat() / goal).coerceIn(0f, 1f)))
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(99.dp))
                        .background(Brush.horizontalGradient(listOf(S.accentLo, S.accent, S.accentHi))),
                )
            }
            Spacer(Modifier.height(10.dp))
            // Combines the three derived values above into one line, e.g. "осталось 20 000 · ~5
            // рабочих дней · ≈4 000/день".
            Text(
                "осталось ${money(remaining)} · ~$workDays рабочих дней · ≈${money(perDay)}/день",
                color = S.muted, fontSize = 13.5.sp, fontFamily = golos, lineHeight = 20.sp,
            )

            Spacer(Modifier.height(17.dp))
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Brush.linearGradient(listOf(S.accentDim, S.surface)))
                    .border(1.dp, S.accentEdge, RoundedCornerShape(18.dp))
                    .padding(horizontal = 18.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Icon(Icons.Outlined.TrackChanges, null, Modifier.size(20.dp), tint = S.accent)
                Column {
                    Overline("КАК ЗАКРЫТЬ РАЗРЫВ")
                    Spacer(Modifier.height(5.dp))
                    Text(C.goalHow, color = S.text, fontSize = 14.5.sp, fontFamily = golos, lineHeight = 23.sp)
                }
            }

            Spacer(Modifier.height(17.dp))
            // The savings card appears only in the progress view. Its state is remembered inside
            // the card, so Prefs is read again each time it re-enters composition.
            BigGoalSection(deps, showToast)

            Spacer(Modifier.height(28.dp))
            Overline("+ ЗАРАБОТОК ЗА СЕГОДНЯ")
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Uses the same digit-only filtering and toIntOrNull parsing as the goal field.
                OutlinedTextField(
                    value = addInput, onValueChange = { addInput = it.filter { c -> c.isDigit() } },
                    modifier = Modifier.weight(1f),
                    textStyle = TextStyle(color = S.text, fontSize = 20.sp, fontFamily = oswald),
                    placeholder = { Text("0") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true, shape = RoundedCornerShape(12.dp),
                    colors = fieldColors(),
                )
                Box(
                    Modifier
                        .height(56.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Brush.linearGradient(listOf(S.accentHi, S.accent)))
                        .clickable {
                            // Only a positive amount is added. If earned reaches goal, the next
                            // recomposition switches the screen to the completion view.
                            val v = addInput.toIntOrNull() ?: 0
                            if (v > 0) {
                                earned += v
                                Prefs.earnedAmount = earned
                                addInput = ""
                                // The toast names the current month, its "MM" from
                                // Dates.currentMonthIso() indexing Dates.monthsNom.
                                showToast("+${money(v)} к цели на ${Dates.monthsNom[Dates.currentMonthIso().substring(5).toInt() - 1]}")
                            }
                        }
                        .padding(horizontal = 24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("+", color = S.onAccent, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = oswald)
                }
            }
            Spacer(Modifier.height(14.dp))
            // Same as the "НОВАЯ ЦЕЛЬ" button: reopens the form with the current goal filled in
            // and keeps earned.
            Text("изменить цель", modifier = Modifier.clickable {
                goalInput = "$goal"
                editing = true
            }, color = S.muted, fontSize = 13.sp, fontFamily = golos)
        }
        // Bottom spacing shared by all three views.
        Spacer(Modifier.height(12.dp))
    }
}

// Карточка большой цели: приглашение, форма новой цели или прогресс накопления.
@OptIn(ExperimentalResourceApi::class)
@Composable
private fun BigGoalSection(deps: PlatformDeps, showToast: (String) -> Unit) {
    // Name, target and saved are copied once from Prefs. goalEditing, goalOpen and the three text
    // inputs are local only, so they reset whenever the card leaves composition. photoVersion
    // exists only as a remember key.
    var goalName by remember { mutableStateOf(Prefs.bigGoalName) }
    var goalTarget by remember { mutableIntStateOf(Prefs.bigGoalTarget) }
    var goalSaved by remember { mutableIntStateOf(Prefs.bigGoalSaved) }
    var goalEditing by remember { mutableStateOf(false) }
    var goalOpen by remember { mutableStateOf(false) }
    var nameInput by remember { mutableStateOf("") }
    var amtInput by remember { mutableStateOf("") }
    var addInput by remember { mutableStateOf("") }
    var photoVersion by remember { mutableIntStateOf(0) }

    // goalTarget decides the view. A zero target shows the prompt or, after it is tapped, the
    // form. Any nonzero target shows progress, whatever goalEditing says.
    if (goalTarget == 0 && !goalEditing) {
        // Нет цели — пунктир-CTA
        Row(
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(13.dp),
            modifier = Modifier.fillMaxWidth()
                .dashedBorder(s.accentEdge, 18.dp)
                .clip(RoundedCornerShape(18.dp))
                .clickable { goalEditing = true }
                .padding(horizontal = 16.dp, vertical = 15.dp),
        ) {
            Icon(Icons.Outlined.DirectionsCar, null, Modifier.size(24.dp), tint = s.accent)
            Column(Modifier.weight(1f)) {
                Text("Копишь на большое?", color = s.text, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = golos())
                Spacer(Modifier.height(3.dp))
                Text(
                    "Машина, своё кресло, ремонт. Поставь цель — посчитаю, когда доедешь.",
                    color = s.muted, fontSize = 12.5.sp, lineHeight = 18.sp, fontFamily = golos(),
                )
            }
            Icon(Icons.Outlined.ChevronRight, null, Modifier.size(18.dp), tint = s.muted)
        }
    } else if (goalTarget == 0) {
        // Форма новой цели
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(18.dp)).background(s.surface)
                .border(1.5.dp, s.accentEdge, RoundedCornerShape(18.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Overline("БОЛЬШАЯ ЦЕЛЬ", color = s.accent)
            // The name field is not filtered; the text is trimmed when the goal is created.
            OutlinedTextField(
                value = nameInput, onValueChange = { nameInput = it },
                placeholder = { Text("Название цели", color = s.muted, fontFamily = golos()) },
                singleLine = true, textStyle = TextStyle(color = s.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = golos()),
                colors = fieldColors(), shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth(),
            )
            // Uses the same digit-only filtering and toIntOrNull parsing as the other amount
            // fields.
            OutlinedTextField(
                value = amtInput, onValueChange = { amtInput = it.filter(Char::isDigit) },
                placeholder = { Text("Сумма", color = s.muted, fontFamily = golos()) },
                singleLine = true, textStyle = TextStyle(color = s.text, fontSize = 21.sp, fontWeight = FontWeight.Medium, fontFamily = oswald(), textAlign = TextAlign.Center),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                colors = fieldColors(), shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth(),
            )
            // Only a positive amount creates a goal. An empty or zero amount leaves the form open
            // with its inputs intact.
            GradientButton(
                label = "НАЧАТЬ КОПИТЬ", modifier = Modifier.fillMaxWidth(),
                onClick = {
                    val target = amtInput.toIntOrNull() ?: 0
                    if (target > 0) {
                        // An empty or whitespace-only name is replaced by a fixed default label.
                        goalName = nameInput.trim().ifBlank { "Toyota Camry" }
                        // A new goal always starts at zero saved, both in state and in Prefs.
                        goalTarget = target; goalSaved = 0
                        Prefs.bigGoalName = goalName; Prefs.bigGoalTarget = target; Prefs.bigGoalSaved = 0
                        Prefs.bigGoalStart = Dates.currentMonthIso()    // старт для ETA по темпу
                        // Clears the form and expands the add-cash row, so the user can log
                        // savings right after creating the goal.
                        nameInput = ""; amtInput = ""; goalEditing = false; goalOpen = true
                    }
                },
            )
        }
    } else {
        // Прогресс цели
        val done = goalSaved >= goalTarget
        // coerceAtLeast keeps the amount left from going negative. Saved is already capped at the
        // target when added, so this is a second guard.
        val left = (goalTarget - goalSaved).coerceAtLeast(0)
        // Multiplying by 100L does the math in Long, so a large saved value cannot overflow Int.
        // The result truncates: 45000 of 120000 gives 37.
        val pct = ((goalSaved * 100L) / goalTarget).coerceIn(0, 100)
        // Темп = среднее накопление в месяц с начала цели
        val months = Dates.monthsSince(Prefs.bigGoalStart)
        // Fewer than one month since the start counts all savings as one month's pace. For
        // example, 30000 saved over 3 months gives a pace of 10000.
        val pace = if (months >= 1) goalSaved / months else goalSaved
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Brush.linearGradient(listOf(s.accentDim, s.surface)))
                .border(1.dp, s.accentEdge, RoundedCornerShape(18.dp))
                .padding(horizontal = 16.dp, vertical = 15.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp),
        ) {
            // Фото мечты из галереи; photoVersion заставляет перечитать файл после выбора нового фото
            val photo = remember(photoVersion) {
                // A missing file, or bytes that fail to decode, give null and show the
                // placeholder. The read runs again only when photoVersion changes.
                deps.files.read("big_goal.jpg")
                    ?.let { runCatching { it.decodeToImageBitmap() }.getOrNull() }
            }
            // The callback is remembered per deps. It overwrites the photo file with the picked
            // bytes. A null result leaves the file and the shown photo unchanged.
            val pickPhoto = remember(deps) {
                {
                    deps.pickGalleryImage { bytes ->
                        if (bytes != null) {
                            deps.files.write("big_goal.jpg", bytes)
                            // The file name never changes, so bumping this key is what makes the
                            // remember above re-read the file and show the new picture.
                            photoVersion = photoVersion + 1
                        }
                    }
                }
            }
            // The whole box is the picker trigger, so tapping an existing photo replaces it.
            Box(
                Modifier.fillMaxWidth().height(108.dp)
                    .clip(RoundedCornerShape(12.dp)).background(s.surface2)
                    .border(1.dp, s.line, RoundedCornerShape(12.dp))
                    .clickable(onClick = pickPhoto),
                contentAlignment = Alignment.Center,
            ) {
                if (photo != null) {
                    androidx.compose.foundation.Image(
                        bitmap = photo,
                        contentDescription = null,
                        contentScale = androidx.compose.ui.layout.ContentScale.Crop,
                        modifier = Modifier.matchParentSize(),
                    )
                } else {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(Icons.Outlined.CameraAlt, null, Modifier.size(20.dp), tint = s.muted)
                        Text(
                            "Добавь фото своей мечты — «$goalName»",
                            color = s.muted, fontSize = 12.sp, fontFamily = golos(),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
            // Tapping the header expands or collapses the add-cash row. indication = null removes
            // the visual press feedback.
            Row(
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxWidth().clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { goalOpen = !goalOpen },
            ) {
                Box(
                    Modifier.size(38.dp).clip(RoundedCornerShape(12.dp)).background(s.accentDim),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Outlined.DirectionsCar, null, Modifier.size(21.dp), tint = s.accent) }
                Column(Modifier.weight(1f)) {
                    Overline("БОЛЬШАЯ ЦЕЛЬ")
                    Text(goalName, color = s.text, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = golos(), maxLines = 1)
                }
                Text("$pct%", color = s.accent, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, fontFamily = oswald())
            }
            Box(
                Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(99.dp)).background(s.line),
            ) {
                // The fill uses the whole-number pct, so the bar moves in 1% steps and matches the
                // number shown above it.
                Box(
                    Modifier.fillMaxWidth(pct / 100f).fillMaxHeight().clip(RoundedCornerShape(99.dp))
                        .background(Brush.horizontalGradient(listOf(s.accentLo, s.accent, s.accentHi))),
                )
            }
            // ETA по текущему темпу: месяц готовности + среднее накопление в мес
            val eta = if (!done && pace > 0 && left > 0) {
                // Rounds up: left 90000 at pace 20000 gives (90000 + 19999) / 20000 = 5 months.
                // The floor of 1 keeps the label from ever pointing at zero months. The leading
                // newline puts this part on its own line in the text below.
                val monthsLeft = ((left + pace - 1) / pace).coerceAtLeast(1)
                "\nориентир — ${Dates.etaMonthLabel(monthsLeft)} · темп ~${money(pace)}/мес"
            } else ""
            Text(
                "отложено ${money(goalSaved)} из ${money(goalTarget)}$eta",
                color = s.muted, fontSize = 12.5.sp, lineHeight = 19.sp, fontFamily = golos(),
            )

            // Раскрываемое «Отметить наличку» + мягкая подсказка
            if (goalOpen && !done) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        OutlinedTextField(
                            value = addInput, onValueChange = { addInput = it.filter(Char::isDigit) },
                            placeholder = { Text("Сумма", color = s.muted, fontFamily = golos()) },
                            singleLine = true, textStyle = TextStyle(color = s.text, fontSize = 17.sp, fontFamily = oswald()),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            colors = fieldColors(), shape = RoundedCornerShape(12.dp), modifier = Modifier.weight(1f),
                        )
                        Box(
                            Modifier.height(56.dp).clip(RoundedCornerShape(12.dp))
                                .background(Brush.linearGradient(listOf(s.accentHi, s.accent)))
                                .clickable {
                                    // Uses the same digit-only parsing as the other amount fields;
                                    // non-positive amounts are ignored.
                                    val add = addInput.toIntOrNull() ?: 0
                                    if (add > 0) {
                                        // Savings are capped at the target: 110000 saved plus
                                        // 20000 on a 120000 target stores 120000. That makes done
                                        // true and switches the card to the completion row.
                                        goalSaved = (goalSaved + add).coerceAtMost(goalTarget)
                                        Prefs.bigGoalSaved = goalSaved
                                        addInput = ""
                                        // The toast checks the capped value, so the completion
                                        // message appears exactly when the target is reached.
                                        if (goalSaved >= goalTarget) showToast("Цель собрана! Забирай мечту 🏆") else showToast("+${money(add)} записал")
                                    }
                                }
                                .padding(horizontal = 20.dp),
                            contentAlignment = Alignment.Center,
                        ) { Text("+", color = s.onAccent, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = oswald()) }
                    }
                    Text(C.bigHow, color = s.muted, fontSize = 12.sp, lineHeight = 17.sp, fontFamily = golos())
                }
            }

            // Shown whenever saved is at or above the target, whether or not the card is expanded.
            if (done) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text("Собрано! Забирай мечту.", color = s.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = golos())
                    // Новая мечта: сброс цели и в Prefs
                    Box(
                        Modifier.clip(RoundedCornerShape(10.dp))
                            .border(1.5.dp, s.accent, RoundedCornerShape(10.dp))
                            .clickable {
                                // Clearing the target to 0 moves the card out of the progress
                                // view. goalEditing = true then opens the form directly instead of
                                // the prompt. bigGoalStart and the photo file are not changed
                                // here; bigGoalStart is set again when the next goal is created.
                                goalTarget = 0; goalSaved = 0; goalName = ""
                                Prefs.bigGoalTarget = 0; Prefs.bigGoalSaved = 0; Prefs.bigGoalName = ""
                                goalEditing = true
                            }
                            .padding(horizontal = 16.dp, vertical = 9.dp),
                    ) { Text("НОВАЯ МЕЧТА", color = s.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = golos(), letterSpacing = 0.7.sp) }
                }
            }
        }
    }
}
