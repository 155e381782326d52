/*
 * Each state read and write goes through a one-line wrapper over a Compose state holder. The add
 * handler is the only code here that changes more than one value: it updates the earned total in
 * state, copies that total to Prefs, then clears the add input.
 */
package ru.norbetia.shared.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.norbetia.shared.Prefs

// Small state accessors used by the goal screen, and the handler that records
// a new earning amount and shows a confirmation toast.
private fun goalValue(goalState: MutableIntState): Int = goalState.intValue

private fun setGoalValue(goalState: MutableIntState, value: Int) {
    goalState.intValue = value
}

private fun earnedValue(earnedState: MutableIntState): Int = earnedState.intValue

private fun setEarnedValue(earnedState: MutableIntState, value: Int) {
    earnedState.intValue = value
}

private fun isEditing(editingState: MutableState<Boolean>): Boolean = editingState.value

private fun setEditing(editingState: MutableState<Boolean>, value: Boolean) {
    editingState.value = value
}

private fun goalInputText(goalInputState: MutableState<String>): String = goalInputState.value

private fun setGoalInputText(goalInputState: MutableState<String>, text: String) {
    goalInputState.value = text
}

private fun addInputText(addInputState: MutableState<String>): String = addInputState.value

private fun setAddInputText(addInputState: MutableState<String>, text: String) {
    addInputState.value = text
}

private fun recordAddedEarnings(
    showToast: (String) -> Unit,
    addInputState: MutableState<String>,
    earnedState: MutableIntState,
) {
    // Empty or non-numeric text becomes 0, so "abc" leaves everything unchanged.
    val amount = addInputText(addInputState).toIntOrNull() ?: 0
    // Zero and negative amounts are ignored and the typed text stays in the field.
    if (amount > 0) {
        setEarnedValue(earnedState, earnedValue(earnedState) + amount)
        // Saves the updated state value, so for 300 plus 200 both state and Prefs hold 500.
        Prefs.earnedAmount = earnedValue(earnedState)
        setAddInputText(addInputState, "")
        showToast("Записал. Идёшь по графику.")
    }
}
