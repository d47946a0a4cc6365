package com.quabelor.kvitteringer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.quabelor.kvitteringer.Updates
import com.quabelor.kvitteringer.data.Settings
import kotlinx.coroutines.launch

/** Innstillinger: e-postadresse, kamera ved oppstart, vanlig returfrist, oppdateringer og kontakt. */
@Composable
fun SettingsScreen(settings: Settings, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf(settings.email) }
    var cameraOnLaunch by remember { mutableStateOf(settings.cameraOnLaunch) }
    var returnDays by remember { mutableIntStateOf(settings.defaultReturnDays) }
    var checking by remember { mutableStateOf(false) }
    var updateAnswer by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = SettingsLabels.settingsTitleLambda,
                navigationIcon = { TextButton(onClick = onBack, content = SettingsLabels.backButtonLambda) },
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = email,
                onValueChange = { email = it; settings.email = it },
                label = SettingsLabels.sendToLabelLambda,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Åpne kameraet når appen starter", modifier = Modifier.weight(1f))
                Switch(checked = cameraOnLaunch, onCheckedChange = { cameraOnLaunch = it; settings.cameraOnLaunch = it })
            }
            Text("Vanlig returfrist for nye kvitteringer", style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                returnDayChoices.forEach { (d, label) ->
                    FilterChip(
                        selected = returnDays == d,
                        onClick = { returnDays = d; settings.defaultReturnDays = d },
                        label = { Text(label) },
                    )
                }
            }
            OutlinedButton(
                onClick = {
                    checking = true
                    scope.launch {
                        val update = Updates.check(context, force = true)
                        updateAnswer = when {
                            Updates.lastCheckFailed -> "Kunne ikke se etter oppdateringer"
                            update != null -> "Ny versjon ${update.versionName} er klar"
                            else -> "Appen er oppdatert"
                        }
                        checking = false
                    }
                },
                enabled = !checking,
            ) { Text("Se etter oppdateringer nå") }
            updateAnswer?.let { Text(it) }
            TextButton(onClick = { openUrl(context, "mailto:kontakt@firma.example") }, content = SettingsLabels.emailLambda)
            TextButton(onClick = { openUrl(context, "https://www.firma.example") }, content = SettingsLabels.websiteLambda)
        }
    }
}
