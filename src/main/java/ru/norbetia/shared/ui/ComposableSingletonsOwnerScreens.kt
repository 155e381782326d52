/*
 * Keeps three composable lambdas as object fields, each created once on first access and then
 * shared; one draws StaffEmptyContent, one MoreWebContent, and one emits nothing.
 */
package ru.norbetia.shared.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Memoized composable lambdas shared by the owner screens.
object `ComposableSingletons$OwnerScreensKt` {
    /**
     * The first argument, matching the number in the field name, is the key Compose uses for this
     * lambda.
     */
    internal val `lambda$2055532919`: @Composable () -> Unit = composableLambdaInstance(
        2055532919,
        false,
        @Composable { StaffEmptyContent() }) as @Composable () -> Unit

    internal val `lambda$-1656555517`: @Composable () -> Unit = composableLambdaInstance(
        -1656555517,
        false,
        @Composable { }) as @Composable () -> Unit

    internal val `lambda$-847854078`: @Composable () -> Unit = composableLambdaInstance(
        -847854078,
        false,
        @Composable { MoreWebContent() }) as @Composable () -> Unit
}
