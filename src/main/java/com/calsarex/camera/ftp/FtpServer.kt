package com.calsarex.camera.ftp

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import com.calsarex.camera.capture.CapturedPhoto
import com.calsarex.camera.net.UploadManager
import java.io.PrintWriter
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Minimal FTP server that receives camera uploads on the phone's LAN and hands
 * each stored file to the UploadManager pipeline.
 *
 * Supports passive (PASV/EPSV) and checked active (PORT/EPRT) data connections,
 * a single login, auth-failure throttling, a cap on concurrent control sessions
 * and bounded command lines.
 */
class FtpServer(
    private val context: Context,
    private val uploads: UploadManager,
    private val scope: CoroutineScope,
) {
    companion object {
        private const val TAG = "FtpServer"
    }

    enum class State { STOPPED, LISTENING, ERROR }

    /** Camera-facing session status. */
    enum class SessionState { WAITING, CAMERA_CONNECTED, LOGGED_IN, WRONG_PASSWORD, TRANSFERRING }

    private val _state = MutableStateFlow(State.STOPPED)
    val state = _state.asStateFlow()

    /** host:port + login to show the operator, or null when we have no usable IP. */
    private val _creds = MutableStateFlow<FtpCredentials?>(null)
    val creds = _creds.asStateFlow()
    private val _sessionState = MutableStateFlow(SessionState.WAITING)
    val sessionState = _sessionState.asStateFlow()
    /** Which LAN to serve the camera on. */
    enum class NetworkPath { PHONE_HOTSPOT, VENUE_WIFI }
    private val _networkPath = MutableStateFlow(NetworkPath.PHONE_HOTSPOT)
    val networkPath = _networkPath.asStateFlow()

    fun setNetworkPath(path: NetworkPath) {
        // Setting the current path again does nothing, so no rebind happens.
        if (_networkPath.value == path) return
        _networkPath.value = path
        // We're bound to the other interface's IP now: rebind on the right one
        // (the accept loop closes the socket and re-establishes).
        if (acceptJob != null) try { serverSocket?.close() } catch (e: Throwable) {
            Log.w(TAG, "FTP network-path rebind failed", e)
        }
    }

    private val configStore = FtpConfigStore(context)
    private val authThrottle = AuthThrottle()
    internal val activeSessions = AtomicInteger(0)

    private fun generateSimpleCode(): String {
        val random = SecureRandom()
        return buildString {
            // Four decimal digits give 10,000 possible codes.
            repeat(4) { append("0123456789"[random.nextInt(10)]) }
        }
    }
    private var serverSocket: ServerSocket? = null
    private var acceptJob: Job? = null

    /** Stored preset codes: loaded on first need, or three distinct ones
     *  generated and saved when none are stored. */
    private val _presetCodes = MutableStateFlow<List<String>>(emptyList())
    val presetCodes = _presetCodes.asStateFlow()

    private suspend fun ensurePresets() {
        if (_presetCodes.value.isNotEmpty()) return
        val stored = configStore.loadPresets()
        if (stored.isNotEmpty()) {
            _presetCodes.value = stored
            return
        }
        // The sequence is endless, and distinct() discards repeats, so this always yields three
        // different codes out of the 10,000 possible.
        val presets = generateSequence { generateSimpleCode() }.distinct().take(3).toList()
        try {
            configStore.savePresets(presets)
        } catch (e: Throwable) {
            Log.e(TAG, "Could not persist generated FTP presets", e)
        }
        _presetCodes.value = presets
    }

    /** Remembered login, else generate a code and remember it as both user
     *  and password. */
    private suspend fun loadOrCreateCredentials(): Pair<String, String> {
        configStore.load()?.let { return it }
        val generated = generateSimpleCode()
        // Saving is best effort; the generated login is still used for this
        // run if it fails.
        try {
            configStore.save(generated, generated)
        } catch (e: Throwable) {
            Log.e(TAG, "Could not persist generated FTP credentials", e)
        }
        return generated to generated
    }

    internal fun usableIpv4(): Inet4Address? {
        /** Hotspot-shaped interface names: ap*, swlan*, softap*, or any wlan*
         *  other than plain wlan0. */
        fun apLike(ifName: String): Boolean =
            ifName.startsWith("ap") || ifName.startsWith("swlan") ||
                ifName.startsWith("softap") || (ifName.startsWith("wlan") && ifName != "wlan0")

        val wifi = wifiIpv4()
        // Every site-local IPv4 address of an up, non-loopback interface,
        // each tagged with its interface name.
        val candidates = try {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter {
                    // An interface that can't be inspected is treated as down.
                    runCatching { it.isUp && !it.isLoopback }
                        .onFailure { e -> Log.w(TAG, "Could not inspect network interface", e) }
                        .getOrDefault(false)
                }
                .flatMap { nif ->
                    nif.inetAddresses.toList().filterIsInstance<Inet4Address>().map {
                        Cand(nif.name.lowercase(), it)
                    }
                }
                .filter { it.addr.isSiteLocalAddress }
        } catch (e: Throwable) {
            Log.w(TAG, "Could not enumerate camera-reachable interfaces", e)
            emptyList()
        }
        // Prefer the hotspot interface in PHONE_HOTSPOT mode and the Wi-Fi
        // station address in VENUE_WIFI mode; fall back to the other one.
        val hotspot = candidates.firstOrNull { apLike(it.ifName) && it.addr.hostAddress != wifi }?.addr
        val venue = candidates.firstOrNull { it.addr.hostAddress == wifi }?.addr
        val preferred = if (networkPath.value == NetworkPath.VENUE_WIFI) venue else hotspot
        if (preferred != null) return preferred
        val fallback = hotspot ?: venue
        if (fallback != null) return fallback
        // With no hotspot or station match, any wlan interface wins, then the first site-local
        // candidate.
        val wlan = candidates.firstOrNull { it.ifName.startsWith("wlan") }
        if (wlan != null) return wlan.addr
        return candidates.firstOrNull()?.addr
    }

    private fun wifiIpv4(): String? {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE)
            as? WifiManager ?: return null
        @Suppress("DEPRECATION")
        val ip = wm.connectionInfo?.ipAddress ?: return null
        // Zero means the station has no address, so there is no Wi-Fi IP to compare against.
        if (ip == 0) return null
        return "${ip and 0xff}.${ip shr 8 and 0xff}.${ip shr 16 and 0xff}.${ip shr 24 and 0xff}"
    }

    fun setCredentials(user: String, password: String) {
        // Trim surrounding whitespace; both values must be 1 to 32 characters.
        val u = user.trim()
        val p = password.trim()
        // Both values must be 1 to 32 characters after trimming; anything else is ignored without
        // a reply.
        if (u.isEmpty() || p.isEmpty() || u.length > 32 || p.length > 32) return
        scope.launch(Dispatchers.IO) {
            try {
                configStore.save(u, p)
            } catch (e: Throwable) {
                Log.e(TAG, "Could not persist FTP credentials", e)
            }
            // Restart a running server so it checks the new login.
            if (acceptJob != null) { stop(); start() }
        }
    }

    fun start() {
        if (acceptJob != null) return
        acceptJob = scope.launch(Dispatchers.IO) {
            uploads.persistFtpEnabled(true)
            // Login and presets are loaded once per start, before the first bind.
            val (user, pass) = loadOrCreateCredentials()
            ensurePresets()
            while (coroutineContext.isActive) {
                val ip = usableIpv4()
                if (ip == null) {
                    _creds.value = null
                    _state.value = State.ERROR   // no usable network; retry shortly
                    // Without a usable address the server reports ERROR and checks again every 10
                    // s.
                    delay(10_000); continue
                }
                try {
                    val sock = ServerSocket()
                    // Address reuse must be set before bind so a quick rebind to port 2121 isn't
                    // refused by the previous socket's lingering state.
                    sock.reuseAddress = true
                    sock.bind(InetSocketAddress(ip, 2121))
                    serverSocket = sock
                    val reportedIp = ip.hostAddress ?: ""
                    _creds.value = FtpCredentials(reportedIp, 2121, user, pass)
                    _state.value = State.LISTENING
                    // Closes the socket once the bound address is no longer
                    // the usable one, so the loop rebinds.
                    val watchdog = launch {
                        while (coroutineContext.isActive) {
                            delay(5_000)
                            val now = usableIpv4()?.hostAddress
                            // A null address (no usable network) also differs, so the socket is
                            // closed and the loop waits for a network.
                            if (now != reportedIp) {
                                Log.w(TAG, "Closing FTP because its local IPv4 binding disappeared")
                                runCatching { sock.close() }
                                return@launch
                            }
                        }
                    }
                    try {
                        // accept() blocks; the finally stops the watchdog if accept
                        // throws or the server is cancelled/closed while blocked.
                        while (coroutineContext.isActive) {
                            // Closing the socket from the watchdog, stop() or setNetworkPath makes
                            // accept() throw; that ends this loop and the outer loop rebinds.
                            val client = runCatching { sock.accept() }.getOrElse {
                                Log.w(TAG, "FTP accept ended", it)
                                null
                            } ?: break
                            // Cap concurrent control sessions; extra connections
                            // get a 421 right here instead of a session.
                            if (activeSessions.get() >= 8) {
                                runCatching {
                                    client.getOutputStream().write("421 Too many connections\r\n".toByteArray())
                                    client.close()
                                }.onFailure {
                                    Log.w(TAG, "FTP overload rejection failed", it)
                                }
                                continue
                            }
                            // Counted before the launch, so a burst can't pass the cap above.
                            activeSessions.incrementAndGet()
                            launch(Dispatchers.IO) {
                                // A read blocked on the control socket ignores cancellation, so
                                // stop() or a new login closes the socket to end the session.
                                val closer = launch {
                                    try { awaitCancellation() } finally { runCatching { client.close() } }
                                }
                                // Decrement in finally so a session that throws still frees its
                                // slot.
                                try {
                                    Session(client, user, pass).run()
                                } finally {
                                    closer.cancel()
                                    activeSessions.decrementAndGet()
                                }
                            }
                        }
                    } finally {
                        watchdog.cancel()
                        runCatching { sock.close() }.onFailure {
                            Log.w(TAG, "FTP control close failed", it)
                        }
                    }
                } catch (e: Throwable) {
                    _state.value = State.ERROR
                    Log.e(TAG, "FTP control socket bind/accept failed", e)
                    // After a failed bind or accept, wait 10 s before trying again.
                    delay(10_000)
                }
            }
        }
    }

    fun stop() {
        // Cancelling alone doesn't unblock accept(), so the socket is closed too.
        acceptJob?.cancel(); acceptJob = null
        runCatching { serverSocket?.close() }.onFailure {
            Log.w(TAG, "FTP server close failed", it)
        }
        serverSocket = null
        _state.value = State.STOPPED
        _sessionState.value = SessionState.WAITING
        uploads.persistFtpEnabled(false)
    }

    inner class Session(
        private val control: Socket,
        private val user: String,
        private val pass: String,
    ) {
        private val input = control.getInputStream()
        private val writer = PrintWriter(control.getOutputStream(), true)
        /**
         * Sources with no readable address all share the throttle key "?".
         */
        private val remoteIp = control.inetAddress?.hostAddress ?: "?"
        private var authedUser = false
        private var loggedIn = false
        private var failedAuth = 0
        @Volatile private var pasvServer: ServerSocket? = null
        private var activeData: Socket? = null
        private var transferJob: Job? = null
        private val abortRequested = java.util.concurrent.atomic.AtomicBoolean(false)
        private var pendingAllo = 0L
        @Volatile private var activeAddress: InetSocketAddress? = null
        /**
         * A random value, fresh for each session, that goes with every upload of this session.
         */
        private val ingestScope = java.util.UUID.randomUUID().toString()

        suspend fun run() {
            // Per-source lockout: refuse sources with too many recent failed logins.
            if (authThrottle.isLockedOut(remoteIp)) {
                // A locked-out source gets only this line, then falls through to the cleanup
                // below.
                reply("421 Too many failed logins — try again shortly")
            } else {
            try {
                // An idle control connection times out after 5 minutes; the read throws and the
                // session ends.
                control.soTimeout = 5 * 60_000
            } catch (e: Throwable) {
                Log.w(TAG, "Could not set FTP control timeout", e)
            }
            _sessionState.value = SessionState.CAMERA_CONNECTED
            reply("220 CalsaRex Camera FTP ready")
            try {
                while (!control.isClosed) {
                    val rawLine = readCommandLine() ?: break
                    val cmd = rawLine.substringBefore(' ').uppercase()
                    // A line with no space gives an empty argument, and commands match
                    // case-insensitively.
                    val arg = rawLine.substringAfter(' ', "").trim()
                    if (!handleCommand(cmd, arg)) break
                }
            } catch (e: Throwable) {
                Log.w(TAG, "FTP control session ended", e)
            }
            }
            // Set before closing the data socket so receive() suppresses its "426 Transfer failed"
            // reply and leaves the session state alone.
            abortRequested.set(true)
            runCatching { activeData?.close() }.onFailure {
                Log.w(TAG, "FTP data close failed", it)
            }
            transferJob?.cancel()
            runCatching { pasvServer?.close() }.onFailure {
                Log.w(TAG, "FTP passive close failed", it)
            }
            runCatching { control.close() }.onFailure {
                Log.w(TAG, "FTP control close failed", it)
            }
            // Only go back to WAITING if no other (stuck/parallel) session is
            // still live, so one lingering connection can't hide another transfer.
            if (activeSessions.get() <= 1) _sessionState.value = SessionState.WAITING
        }

        private suspend fun handleCommand(cmd: String, arg: String): Boolean {
            when (cmd) {
                "USER" -> { authedUser = arg == user; loggedIn = false; reply("331 Password required") }
                "PASS" -> return handlePass(arg)
                "SYST" -> reply("215 UNIX Type: L8")
                "FEAT" -> reply("211-Features:\r\n PASV\r\n EPSV\r\n PORT\r\n EPRT\r\n SIZE\r\n211 End")
                "TYPE" -> reply("200 Type set to $arg")
                "PWD", "XPWD" -> reply("257 \"/\" is current directory")
                "MKD", "XMKD" -> reply("257 \"$arg\" created")
                "CWD", "XCWD" -> reply("250 Directory changed")
                "CDUP" -> reply("250 OK")
                "DELE" -> reply("250 Deleted")
                "SIZE" -> reply("213 0")
                "ALLO" -> { pendingAllo = arg.substringBefore(' ').trim().toLongOrNull() ?: 0L; reply("200 OK") }
                "PORT" -> if (loggedIn) handlePort(arg) else reply("530 Not logged in")
                "EPRT" -> if (loggedIn) handleEprt(arg) else reply("530 Not logged in")
                "EPSV" -> if (loggedIn) handleEpsv() else reply("530 Not logged in")
                "PASV" -> if (loggedIn) handlePasv() else reply("530 Not logged in")
                "STOR" -> startStor(arg)
                "ABOR" -> handleAbor()
                "NOOP", "OPTS" -> reply("200 OK")
                "QUIT" -> { reply("221 Bye"); return false }
                else -> reply("502 Command not implemented")
            }
            return true
        }

        /** Returns false when the session must be closed after too many failures. */
        private fun handlePass(arg: String): Boolean {
            if (authedUser && FtpAuth.passwordMatches(arg, pass)) {
                loggedIn = true
                _sessionState.value = SessionState.LOGGED_IN
                authThrottle.recordSuccess(remoteIp)
                reply("230 Logged in")
                return true
            }
            loggedIn = false
            _sessionState.value = SessionState.WRONG_PASSWORD
            failedAuth++
            authThrottle.recordFailure(remoteIp)
            Log.w(TAG, "Rejected FTP login from source $remoteIp")
            reply("530 Login incorrect")
            // The session closes after 5 failures in this session or once the source is locked
            // out.
            if (failedAuth < 5 && !authThrottle.isLockedOut(remoteIp)) return true
            reply("421 Too many failures")
            return false
        }

        /** Active mode: the target comes from FtpProtocol's checked parser. */
        private fun handlePort(arg: String) {
            val target = FtpProtocol.parsePort(arg, control.inetAddress)
            if (target == null) {
                reply("501 Invalid or unsafe PORT address")
                return
            }
            runCatching { pasvServer?.close() }.onFailure {
                Log.w(TAG, "FTP passive socket close failed", it)
            }
            pasvServer = null; activeAddress = target
            reply("200 PORT command successful")
        }

        private fun handleEprt(arg: String) {
            val target = FtpProtocol.parseEprt(arg, control.inetAddress)
            if (target == null) {
                reply("501 Invalid or unsafe EPRT address")
                return
            }
            runCatching { pasvServer?.close() }.onFailure {
                Log.w(TAG, "FTP passive socket close failed", it)
            }
            pasvServer = null; activeAddress = target
            reply("200 EPRT command successful")
        }

        private fun handleEpsv() {
            // reply() returns Unit, so it can be returned directly to bail out.
            val server = openPassiveSocket() ?: return reply("425 Can't open data connection")
            activeAddress = null
            reply("229 Entering Extended Passive Mode (|||${server.localPort}|)")
        }

        private fun handlePasv() {
            val server = openPassiveSocket() ?: return reply("425 Can't open data connection")
            activeAddress = null
            val port = server.localPort
            val host = control.localAddress?.hostAddress ?: "127.0.0.1"
            val octets = host.split('.')
            // PASV can only describe an IPv4 address.
            if (octets.size != 4) return reply("425 Use EPSV (non-IPv4 link)")
            // The port is split into high and low bytes: 50123 becomes 195,203 (195 * 256 + 203).
            reply("227 Entering Passive Mode (${octets.joinToString(",")},${port shr 8},${port and 0xff})")
        }

        /** Runs the transfer in its own job so the control connection keeps
         *  answering (e.g. ABOR) while data flows. */
        private suspend fun startStor(requested: String) {
            if (!loggedIn) return reply("530 Not logged in")
            // Only one transfer runs per session at a time. The last one's final reply can bring
            // the camera's next STOR before its job has finished cleaning up: give it a moment.
            withTimeoutOrNull(1_000) { transferJob?.join() }
            if (transferJob?.isActive == true) return reply("450 Another transfer is already active")
            val name = FtpProtocol.sanitizeStorName(requested, 100)
                ?: return reply("553 Invalid file name")
            // ALLO applies to one STOR only; reset it so the next upload doesn't inherit the size.
            val allo = pendingAllo
            pendingAllo = 0L
            // Clear any earlier abort so this transfer isn't treated as aborted from the start.
            abortRequested.set(false)
            // The job runs in the server scope, so run() cancels it explicitly when the session
            // ends.
            transferJob = scope.launch(Dispatchers.IO) { receive(name, allo) }
        }

        private fun handleAbor() {
            val job = transferJob
            if (job != null && job.isActive) {
                abortRequested.set(true)
                runCatching { activeData?.close() }.onFailure {
                    Log.w(TAG, "FTP ABOR data close failed", it)
                }
                runCatching { pasvServer?.close() }.onFailure {
                    Log.w(TAG, "FTP ABOR passive close failed", it)
                }
                transferJob?.cancel()
                // An FTP abort answers the interrupted transfer with 426, then confirms the ABOR
                // with 226.
                reply("426 Transfer aborted")
                reply("226 Abort successful")
                Log.w(TAG, "FTP transfer aborted by camera")
            } else {
                reply("225 No transfer in progress")
            }
        }

        internal suspend fun receive(requested: String, allo: Long) {
            // Snapshot the data setup so a PASV or PORT arriving during the transfer can't change
            // which socket this transfer uses.
            val passiveServer = pasvServer
            val activeTarget = activeAddress
            if (passiveServer == null && activeTarget == null) return reply("425 Use PASV, EPSV, PORT or EPRT first")
            reply("150 Opening data connection")
            // A negative ALLO value is treated as no expected size.
            val expectedSize = allo.takeIf { it >= 0L } ?: 0L
            try {
                val data = if (passiveServer != null) {
                    // Only the camera on the control connection may deliver the data; another
                    // host's connection is closed and the wait goes on.
                    var peer = passiveServer.accept()
                    while (peer.inetAddress != control.inetAddress) { peer.close(); peer = passiveServer.accept() }
                    peer
                } else {
                    Socket().apply {
                        reuseAddress = true
                        // Binding to the control connection's local address makes the active
                        // connection leave from the interface the camera reached.
                        bind(InetSocketAddress(control.localAddress, 0))
                        // The check above guarantees activeTarget is set whenever there is no
                        // passive socket.
                        connect(activeTarget!!, 30_000)
                    }
                }
                activeData = data
                // use closes the data socket on every path, including exceptions.
                data.use {
                    runCatching { data.soTimeout = 30_000 }.onFailure {
                        Log.w(TAG, "Could not set FTP data timeout", it)
                    }
                    val mime = mimeFor(requested)
                    _sessionState.value = SessionState.TRANSFERRING
                    val result = data.getInputStream().use { stream ->
                        uploads.submitStreamed(
                            requested, mime, CapturedPhoto.Source.FTP, stream,
                            expectedSize, allo, mime == "image/jpeg",
                            ingestScope,
                            { abortRequested.get() },
                        )
                    }
                    when (result) {
                        UploadManager.StreamedResult.ACCEPTED -> reply("226 Transfer complete")
                        UploadManager.StreamedResult.OVERSIZED -> reply("552 File exceeds 200 MB limit")
                        UploadManager.StreamedResult.PERSIST_FAILED ->
                            reply("426 Transfer not safely stored; keep the camera original and retry")
                        UploadManager.StreamedResult.INCOMPLETE -> {
                            // A size mismatch means bytes went missing; ask for a
                            // retry from the unchanged original.
                            Log.e(TAG, "FTP STOR size mismatch for sanitized name $requested")
                            reply("426 Transfer incomplete; keep the camera original and retry")
                        }
                        UploadManager.StreamedResult.INVALID_IMAGE -> {
                            Log.e(TAG, "FTP STOR rejected invalid JPEG boundaries for sanitized name $requested")
                            reply("451 Invalid JPEG; keep the camera original and retry")
                        }
                        // No reply here, since handleAbor() already sent 426 and 226.
                        UploadManager.StreamedResult.ABORTED -> Unit // ABOR already emitted 426/226
                    }
                }
            } catch (e: Throwable) {
                // An exception after ABOR or session close comes from the closed socket, so no
                // extra reply is sent.
                if (!abortRequested.get()) {
                    Log.w(TAG, "FTP data transfer failed for sanitized name $requested", e)
                    reply("426 Transfer failed")
                }
            } finally {
                activeData = null
                runCatching { passiveServer?.close() }.onFailure {
                    Log.w(TAG, "FTP passive socket close failed", it)
                }
                // The reply above may already have brought the camera's next PASV or PORT; that
                // one stays for the next transfer.
                if (pasvServer === passiveServer) pasvServer = null
                if (activeAddress === activeTarget) activeAddress = null
                // After an abort the state is left unchanged so the WAITING set at session close
                // isn't overwritten.
                if (!abortRequested.get()) _sessionState.value = SessionState.LOGGED_IN
            }
        }

        // Binds an ephemeral port on the local address the camera connected to.
        private fun openPassiveSocket(): ServerSocket? {
            runCatching {
                pasvServer?.close()
            }.onFailure {
                Log.w(TAG, "FTP passive close failed", it)
            }
            return runCatching {
                ServerSocket().apply {
                    // If the camera doesn't connect within 30 s, accept() throws and the transfer
                    // ends with 426.
                    soTimeout = 30_000
                    // Best effort: a refused buffer size is only logged.
                    runCatching { receiveBufferSize = 1_048_576 }
                        .onFailure { Log.w(TAG, "Could not enlarge FTP receive buffer", it) }
                    // A port of 0 lets the OS pick a free port, which the PASV and EPSV replies
                    // then report.
                    bind(InetSocketAddress(control.localAddress, 0))   // family = the camera's, ephemeral port
                    pasvServer = this
                }
            }.getOrElse {
                Log.w(TAG, "Could not open FTP passive socket", it)
                null
            }
        }

        private fun mimeFor(name: String): String =
            when (name.substringAfterLast('.', "").lowercase()) {
                "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"
                "heic", "heif" -> "image/heic"; "tif", "tiff" -> "image/tiff"
                // Camera RAW formats share one generic raw MIME type.
                "cr2", "cr3", "nef", "arw", "dng", "rw2", "orf", "raf" -> "image/x-dcraw"
                // Anything else is passed on as a generic binary type.
                else -> "application/octet-stream"
            }

        private fun readCommandLine(): String? {
            val line = StringBuilder()
            while (true) {
                val byte = input.read()
                // End of stream returns a partial line once, then null on the next call.
                if (byte == -1) return if (line.isEmpty()) null else line.toString()
                // Each byte becomes one char, so a multi-byte UTF-8 name arrives as several chars.
                val char = byte.toChar()
                // Bare LF is accepted as a line end and a trailing CR is dropped.
                if (char == '\n') return line.toString().removeSuffix("\r")
                // Lines longer than 1,024 characters throw, and run() catches it and ends the
                // session.
                if (line.length >= 1_024) throw java.io.IOException("control line too long")
                line.append(char)
            }
        }

        /**
         * Both the control loop and the transfer job reply, so writes are serialized to keep lines
         * from interleaving.
         */
        private fun reply(line: String) = synchronized(writer) { writer.print("$line\r\n"); writer.flush() }
    }
}
