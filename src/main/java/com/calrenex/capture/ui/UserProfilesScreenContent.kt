/*
 * Renders a Compose form for editing one user profile and saving it through a UserProfileStore.
 * The caller owns every piece of form state as a MutableState. The draft profile holds name, sex,
 * region and notes directly, while age, height and weight stay as raw text until save. Each
 * keystroke writes to state, which recomposes the form. Pressing the button trims and parses the
 * fields, stores the result, reloads the profile list and only then notifies the caller.
 */
package com.calrenex.capture.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calrenex.capture.data.ProfileSex
import com.calrenex.capture.data.UserProfile
import com.calrenex.capture.data.UserProfileStore

import kotlin.text.toFloatOrNull
import kotlin.text.toIntOrNull

/**
 * Keeps no state of its own: all values live in the passed holders, so they last only as long as
 * the caller keeps them.
 */
internal class UserProfilesScreenContent(
     val store: UserProfileStore,
     val onActiveProfileChanged: () -> Unit,
     val draft: MutableState<UserProfile>,
     val ageText: MutableState<String>,
     val weightText: MutableState<String>,
     val heightText: MutableState<String>,
     val profiles: MutableState<List<UserProfile>>,
     val message: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each edit stores a fresh copy of the draft rather than changing it in place, so
            // every reader of draft recomposes.
            OutlinedTextField(
                value = draft.value.name,
                onValueChange = { value -> draft.value = draft.value.copy(name = value) },
                label = { Text("称呼") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            Text("性别", fontWeight = FontWeight.Medium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                ProfileSex.entries.forEach { choice ->
                    val selected = draft.value.sex == choice
                    // Keyed by choice, remember keeps one click lambda per sex value across
                    // recompositions. The lambda reads draft.value when clicked, so it still
                    // copies the current draft rather than the one from the first composition.
                    val onClick: () -> Unit = remember(choice) {
                        { draft.value = draft.value.copy(sex = choice) }
                    }
                    FilterChip(
                        selected = selected,
                        onClick = onClick,
                        label = { ProfileSexChipLabel(choice) },
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Only digits are kept, up to three, so typing "2a5x" leaves "25". Empty text
                // becomes a null age on save.
                OutlinedTextField(
                    value = ageText.value,
                    onValueChange = { value -> ageText.value = value.filter(Char::isDigit).take(3) },
                    label = { Text("年龄") },
                    suffix = { Text("岁") },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                // Digits and dots pass, up to five characters. Text such as "1.7.5" passes the
                // filter, but toFloatOrNull turns it into a null height on save.
                OutlinedTextField(
                    value = heightText.value,
                    onValueChange = { value -> heightText.value = value.filter { it.isDigit() || it == '.' }.take(5) },
                    label = { Text("身高") },
                    suffix = { Text("cm") },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
            }
            // Uses the same filter and five-character limit as height.
            OutlinedTextField(
                value = weightText.value,
                onValueChange = { value -> weightText.value = value.filter { it.isDigit() || it == '.' }.take(5) },
                label = { Text("体重") },
                suffix = { Text("kg") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            OutlinedTextField(
                value = draft.value.region,
                onValueChange = { value -> draft.value = draft.value.copy(region = value) },
                label = { Text("地区 / 常住地") },
                placeholder = { Text("城市或地区") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            OutlinedTextField(
                value = draft.value.notes,
                onValueChange = { value -> draft.value = draft.value.copy(notes = value) },
                label = { Text("备注") },
                modifier = Modifier.fillMaxWidth(),
                maxLines = 4,
                minLines = 2,
            )
            // Stays hidden while message is null; it appears only once a save has set it.
            message.value?.let { Text(it, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp) }
            Button(onClick = { saveDraft() }, modifier = Modifier.fillMaxWidth()) {
                Text("保存档案")
            }
        }
    }

    // Saves the edited profile, makes it the active one and refreshes the list.
    private fun saveDraft() {
        // Example: a name of "  " becomes "未命名使用者", an empty age text gives null, and "172.5"
        // gives a height of 172.5f.
        val saved = draft.value.copy(
            name = draft.value.name.trim().ifBlank { "未命名使用者" },
            ageYears = ageText.value.toIntOrNull(),
            heightCm = heightText.value.toFloatOrNull(),
            weightKg = weightText.value.toFloatOrNull(),
            region = draft.value.region.trim(),
            notes = draft.value.notes.trim(),
        )
        store.save(saved, true)
        // The list is reloaded from the store instead of being patched locally, so it shows
        // whatever the store actually kept.
        profiles.value = store.profiles()
        // Swaps in the trimmed copy so the text fields show the normalized name, region and notes.
        // The numeric text fields keep their raw text.
        draft.value = saved
        message.value = "档案已保存，并设为当前使用者。"
        // Runs last, after the store, the list and the draft are all updated, so the callback sees
        // the saved state.
        onActiveProfileChanged()
    }
}

@Composable
internal fun ProfileSexChipLabel(sex: ProfileSex) {
    // Shows the text from the enum's label property for each chip.
    Text(sex.label)
}
