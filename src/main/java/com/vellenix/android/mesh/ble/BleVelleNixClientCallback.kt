/*
 * Handles GATT client callbacks for outgoing connections of a BleVelleNix, reading and writing
 * that link's shared per-address state. On connect it asks for high priority and an MTU of 185,
 * then service discovery starts from onMtuChanged or a 2-second fallback. A connection is
 * registered in outgoingGatts only once the write characteristic is found, with up to three
 * retries one second apart. Notifications go to handleIncomingChunk. Outgoing data is written one
 * chunk per successful onCharacteristicWrite under sendLock, and a disconnect clears the address's
 * state and either schedules a reconnect or reports the peer gone.
 */
package com.vellenix.android.mesh.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.util.Log

/**
 * 発信側 (GATT client) のコールバック。
 * 接続状態の変化, サービス発見とそのリトライ, 通知受信, MTU 変更, 書き込み完了を扱う。
 */
class BleVelleNixClientCallback(private val link: BleVelleNix) : BluetoothGattCallback() {

    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        val addr = link.safeAddress(gatt.device) ?: return
        // Any state change ends the pending attempt, so the address is cleared from connecting in
        // both branches.
        link.connecting.remove(addr)
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                Log.i(TAG, "GATT connected (outgoing): $addr")
                link.onDiag?.invoke("out-conn $addr s=$status")
                link.connectedAddrs.add(addr)
                link.resumeScanningIfActive()
                // 接続優先度を高に設定し、MTU 拡張を要求する。
                runCatching { gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH) }
                // If requestMtu fails or throws, onMtuChanged will not run, so discovery starts at
                // once.
                val mtuOk = runCatching { gatt.requestMtu(185) }.getOrDefault(false)
                if (!mtuOk) runCatching { gatt.discoverServices() }
                // MTU 要求が通った場合も、2 秒後に未解決ならサービス発見を行う。
                else link.mainHandler.postDelayed({
                    // A present outgoingGatts entry means onServicesDiscovered already succeeded,
                    // so the fallback does nothing.
                    if (!link.outgoingGatts.containsKey(addr))
                        runCatching { gatt.discoverServices() }
                }, 2000L)
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                Log.i(TAG, "GATT disconnected (outgoing): $addr status=$status")
                link.onDiag?.invoke("out-disc $addr s=$status")
                link.connectedAddrs.remove(addr)
                // The backoff deadline is 1.5 s from now.
                link.connectBackoff[addr] = System.currentTimeMillis() + 1500L
                link.resumeScanningIfActive()
                link.outgoingGatts.remove(addr)
                link.payloadSizes.remove(addr)
                // 直列化状態もこの接続に属するため、再接続の新インスタンスへ持ち越さない。
                synchronized(link.sendLock) {
                    link.currentSends.remove(addr)
                    link.sendQueues.remove(addr)
                }
                runCatching { gatt.close() }
                // incomingDevices に残っていれば再接続を試み、無ければ切断を通知する。
                val incoming = link.incomingDevices[addr]
                if (incoming != null) {
                    // A reconnect is scheduled only when nothing is already connected or
                    // connecting, and incomingDevices is checked again when the 500 ms delay
                    // fires.
                    if (!link.outgoingGatts.containsKey(addr) && !link.connecting.contains(addr)) {
                        link.mainHandler.postDelayed({
                            if (link.incomingDevices.containsKey(addr)) link.connect(incoming)
                        }, 500L)
                    }
                } else {
                    link.onPeerDisconnected?.invoke(addr)
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        val addr = link.safeAddress(gatt.device) ?: return
        if (status == BluetoothGatt.GATT_SUCCESS) {
            val service = gatt.getService(BleVelleNix.SERVICE_UUID)
            // 書き込み characteristic まで確認できた時だけ成功扱いにする。
            if (service?.getCharacteristic(BleVelleNix.CHAR_WRITE_UUID) != null) {
                link.serviceDiscoveryRetries.remove(addr)
                link.outgoingGatts[addr] = gatt
                // putIfAbsent keeps a payload size already stored by onMtuChanged and otherwise
                // falls back to 20.
                link.payloadSizes.putIfAbsent(addr, 20)
                Log.i(TAG, "GATT services discovered: $addr")
                link.onDiag?.invoke("services-ok $addr")
                link.subscribeNotify(gatt)
                return
            }
        }
        // The counter is per address and is cleared only on success. Example: failures at counts
        // 0, 1 and 2 schedule attempts 1/3 to 3/3, and a failure at 3 gives up.
        val retry = link.serviceDiscoveryRetries.getOrDefault(addr, 0)
        if (retry < 3) {
            val next = retry + 1
            link.serviceDiscoveryRetries[addr] = next
            link.onDiag?.invoke("services-retry $addr $next/3 s=$status")
            link.mainHandler.postDelayed({
                if (!link.outgoingGatts.containsKey(addr))
                    runCatching { gatt.discoverServices() }
            }, 1000L)
        } else {
            link.onDiag?.invoke("services-giveup $addr s=$status")
        }
    }

    // characteristic.value は非推奨 API
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        val addr = link.safeAddress(gatt.device) ?: return
        if (characteristic.uuid != BleVelleNix.CHAR_NOTIFY_UUID) return
        val chunk = characteristic.value ?: return
        link.handleIncomingChunk(addr, chunk)
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        val addr = link.safeAddress(gatt.device) ?: return
        link.onDiag?.invoke("mtu $addr $mtu s=$status")
        if (status == BluetoothGatt.GATT_SUCCESS && mtu > 23) {
            // Three bytes are subtracted for the ATT header, so an MTU of 185 stores 182. An MTU
            // of 23 or a failed request leaves the stored value unchanged.
            link.payloadSizes[addr] = mtu - 3
        }
        // Discovery runs whatever the status, so a failed MTU request still reaches
        // onServicesDiscovered.
        runCatching { gatt.discoverServices() }
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
    ) {
        val addr = link.safeAddress(gatt.device) ?: return
        synchronized(link.sendLock) {
            // With no send in progress for this address, the callback is ignored.
            val state = link.currentSends[addr] ?: return
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 書き込み完了を受けてから次 chunk を送る。
                state.index++
                link.writeChunkLocked(addr)
            } else {
                val payloadSize = link.payloadSizes[addr] ?: 20
                link.onDiag?.invoke("write-fail $addr s=$status mtu=$payloadSize")
                // 失敗時は 20B へ降格して chunk を作り直し、少し待ってから再送する。
                if ((link.payloadSizes[addr] ?: 20) > 20) {
                    link.payloadSizes[addr] = 20
                    state.rechunk(20)
                }
                link.mainHandler.postDelayed({
                    synchronized(link.sendLock) {
                        // The identity check skips the retry if a disconnect or a new send
                        // replaced this state during the 60 ms.
                        if (link.currentSends[addr] === state) {
                            link.writeChunkLocked(addr)
                        }
                    }
                }, 60L)
            }
        }
    }

    companion object {
        private const val TAG = "BleVelleNix"
    }
}
