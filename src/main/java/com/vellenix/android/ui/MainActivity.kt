/*
 * Hosts the Compose UI, applies the stored locale before any resources load, and runs a startup
 * chain. Once the view model reports ready, it requests permissions. If every required one is
 * granted, it either turns on auto mesh at once or first asks the user to enable Bluetooth. In
 * that second case, auto mesh is enabled only if the user accepts.
 */
package com.vellenix.android.ui

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.vellenix.android.VelleNixApp
import com.vellenix.android.core.LocaleManager
import com.vellenix.android.ui.theme.VelleNixTheme

class MainActivity : ComponentActivity() {

    /**
     * Wrapping the base context here makes every resource lookup in the activity use the saved
     * language, which is why a language change needs the activity rebuilt.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.applyLocale(newBase))
    }

    /**
     * Saves the language, then recreates the activity so attachBaseContext runs again with the new
     * locale.
     */
    fun setLocale(language: String) {
        LocaleManager.setLanguage(this, language)
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val graph = (application as VelleNixApp).graph
        // Read once from the launching intent; it is null when the extra is absent, and the root
        // receives it as the starting conversation.
        val intentConversationId = intent?.getStringExtra("apiin.conversationId")

        setContent {
            VelleNixTheme {
                // The factory hands the application's graph to the view model, which is scoped to
                // this activity.
                val viewModel: AppViewModel = viewModel(factory = AppViewModel.Factory(graph))

                // Declared before the permission launcher because that launcher's callback may
                // start this one.
                val enableBtLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.StartActivityForResult(),
                ) { result ->
                    if (result.resultCode == Activity.RESULT_OK) {
                        viewModel.setAutoMesh(true)
                    }
                }
                val permissionLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestMultiplePermissions(),
                ) { grants ->
                    // Notification permission is optional; all others must be granted
                    val required = grants.filterKeys { it != Manifest.permission.POST_NOTIFICATIONS }
                    // Any denied required permission ends the chain with no further action. For
                    // example, if only notifications are refused, the chain still continues to the
                    // Bluetooth check.
                    if (required.values.any { !it }) {
                        return@rememberLauncherForActivityResult
                    }
                    // A missing service or adapter yields null, which counts as disabled, so the
                    // enable request is launched.
                    val btAdapter = (getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
                    if (btAdapter?.isEnabled == true) {
                        viewModel.setAutoMesh(true)
                    } else {
                        enableBtLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                    }
                }

                val ready by viewModel.ready.collectAsState()
                // Keyed on ready, so the effect reruns when the value changes, but it requests
                // permissions only while ready is true.
                LaunchedEffect(ready) {
                    if (ready) {
                        permissionLauncher.launch(REQUIRED_PERMISSIONS)
                    }
                }

                // The manual mesh request reuses the same launcher, so it follows the same
                // grant-then-enable chain.
                VelleNixRoot(
                    vm = viewModel,
                    startMeshWithPermission = {
                        permissionLauncher.launch(REQUIRED_PERMISSIONS)
                    },
                    initialConversationId = intentConversationId,
                )
            }
        }
    }
}
