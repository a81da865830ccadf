/*
 * Picks the Material 3 colour scheme for the app's Compose content and hands it, with that
 * content, to MaterialTheme.
 */
package com.example.tradecheck.ui.theme

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * Material 3 theme of the app. With [dynamicColor] on Android 12+, the wallpaper-based schemes
 * are used; otherwise the default dark or light scheme, picked by [darkTheme].
 */
@Composable
fun TradeCheckTheme(
    darkTheme: Boolean,
    dynamicColor: Boolean,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic schemes exist only from API 31 (S), so on older devices dynamicColor is ignored
        // and darkTheme alone chooses between the two static schemes.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // LocalContext is read only in this branch, because only the wallpaper-based schemes
            // need a Context.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> darkColorScheme()
        else -> lightColorScheme()
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
