/*
 * Builds the submit button's row content for both the login and signup forms. The form is chosen
 * once, by isSignup at construction, and that flag picks which strings are shown. The lambda reads
 * state.value each time it composes, so a change to loading in the State recomposes the content
 * and swaps the spinner for the label.
 */
package com.galrano.forwarder.ui.screens.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galrano.forwarder.R

// Content of the submit button: a spinner with a progress label while loading,
// otherwise the submit label.
internal class LoginSubmitButtonContent(
    private val isSignup: Boolean,
    private val state: State<LoginUiState>
) {
    val content: @Composable RowScope.() -> Unit = {
        if (state.value.loading) {
            // An 18dp spinner with a 2dp stroke, drawn in white.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
            // Adds an 8dp gap between the spinner and the progress label.
            Spacer(Modifier.width(8.dp))
            Text(
                text = stringResource(if (isSignup) R.string.signup_creating else R.string.ios_login_signing_in),
                fontWeight = FontWeight.SemiBold
            )
        } else {
            // Shown when not loading: with isSignup false this is login_submit, with true it is
            // signup_submit.
            Text(
                text = stringResource(if (isSignup) R.string.signup_submit else R.string.login_submit),
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
