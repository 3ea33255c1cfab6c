/*
 * Provides stateless Compose building blocks that screens assemble into titled cards of rows,
 * segments, fields and alerts. None of them holds state: values, selection and click handlers all
 * arrive as parameters, so the calling screen owns and updates them. Colors are fixed literals
 * except where MaterialTheme or Teal is read.
 */
package com.calrenex.capture.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Small form pieces shared by the settings, account and profile screens.

@Composable
internal fun SectionCard(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    // The card fills the width it is given and rounds its corners at 22 dp; the caller's content
    // is not clipped separately.
    Surface(shape = RoundedCornerShape(22.dp), color = MaterialTheme.colorScheme.surface, modifier = Modifier.fillMaxWidth()) {
        // Content runs inside this padded Column, so its children get the same 12 dp spacing as
        // the title and subtitle.
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            content()
        }
    }
}

@Composable
internal fun InfoRow(label: String, value: String) {
    // SpaceBetween pushes the label to the start and the value to the end of the full-width row.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        Text(value, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
internal fun SegmentButton(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Modifier order matters here: clipping before background rounds the white fill and the
    // ripple, and padding after clickable keeps the padded area tappable. Callers pass weight(1f)
    // to share a row's width evenly.
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(11.dp))
            .background(if (selected) Color.White else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 9.dp),
        color = if (selected) Teal else Color(0xFF64748B),
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        textAlign = TextAlign.Center,
    )
}

@Composable
internal fun LabeledField(label: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        content()
    }
}

// A password keyboard also hides the typed text.
@Composable
internal fun FormTextField(value: String, onValueChange: (String) -> Unit, placeholder: String = "", keyboardType: KeyboardType = KeyboardType.Text) {
    // Only KeyboardType.Password switches on masking; NumberPassword and every other type show the
    // text as typed. singleLine keeps Enter from adding new lines.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder) },
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        visualTransformation = if (keyboardType == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

@Composable
internal fun ValidationAlert(message: String) = Alert(message, isError = true)

@Composable
internal fun Alert(message: String, isError: Boolean) {
    // isError picks one of two fixed pairs, one for the background and one for the text color.
    Text(
        text = message,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (isError) Color(0xFFFEE2E2) else Color(0xFFDCFCE7))
            .padding(10.dp),
        color = if (isError) Color(0xFFB91C1C) else Color(0xFF166534),
        fontSize = 12.sp,
    )
}

@Composable
internal fun BackIcon() {
    // The content description gives screen readers a label for the icon.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
}
