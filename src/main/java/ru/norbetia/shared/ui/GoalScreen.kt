package ru.norbetia.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import ru.norbetia.shared.C
import ru.norbetia.shared.Dates
import ru.norbetia.shared.PlatformDeps
import ru.norbetia.shared.Prefs
import ru.norbetia.shared.money

@Composable
fun GoalScreen(
    deps: PlatformDeps,
    showToast: (String) -> Unit,
) {
    // Runs on every recomposition, before Prefs.goalAmount and Prefs.earnedAmount are read. The
    // remember blocks below capture those values only on first composition, so later Prefs changes
    // made elsewhere do not reach this screen until it leaves composition.
    Prefs.ensureGoalMonth()
    var goal by remember { mutableIntStateOf(Prefs.goalAmount) }
    var earned by remember { mutableIntStateOf(Prefs.earnedAmount) }
    // A goal of 0 means none is set, so the screen opens in edit mode. Edit mode can only be left
    // with a positive goal, so the two branches below always see goal > 0.
    var editing by remember { mutableStateOf(goal == 0) }
    // Empty rather than "0", so the field's placeholder shows instead of a value to delete.
    var goalInput by remember { mutableStateOf(if (goal > 0) "$goal" else "") }
    var addInput by remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().padding(horizontal = 24.dp).padding(top = 18.dp, bottom = 12.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Text("Цель", color = S.text, fontSize = 23.sp, fontWeight = FontWeight.SemiBold, fontFamily = S.getFontH())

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
                fontSize = 28.sp, fontWeight = FontWeight.SemiBold, fontFamily = S.getFontH(), lineHeight = 34.sp,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "Не оклад, а твоя цифра: сервис + допы + чаевые. Разобьём на дни и будем закрывать.",
                color = S.muted, fontSize = 14.sp, fontFamily = getGolos(), lineHeight = 22.sp,
            )
            Spacer(Modifier.height(18.dp))
            // Only digits are kept, but a long run of digits can still exceed Int range.
            // toIntOrNull then returns null and the button below treats it as 0.
            OutlinedTextField(
                value = goalInput, onValueChange = { goalInput = it.filter { c -> c.isDigit() } },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(
                    color = S.text, fontSize = 27.sp, fontWeight = FontWeight.Medium,
                    fontFamily = getOswald(), textAlign = TextAlign.Center,
                ),
                placeholder = { Text("0") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true, shape = RoundedCornerShape(14.dp),
                colors = fieldColors(),
            )
            Spacer(Modifier.height(18.dp))
            // Zero, empty or overflowing input is ignored and the form stays open. A valid goal is
            // written to Prefs before edit mode closes.
            GradientButton("ПОСТАВИТЬ ЦЕЛЬ", Modifier.fillMaxWidth(), onClick = {
                val v = goalInput.toIntOrNull() ?: 0
                if (v > 0) {
                    goal = v
                    Prefs.goalAmount = v
                    editing = false
                }
            })
        } else if (earned >= goal) {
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
                Text("Цель выполнена!", color = S.text, fontSize = 31.sp, fontWeight = FontWeight.SemiBold, fontFamily = S.getFontH())
                Text(
                    "${money(earned)}${C.goalDoneSuffix}",
                    color = S.muted, fontSize = 15.sp, fontFamily = getGolos(), textAlign = TextAlign.Center, lineHeight = 24.sp,
                )
                Box(
                    Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .border(1.5.dp, S.accent, RoundedCornerShape(14.dp))
                        .clickable {
                            // Prefills the form with the current goal. earned is kept, so setting
                            // a goal at or below it returns straight to this view.
                            goalInput = "$goal"
                            editing = true
                        }
                        .padding(horizontal = 32.dp, vertical = 15.dp),
                ) {
                    Text("НОВАЯ ЦЕЛЬ", color = S.accent, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = getOswald(), letterSpacing = 1.sp)
                }
            }
        } else {
            Spacer(Modifier.height(18.dp))
            val daysLeft = Dates.daysLeftInMonth()
            // Assumes work on every other remaining day, rounded up: 9 days left gives 5 work
            // days, 1 gives 1, 0 gives 0.
            val workDays = (daysLeft + 1) / 2
            val remaining = goal - earned
            // With no work days left, the whole remainder becomes the daily figure, which avoids
            // dividing by zero. Integer division rounds down: 10000 over 3 days shows 3333.
            val perDay = if (workDays == 0) remaining else remaining / workDays
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                Text(money(earned), color = S.accent, fontSize = 46.sp, fontWeight = FontWeight.SemiBold, fontFamily = getOswald())
                Text("из ${money(goal)}", color = S.muted, fontSize = 20.sp, fontWeight = FontWeight.Medium, fontFamily = getOswald(), modifier = Modifier.padding(bottom = 6.dp))
            }
            Spacer(Modifier.height(14.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(18.dp)
                    .clip(RoundedCornerShape(99.dp))
                    .background(S.line),
            ) {
                Box(
                    Modifier
                        .fillMaxWidth(((earned.toFloat() / goal).coerceIn(0f, 1f)))
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(99.dp))
                        .background(Brush.horizontalGradient(listOf(S.accentLo, S.accent, S.accentHi))),
                )
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "осталось ${money(remaining)} · ~$workDays рабочих дней · ≈${money(perDay)}/день",
                color = S.muted, fontSize = 13.5.sp, fontFamily = getGolos(), lineHeight = 20.sp,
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
                    Text(C.goalHow, color = S.text, fontSize = 14.5.sp, fontFamily = getGolos(), lineHeight = 23.sp)
                }
            }

            Spacer(Modifier.height(17.dp))
            // The big-goal block is shown only while the monthly goal is in progress, not in edit
            // mode or after completion.
            BigGoalSection(deps, showToast)

            Spacer(Modifier.height(28.dp))
            Overline("+ ЗАРАБОТОК ЗА СЕГОДНЯ")
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(
                    value = addInput, onValueChange = { addInput = it.filter { c -> c.isDigit() } },
                    modifier = Modifier.weight(1f),
                    textStyle = TextStyle(color = S.text, fontSize = 20.sp, fontFamily = getOswald()),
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
                            // Same digit-only and overflow handling as the goal field:
                            // non-positive or unparsable input does nothing and the field is not
                            // cleared.
                            val v = addInput.toIntOrNull() ?: 0
                            if (v > 0) {
                                earned += v
                                // Persisted right after each addition, so the running total
                                // survives leaving the screen.
                                Prefs.earnedAmount = earned
                                addInput = ""
                                // The toast names the current month, converted from
                                // Dates.curMonth() to a number for Dates.monthName.
                                showToast("+${money(v)} к цели на ${Dates.monthName(Dates.curMonth().toInt())}")
                            }
                        }
                        .padding(horizontal = 24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("+", color = S.onAccent, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = getOswald())
                }
            }
            Spacer(Modifier.height(14.dp))
            Text("изменить цель", modifier = Modifier.clickable {
                // Unlike the completed view, this keeps the current progress and only reopens the
                // goal form with the existing value filled in.
                goalInput = "$goal"
                editing = true
            }, color = S.muted, fontSize = 13.sp, fontFamily = getGolos())
        }
        Spacer(Modifier.height(12.dp))
    }
}
