/*
 * Single activity that hosts the Compose UI: a MaterialTheme wraps a full-screen Box painted with
 * Pal.paper, and AppRoot draws the screens inside it. PritarelApp's onCreate runs before this one,
 * so ServiceLocator is already built here.
 */
package com.pritarel.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import com.pritarel.app.ui.AppRoot
import com.pritarel.app.ui.theme.Pal

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Box(Modifier.fillMaxSize().background(Pal.paper)) { AppRoot() }
            }
        }
    }
}
