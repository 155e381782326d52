/*
 * Two onboarding screens. ConnectScreen takes an activation code, and an optional server address
 * revealed by a hidden gesture, and runs Client.activate in a coroutine. On success it writes the
 * returned barber and token into Prefs and only then calls onDone. On failure it stays in place
 * and shows an error card whose style depends on whether the code was rejected or the call failed
 * some other way. WelcomeScreen greets the user by the Prefs.barber value that ConnectScreen
 * stores, then steps through three slides before calling its own onDone.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.norbetia.shared.Prefs
import ru.norbetia.shared.c

/**
 * The screen's state is held in remembered locals, so it resets whenever the screen leaves and
 * re-enters composition, including the tap counter and the revealed server field.
 */
@Composable
fun ConnectScreen(onDone: () -> Unit) {
    // This scope is cancelled when the screen leaves composition, so an activation still in flight
    // is dropped with it.
    val scope = rememberCoroutineScope()
    // Starts from the stored address. Edits stay local until the connect button writes them back
    // to Prefs.
    var server by remember { mutableStateOf(Prefs.serverUrl) }
    var code by remember { mutableStateOf("") }
    // errCode and errNet are both cleared when an attempt starts, and the catch blocks set only
    // one of them, so after an attempt at most one error card is visible.
    var errCode by remember { mutableStateOf(false) }
    var errNet by remember { mutableStateOf(false) }
    // busy blocks a second launch while one is pending and switches the button label to the
    // in-progress text.
    var busy by remember { mutableStateOf(false) }
    var advanced by remember { mutableStateOf(false) }   // скрытая опция сервера, открывается тапами по логотипу
    // taps only ever grows. The fifth tap in total reveals the server field, and later taps leave
    // advanced true, so the field cannot be hidden again here.
    var taps by remember { mutableStateOf(0) }
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 24.dp).padding(top = 36.dp, bottom = 26.dp).verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(22.dp))
        // Логотип: знак «ПРИЁМ» или значок с ножницами и «NorbeTia»
        Column(Modifier.clickable(remember { MutableInteractionSource() }, null) {
            // The clickable uses its own interaction source and a null indication, so tapping the
            // logo draws no ripple and the gesture gives no visual hint.
            taps += 1; if (taps >= 5) advanced = true          // спрятанная опция сервера — по 5 тапам
        }, horizontalAlignment = Alignment.CenterHorizontally) {
            if (s.dental) {                                     // Приём: фирменный знак и надпись
                PriemMark(size = 64.dp)
                Spacer(Modifier.height(18.dp))
                Text("ПРИЁМ", color = s.text, fontSize = 30.sp, fontWeight = FontWeight.SemiBold, fontFamily = golos, letterSpacing = 5.sp)
                Spacer(Modifier.height(6.dp))
                Text(c.slogan, color = s.muted, fontSize = 14.sp, fontStyle = FontStyle.Italic, fontFamily = playfair, textAlign = TextAlign.Center, lineHeight = 21.sp)
                Spacer(Modifier.height(18.dp))
                Box(Modifier.width(120.dp).height(1.dp).background(s.text.copy(alpha = 0.12f)))
            } else {
                Box(Modifier.size(72.dp).clip(CircleShape).background(s.accentDim).border(2.dp, s.accent, CircleShape), contentAlignment = Alignment.Center) {
                    Icon(Icons.Outlined.ContentCut, null, Modifier.size(32.dp), tint = s.accent)
                }
                Spacer(Modifier.height(16.dp))
                Row { Text("Barber", color = s.text, fontSize = 38.sp, fontWeight = FontWeight.Bold, fontFamily = playfair); Text("AI", color = s.accent, fontSize = 38.sp, fontWeight = FontWeight.Bold, fontFamily = playfair) }
                Text(c.slogan, color = s.muted, fontSize = 15.sp, fontFamily = golos, letterSpacing = 0.5.sp)
                Spacer(Modifier.height(18.dp))
                Box(Modifier.width(120.dp), contentAlignment = Alignment.TopStart) { BarberPoleDivider(alpha = .7f) }
            }
        }
        Spacer(Modifier.weight(1f))
        // Форма подключения
        Spacer(Modifier.height(40.dp))
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
            // Поле сервера — только в скрытом «сервисном» режиме (5 тапов по логотипу)
            if (advanced) Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                // The field is shown only in advanced mode, but server is written to Prefs on
                // every connect either way. When hidden, the address loaded from Prefs is simply
                // saved back unchanged.
                Overline("СЕРВЕР")
                OutlinedTextField(value = server, onValueChange = { server = it }, modifier = Modifier.fillMaxWidth(), singleLine = true,
                    textStyle = TextStyle(color = s.muted, fontSize = 14.sp, fontFamily = golos),
                    shape = RoundedCornerShape(12.dp), colors = fieldColors())
            }

            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                Overline(c.codeLabel, color = if (s.dental) s.accentHi else s.accent)
                // Example: a 15-character code switches from 23sp text with 4sp letter spacing to
                // 15sp with 0.5sp, while a 14-character code keeps the large style.
                val longCode = code.length > 14   // длинный код — мельче шрифт и плотнее буквы
                // Typing clears only the bad-code error, so a network card stays until the next
                // attempt. Characters capitalization only asks the keyboard for capitals, and the
                // code itself never uppercases the text.
                OutlinedTextField(value = code, onValueChange = { code = it; errCode = false }, modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = s.text, fontSize = if (longCode) 15.sp else 23.sp, fontWeight = FontWeight.Medium, fontFamily = if (s.dental) golos else oswald, letterSpacing = if (longCode) 0.5.sp else 4.sp, textAlign = TextAlign.Center),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                    shape = RoundedCornerShape(12.dp), colors = fieldColors(), singleLine = true)
                // The hint line is omitted entirely when c.codeHint is blank, so no empty gap is
                // left under the field.
                if (c.codeHint.isNotBlank()) Text(c.codeHint, color = s.muted, fontSize = 12.5.sp, fontFamily = golos)
            }

            // The second argument picks the card style. false gives the tinted card for a rejected
            // code, and true gives the neutral one for connection trouble.
            if (errCode) ErrorCard("Код не подошёл. Проверь у администратора — код живёт 24 часа.", false)
            if (errNet) ErrorCard("Нет связи. Проверь интернет и попробуй ещё раз.", true)
            GradientButton(if (busy) "ПОДКЛЮЧАЮСЬ..." else "ПОДКЛЮЧИТЬСЯ", Modifier.fillMaxWidth()) {
                // A click while busy, or with an empty or whitespace-only code, returns silently
                // without showing any error.
                if (busy || code.isBlank()) return@GradientButton
                // Both errors are cleared before launching, so a card from the previous attempt
                // does not stay on screen during the new one.
                busy = true; errCode = false; errNet = false
                // ActivateError.BadCode is caught before the general Exception handler. A rejected
                // code therefore shows the code card, any other failure shows the network card,
                // and finally resets busy on every path, success included.
                scope.launch {
                    try {
                        // The address is saved before the call, so it persists even when
                        // activation then fails.
                        Prefs.serverUrl = server
                        val (barber, token) = Client.activate(code)
                        // Prefs is written before onDone runs, so whatever follows can already
                        // read the new barber and token.
                        Prefs.barber = barber; Prefs.token = token; onDone()
                    } catch (e: ActivateError.BadCode) { errCode = true }
                    catch (e: Exception) { errNet = true }
                    finally { busy = false }
                }
            }
        }
    }
}

