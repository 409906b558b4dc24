/*
 * Settings: the display name, the own friend QR code, the language and the log upload; and the
 * About screen with the version and the update check.
 */
package com.vellenix.android.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.vellenix.android.R
import com.vellenix.android.ui.AppViewModel
import com.vellenix.android.ui.MainActivity
import com.vellenix.android.ui.QrCodeUtil

/**
 * The tags go unchanged to MainActivity.setLocale and are also the button labels.
 */
private val LANGUAGES = listOf("en", "ru", "zh")

/**
 * Settings screen. It covers the name editor, the own friend QR built from the node id, display
 * name and public key, the language buttons and the log upload.
 */
@Composable
fun SettingsScreen(vm: AppViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val displayName by vm.displayName.collectAsState()
    val nodeId by vm.nodeId.collectAsState()
    val pub by vm.publicKeyB64.collectAsState()
    // remember is keyed on displayName. When the stored name changes, the field resets to it and
    // any unsaved edit is lost.
    var name by remember(displayName) { mutableStateOf(displayName) }
    var logResult by remember { mutableStateOf("") }
    Column(modifier.fillMaxSize().padding(8.dp)) {
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.display_name)) })
        // Leading and trailing spaces are removed before saving.
        Button(onClick = { vm.updateName(name.trim()) }) { Text(stringResource(R.string.save)) }
        // The QR code stays hidden until the node id is known (non-empty).
        if (nodeId.isNotEmpty()) {
            // The bitmap is re-encoded only when nodeId, the saved displayName or pub changes. It
            // uses the saved name, not the text in the field.
            val bitmap = remember(nodeId, displayName, pub) {
                // Encoded at size 256 and shown scaled to 160 dp.
                QrCodeUtil.encodeToBitmap(QrCodeUtil.friendUri(nodeId, displayName, pub), 256)
            }
            Image(bitmap.asImageBitmap(), stringResource(R.string.my_qr), Modifier.size(160.dp))
        }
        Text(stringResource(R.string.language), style = MaterialTheme.typography.titleSmall)
        Row {
            LANGUAGES.forEach { tag ->
                OutlinedButton(onClick = { (context as? MainActivity)?.setLocale(tag) }, Modifier.padding(end = 4.dp)) { Text(tag) }
            }
        }
        // The callback's text replaces logResult and appears below the button.
        OutlinedButton(onClick = { vm.uploadLogs { logResult = it } }) { Text(stringResource(R.string.upload_logs)) }
        if (logResult.isNotEmpty()) Text(logResult)
    }
}

/**
 * About screen. It shows the version, checks both update channels on request, offers one download
 * button per channel that has an update, and shows the download status.
 */
@Composable
fun AboutScreen(vm: AppViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val download by vm.download.collectAsState()
    // Null until the first check answers. After that it holds a pair of stable and beta, and
    // either one may be null.
    var updates by remember { mutableStateOf<Pair<AppViewModel.UpdateInfo?, AppViewModel.UpdateInfo?>?>(null) }
    // A null versionName becomes an empty string. This is read on every recomposition.
    val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    Column(modifier.fillMaxSize().padding(8.dp)) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge)
        Text(stringResource(R.string.version, version))
        Button(onClick = { vm.checkUpdate { stable, beta -> updates = stable to beta } }) { Text(stringResource(R.string.check_update)) }
        // Both null means up to date. Otherwise one button per non-null entry is shown, stable
        // before beta.
        updates?.let { (stable, beta) ->
            if (stable == null && beta == null) Text(stringResource(R.string.up_to_date))
            listOfNotNull(stable, beta).forEach { info ->
                Button(onClick = { vm.downloadUpdate(info) }) { Text(stringResource(R.string.download_version, info.versionName)) }
            }
        }
        // The percent is appended only when known. For example, status "downloading" with 40 shows
        // "downloading 40%", and with null shows the status and a trailing space.
        if (download.status.isNotEmpty()) Text("${download.status} ${download.percent?.let { "$it%" } ?: ""}")
    }
}
