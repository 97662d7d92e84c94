/*
 * Shows the signed-in user's account details as labelled rows above a sign-out button and a return
 * button. The system back gesture and the return button both go to onBack, and signing out is left
 * entirely to onSignOut.
 */
package com.prinorio.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun AccountScreen(user: User, onBack: () -> Unit, onSignOut: () -> Unit) {
    // While this screen is composed, a system back press calls onBack instead of the default back
    // handling.
    BackHandler(onBack = onBack)
    PageColumn("账户") {
        SettingsRow("用户名", user.name)
        SettingsRow("邮箱", user.email)
        // The string template turns the numeric id into text for the row.
        SettingsRow("用户 ID", "${user.id}")
        // The balance shown is the one the profile refresh on opening this page brought back.
        SettingsRow("余额", "%.2f".format(user.balance))
        // The error colour marks sign-out as the destructive action; the button only calls
        // onSignOut.
        Button(
            onClick = onSignOut,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
        ) {
            Text("退出登录")
        }
        TextButton(
            onClick = onBack,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        ) { Text("返回") }
    }
}
