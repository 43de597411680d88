/*
 * Finds a PTP-IP camera on a Wi-Fi network, which need not have internet access, and opens a
 * session with it. Both public entry points first obtain such a network through withWifiNetwork,
 * which holds the network request only while its block runs. Discovery then runs on that network
 * through discoverOn, which stops at the first source (gateway, mDNS, SSDP, subnet sweep) that
 * yields hosts accepting a TCP connection on the PTP-IP port. Failures other than cancellation are
 * logged and become null or an empty list.
 */
package com.calsarex.camera.ptp

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class PtpIpConnector(context: Context) {
    private val app = context.applicationContext
    private val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Supplies the initiator GUID passed to every PtpIpDevice.connect call, through loadOrCreate.
     */
    private val identity = PtpIpIdentityStore(app)

    /** Connects to [host], or discovers a camera when it is null or not a valid IPv4 address. */
    suspend fun connect(host: String?, capability: CameraCapability?): PtpIpDevice? = try {
        withWifiNetwork { network ->
            val target = host?.trim()?.takeIf(PtpIpCandidates::isValidIpv4)
                ?: discoverOn(network).firstOrNull()?.host
                ?: return@withWifiNetwork null
            // Network.socketFactory creates sockets bound to the requested Wi-Fi network, so the
            // session does not go out over mobile data even when that is the default route.
            withContext(Dispatchers.IO) {
                PtpIpDevice.connect(
                    host = target,
                    capability = capability,
                    socketFactory = network.socketFactory,
                    initiatorGuid = identity.loadOrCreate(),
                )
            }
        }
    } catch (e: CancellationException) { throw e } catch (e: Throwable) {
        Log.e(TAG, "PTP-IP connection setup failed", e); null
    }

    suspend fun discover(): List<PtpIpCandidate> = try {
        // withWifiNetwork returns null when no Wi-Fi network appears within the timeout, which
        // orEmpty turns into an empty list.
        withWifiNetwork(::discoverOn).orEmpty()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Log.e(TAG, "PTP-IP discovery failed", e)
        emptyList()
    }

    /** Tries the DHCP gateway, then mDNS, then SSDP, and finally sweeps the /24 subnet. */
    private suspend fun discoverOn(network: Network): List<PtpIpCandidate> {
        val link = connectivity.getLinkProperties(network) ?: return emptyList()
        val gateway = gateway(link)?.let { listOf(PtpIpCandidate(it, DiscoverySource.DHCP_GATEWAY)) }.orEmpty()
        // A reachable gateway is returned alone, and the slower mDNS, SSDP and sweep steps are
        // skipped.
        gateway.filter { probe(network, it.host) }.takeIf { it.isNotEmpty() }?.let { return it }

        // mDNS hosts are probed one after another, not in parallel.
        val mdns = discoverMdns().map { PtpIpCandidate(it, DiscoverySource.MDNS) }.filter { probe(network, it.host) }
        mdns.takeIf { it.isNotEmpty() }?.let {
            return PtpIpCandidates.ordered(it)
        }

        val ssdp = discoverSsdp(network).map { PtpIpCandidate(it, DiscoverySource.SSDP) }.filter { probe(network, it.host) }
        ssdp.takeIf { it.isNotEmpty() }?.let {
            // mdns is always empty at this point, so the result holds only SSDP hosts.
            return PtpIpCandidates.ordered(mdns + it)
        }

        // The sweep probes up to 253 addresses in batches of 16 run in parallel, and each batch
        // finishes before the next starts. With a 250 ms probe timeout this is about 16 batches,
        // so roughly 4 seconds in the worst case.
        val sweep = subnetHosts(link).chunked(SWEEP_CONCURRENCY).flatMap { batch ->
            coroutineScope {
                batch.map { host -> async(Dispatchers.IO) { host.takeIf { probe(network, it) } } }.awaitAll()
                    .filterNotNull()
            }
        }.map { PtpIpCandidate(it, DiscoverySource.SUBNET_SWEEP) }
        // mdns and ssdp are both empty here, so the result is the ordered sweep hits alone.
        return PtpIpCandidates.ordered(mdns + ssdp + sweep)
    }

    /**
     * Requests a Wi-Fi network without requiring internet capability and waits up to 10 seconds
     * for onAvailable. On timeout it returns null without running block. Otherwise block runs
     * while the request is still registered, and the callback is unregistered afterwards.
     */
    private suspend fun <T> withWifiNetwork(block: suspend (Network) -> T): T? {
        var callback: ConnectivityManager.NetworkCallback? = null
        return try {
            val network = withTimeoutOrNull(NETWORK_REQUEST_TIMEOUT_MS) {
                suspendCancellableCoroutine<Network> { continuation ->
                    val request = NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build()
                    val local = object : ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(network: Network) {
                            // onAvailable can fire again after the continuation has resumed, and
                            // resuming twice throws, so the isActive check guards it.
                            if (continuation.isActive) continuation.resume(network)
                        }
                    }
                    callback = local
                    connectivity.requestNetwork(request, local)
                    continuation.invokeOnCancellation {
                        runCatching { connectivity.unregisterNetworkCallback(local) }
                            .onFailure { Log.w(TAG, "Wi-Fi network callback cleanup failed", it) }
                        // Clearing callback after a cancelled wait keeps the finally block from
                        // unregistering the same callback a second time.
                        if (callback === local) callback = null
                    }
                }
            } ?: return null
            block(network)
        } finally {
            // Unregistering releases the network request once block has finished or failed.
            callback?.let {
                runCatching { connectivity.unregisterNetworkCallback(it) }
                    .onFailure { Log.w(TAG, "Wi-Fi network callback cleanup failed", it) }
            }
        }
    }

    /**
     * Suppresses deprecation warnings from the NsdManager calls used below.
     */
    @Suppress("DEPRECATION")
    private suspend fun discoverMdns(): List<String> {
        val manager = app.getSystemService(Context.NSD_SERVICE) as NsdManager
        // Resolve callbacks can arrive on other threads while this coroutine reads the set, so a
        // concurrent set is used; it also drops duplicate addresses.
        val found = ConcurrentHashMap.newKeySet<String>()
        var discoveryListener: NsdManager.DiscoveryListener? = null
        return try {
            discoveryListener = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(serviceType: String) = Unit
                override fun onDiscoveryStopped(serviceType: String) = Unit
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                    runCatching { manager.stopServiceDiscovery(this) }
                    Log.w(TAG, "PTP-IP mDNS discovery failed: $errorCode")
                }
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
                override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                    manager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                            Log.w(TAG, "PTP-IP mDNS resolve failed: $errorCode")
                        }
                        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                            // Only services that resolve to an address are kept.
                            serviceInfo.host?.hostAddress?.let(found::add)
                        }
                    })
                }
                override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit
            }
            manager.discoverServices(PTP_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
            // Results are collected for a fixed 1.5 second window. Services that resolve after
            // that are dropped, and the finally block stops discovery.
            delay(MDNS_WINDOW_MS)
            found.toList()
        } finally {
            discoveryListener?.let { listener ->
                runCatching { manager.stopServiceDiscovery(listener) }
                    .onFailure { Log.w(TAG, "PTP-IP mDNS cleanup failed", it) }
            }
        }
    }

    /**
     * Sends one SSDP M-SEARCH multicast from a socket bound to the Wi-Fi network and collects the
     * hosts that reply within the window.
     */
    private suspend fun discoverSsdp(network: Network): List<String> = withContext(Dispatchers.IO) {
        runCatching {
            DatagramSocket().use { socket ->
                network.bindSocket(socket)
                // The receive timeout equals the window, so a 1.5 second silence ends collection
                // early through the failure check below.
                socket.soTimeout = 1_500
                val message = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: ssdp:all\r\n\r\n".toByteArray()
                socket.send(DatagramPacket(message, message.size, InetAddress.getByName("239.255.255.250"), 1_900))
                val found = LinkedHashSet<String>()
                val deadline = System.currentTimeMillis() + SSDP_WINDOW_MS
                while (System.currentTimeMillis() < deadline) {
                    val buffer = ByteArray(2_048)
                    val packet = DatagramPacket(buffer, buffer.size)
                    // Any receive failure, including a timeout, ends the loop and keeps the hosts
                    // found so far.
                    if (runCatching { socket.receive(packet) }.isFailure) break
                    val text = String(packet.data, 0, packet.length)
                    val location = text.lines().firstOrNull { it.startsWith("location:", ignoreCase = true) }
                        ?.substringAfter(':')?.trim()
                    val host = location?.let { runCatching { URI(it).host }.getOrNull() }
                        ?: packet.address.hostAddress
                    host?.let(found::add)
                }
                found.toList()
            }
        }.getOrElse {
            Log.w(TAG, "PTP-IP SSDP discovery failed", it)
            emptyList()
        }
    }

    /**
     * Picks the first default route whose gateway is IPv4, and ignores IPv6 gateways.
     */
    private fun gateway(link: LinkProperties): String? = link.routes.firstOrNull { route ->
        route.isDefaultRoute && route.gateway is Inet4Address
    }?.gateway?.hostAddress

    /**
     * Probes a host with a TCP connect to the default PTP-IP port through the network's socket
     * factory, waiting at most 250 ms. The socket is closed at once, and any exception counts as
     * unreachable.
     */
    private suspend fun probe(network: Network, host: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            network.socketFactory.createSocket().use { it.connect(InetSocketAddress(host, PtpIpDevice.PORT_DEFAULT), PROBE_TIMEOUT_MS) }
        }.isSuccess
    }

    private fun subnetHosts(link: LinkProperties): List<String> {
        val address = link.linkAddresses.mapNotNull { it.address as? Inet4Address }.firstOrNull() ?: return emptyList()
        val parts = address.hostAddress?.split('.') ?: return emptyList()
        if (parts.size != 4) return emptyList()
        val prefix = parts.dropLast(1).joinToString(".")
        return (1..254).map { "$prefix.$it" }.filter { it != address.hostAddress }
    }

    /**
     * All time values are in milliseconds, and SWEEP_CONCURRENCY is the number of sweep probes per
     * batch.
     */
    private companion object {
        const val TAG = "PtpIpConnector"
        const val PTP_SERVICE_TYPE = "_ptp._tcp."
        const val NETWORK_REQUEST_TIMEOUT_MS = 10_000L
        const val MDNS_WINDOW_MS = 1_500L
        const val SSDP_WINDOW_MS = 1_500L
        const val PROBE_TIMEOUT_MS = 250
        const val SWEEP_CONCURRENCY = 16
    }
}