/**
 * isNet switches the icon, border, background and text tint together, so each card uses one
 * consistent style.
 */
@Composable private fun ErrorCard(text: String, isNet: Boolean) {
    val border = if (isNet) s.line else s.rec.copy(alpha = 0.35f)
    val bg = if (isNet) s.surface else s.rec.copy(alpha = 0.1f)
    val tint = if (isNet) s.muted else Color(0xFFF08A87)
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(bg)
        .border(1.dp, border, RoundedCornerShape(12.dp)).padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(if (isNet) Icons.Outlined.WifiOff else Icons.Outlined.ErrorOutline, null, Modifier.size(18.dp), tint = tint)
        Text(text, color = tint, fontSize = 13.5.sp, fontFamily = golos, lineHeight = 19.sp)
    }
}

// ────────────────────────── ПРИВЕТСТВЕННЫЙ ЭКРАН — 3 СЛАЙДА ──────────────────────────

@Composable
fun WelcomeScreen(onDone: () -> Unit) {
    // slide is the current index, from 0 to 2. It drives the icon, the number, the text and the
    // dot indicator.
    var slide by remember { mutableIntStateOf(0) }
    // icons, repeat(3) and the slide < 2 checks all assume exactly three slides, and c.slides must
    // hold at least three entries. Changing the count means updating every one of them, or
    // indexing goes out of range.
    val icons = listOf(Icons.Outlined.Mic, Icons.Outlined.BarChart, Icons.Filled.LocalFireDepartment)
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 24.dp).padding(top = 40.dp, bottom = 26.dp), horizontalAlignment = Alignment.Start) {
        // Prefs.barber is read during composition and holds the name stored by ConnectScreen's
        // successful activation.
        Text("Привет, ${Prefs.barber}!", color = s.text, fontSize = 34.sp, fontWeight = FontWeight.SemiBold, fontFamily = s.fontH, lineHeight = 38.sp)
        Spacer(Modifier.height(8.dp))
        Text(c.helloSub, color = s.muted, fontSize = 15.sp, fontFamily = golos)
        Spacer(Modifier.weight(1f))

        // карточка слайда
        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(Brush.linearGradient(listOf(s.accentDim, s.surface)))
            .border(1.dp, s.accentEdge, RoundedCornerShape(22.dp)).padding(horizontal = 24.dp, vertical = 30.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Box(Modifier.size(58.dp).clip(RoundedCornerShape(18.dp)).background(s.accentDim), contentAlignment = Alignment.Center) {
                        Icon(icons[slide], null, Modifier.size(28.dp), tint = s.accent)
                    }
                    // The number shown is 1-based, so slide 0 displays "1" and slide 2 displays
                    // "3".
                    Text("${slide + 1}", color = s.accentEdge, fontSize = 44.sp, fontStyle = FontStyle.Italic, fontWeight = FontWeight.Bold, fontFamily = playfair)
                }
                // Each entry of c.slides is a pair, with the title in first and the body text in
                // second.
                Text(c.slides[slide].first, color = s.text, fontSize = 25.sp, fontWeight = FontWeight.SemiBold, fontFamily = s.fontH)
                Text(c.slides[slide].second, color = s.muted, fontSize = 15.sp, fontFamily = golos, lineHeight = 24.sp)
            }
        }
        Spacer(Modifier.weight(1f))

        // индикатор + кнопка
        Row(Modifier.fillMaxWidth().padding(bottom = 18.dp), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.Top) {
            // The active dot is widened from 8dp to 26dp. Tapping any dot jumps straight to that
            // slide, and this is the only way to move backward.
            repeat(3) { i ->
                Box(Modifier.height(8.dp).width(if (i == slide) 26.dp else 8.dp).clip(RoundedCornerShape(99.dp))
                    .background(if (i == slide) s.accent else s.line)
                    .clickable { slide = i })
            }
        }
        // From slide 0 it takes three presses to finish: 0 to 1, then 1 to 2, and on slide 2 the
        // label changes and the press calls onDone.
        GradientButton(if (slide < 2) "ДАЛЬШЕ" else "ПОГНАЛИ", Modifier.fillMaxWidth()) {
            if (slide < 2) slide += 1 else onDone()
        }
    }
}
