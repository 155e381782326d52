/*
 * Keeps per-type registries of compose resources keyed by string and exposes them to the module
 * through read-only extension properties on Res. Each map is created lazily on first access. Only
 * the font map is filled when it is created, while the drawable, string, array and plural maps
 * start empty. Each getter returns the same backing map instance, typed as Map.
 */
package ru.norbetia.shared.res

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

private val drawableResources: MutableMap<String, DrawableResource> by lazy { mutableMapOf() }

private val stringResources: MutableMap<String, StringResource> by lazy { mutableMapOf() }

private val stringArrayResources: MutableMap<String, StringArrayResource> by lazy { mutableMapOf() }

private val pluralStringResources: MutableMap<String, PluralStringResource> by lazy { mutableMapOf() }

/**
 * The new map is handed to _collectCommonMainFont0Resources inside also, so whatever it adds is in
 * place before the first reader of allFontResources receives the map.
 */
private val fontResources: MutableMap<String, FontResource> by lazy {
    mutableMapOf<String, FontResource>().also {
        _collectCommonMainFont0Resources(it)
    }
}

@InternalResourceApi
internal val Res.allDrawableResources: Map<String, DrawableResource>
    get() = drawableResources

@InternalResourceApi
internal val Res.allStringResources: Map<String, StringResource>
    get() = stringResources

@InternalResourceApi
internal val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = stringArrayResources

@InternalResourceApi
internal val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = pluralStringResources

@InternalResourceApi
internal val Res.allFontResources: Map<String, FontResource>
    get() = fontResources
