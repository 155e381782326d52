/*
 * Keeps one composable lambda that draws ProfileRowContent, created once on first access of the
 * object so every use shares that single instance.
 */
package ru.norbetia.shared.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Memoized composable lambdas shared by the profile screen.
object `ComposableSingletons$ProfileScreenKt` {
    internal val `lambda$-1090160514`: @Composable () -> Unit = composableLambdaInstance(
        -1090160514,
        false,
        @Composable { ProfileRowContent() }) as @Composable () -> Unit
}
