/*
 * Renders the model picker: the list of groups, then, depending on state, a spinner, an error with
 * a retry button, or the models of the selected group. Everything shown comes from parameters, and
 * every tap goes back out through a callback, so the caller owns fetching, loading and saving.
 * OptionRow is the single-choice row that this screen and the voices page both build on.
 */
package com.prinorio.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ModelsScreen(
    groups: List<Group>,
    selected: Group?,
    models: List<RelayModel>,
    choice: Choice?,
    loading: Boolean,
    onBack: () -> Unit,
    onSelectGroup: (Group) -> Unit,
    onChoose: (Choice) -> Unit,
    onRetry: () -> Unit,
    error: String?,
) {
    // System back and the bottom button both call onBack.
    BackHandler(onBack = onBack)
    PageColumn("选择模型") {
        Text(text = "分组", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Groups are matched by id, not by instance; with no selected group, no row is marked.
        groups.forEach { group ->
            OptionRow(group.name, group.description, group.id == selected?.id) { onSelectGroup(group) }
        }
        HorizontalDivider()
        // The branch order matters: loading hides any error, and models show only when not
        // loading, there is no error and a group is selected. Otherwise nothing appears between
        // the divider and the back button.
        when {
            loading -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.padding(end = 12.dp))
                Text("正在加载模型…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            error != null -> {
                Text(text = error, color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
                Button(onClick = onRetry) { Text("重试") }
            }
            selected != null -> {
                if (models.isEmpty()) Text("该分组暂无可用模型", color = MaterialTheme.colorScheme.onSurfaceVariant)
                models.forEach { model ->
                    val current = choice != null && choice.group.id == selected.id && choice.model == model.id
                    // A null context window gives an empty detail, which OptionRow leaves out.
                    OptionRow(model.id, model.contextWindow?.let { "上下文 $it tokens" } ?: "", current) {
                        // The catalog's window travels with the saved choice, so compaction knows the
                        // model's limit.
                        onChoose(Choice(selected, model.id, model.contextWindow))
                    }
                }
            }
        }
        TextButton(
            onClick = onBack,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        ) { Text("返回") }
    }
}

/**
 * One line of a single-choice list (groups, models, font sizes, voices), marked when selected.
 */
@Composable
internal fun OptionRow(label: String, detail: String, selected: Boolean, onClick: () -> Unit) {
    // The whole row is the click target, with radio-button semantics for accessibility.
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null onClick keeps the radio as a display only, so a tap is handled once, by the
        // row.
        RadioButton(selected = selected, onClick = null)
        Column(Modifier.padding(start = 8.dp)) {
            Text(text = label, color = MaterialTheme.colorScheme.onBackground, fontSize = 17.sp)
            if (detail.isNotEmpty()) {
                Text(text = detail, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
        }
    }
}
