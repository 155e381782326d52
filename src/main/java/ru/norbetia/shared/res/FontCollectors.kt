@file:OptIn(InternalResourceApi::class)

package ru.norbetia.shared.res

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private fun font(name: String) = FontResource(
    "font:$name", setOf(ResourceItem(setOf(), "composeResources/ru.norbetia.shared.res/font/$name.ttf", -1, -1)),
)

internal val Res.font.oswald: FontResource by lazy { font("oswald") }
internal val Res.font.golos_text: FontResource by lazy { font("golos_text") }
internal val Res.font.playfair_display: FontResource by lazy { font("playfair_display") }

internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
    map["oswald"] = Res.font.oswald
    map["golos_text"] = Res.font.golos_text
    map["playfair_display"] = Res.font.playfair_display
}
