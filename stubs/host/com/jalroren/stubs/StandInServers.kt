// Stand-in for the three servers the app calls, none of which can be reached here: the control
// plane (http://203.0.113.10:8082: activation, WG provisioning, split-tunnel policy), the update
// server (https://updates.example: manifest and APKs) and the diagnostics server
// (https://diagnostics.example/upload/logs). One loopback listener acts as the JVM's HTTP(S)
// proxy: plain requests arrive in absolute form, https ones as CONNECT followed by TLS with a
// certificate from a CA made here and trusted through the JVM's trust store settings. The app's
// URLs stay as written; every answer is computed from the requests and this object's state.
package com.jalroren.stubs

import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLSocket
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers a single request on each connection and then closes it, sending Connection: close. A
 * request body is read only up to its Content-Length header, so a chunked body without that header
 * is read as empty. The handler is chosen by the request's host:port: the control plane, update or
 * diagnostics handler. Any request that no handler claims gets a 404 with a JSON error.
 */
class StandInServers private constructor(ca: HeldCertificate) {

    /** One request as the stand-in saw it; header names are lower case. */
    class Request(
        val method: String,
        val host: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: ByteArray,
    ) {
        fun json() = JSONObject(String(body))
    }

    class Response(val code: Int, val body: ByteArray, val type: String = "application/json") {
        constructor(code: Int, json: JSONObject) : this(code, json.toString().toByteArray())
    }

    private val random = SecureRandom()
    val requests = CopyOnWriteArrayList<Request>()
    /** "host:port" of the servers that are down: their connections are dropped unanswered. */
    val down: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val controlPlane = ControlPlane()
    val updates = UpdateServer()
    val diagnostics = Diagnostics()

    private val tls = HandshakeCertificates.Builder()
        .heldCertificate(
            HeldCertificate.Builder()
                .addSubjectAlternativeName("*.example")
                .addSubjectAlternativeName("localhost")
                .signedBy(ca)
                .build(),
            ca.certificate,
        )
        .build()
    private val listener = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = listener.localPort

    init {
        Thread({
            while (true) {
                val socket = runCatching { listener.accept() }.getOrNull() ?: break
                Thread({ runCatching { serve(socket) } }, "stand-in-conn").apply { isDaemon = true }.start()
            }
        }, "stand-in-accept").apply { isDaemon = true }.start()
    }

    /** Forgets every request, code, device, file and upload, and brings all servers up. */
    fun reset() {
        requests.clear()
        down.clear()
        controlPlane.issued.clear()
        controlPlane.devices.clear()
        updates.channels.clear()
        updates.files.clear()
        updates.apkDelayMs = 0L
        diagnostics.uploads.clear()
    }

    fun requestsTo(path: String) = requests.filter { it.path == path }

    private fun serve(socket: Socket) = socket.use {
        socket.soTimeout = 30_000
        val input = BufferedInputStream(socket.getInputStream())
        val (method, target) = (readLine(input) ?: return).split(' ').let { it[0] to it[1] }
        val headers = readHeaders(input)
        if (method == "CONNECT") {
            if (target in down) return
            socket.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
            val ssl = tls.sslSocketFactory().createSocket(socket, target.substringBefore(':'), port, true) as SSLSocket
            ssl.useClientMode = false
            ssl.startHandshake()
            val tlsInput = BufferedInputStream(ssl.inputStream)
            val line = readLine(tlsInput) ?: return
            handle(target, line.split(' ')[0], line.split(' ')[1], readHeaders(tlsInput), tlsInput, ssl.outputStream)
            ssl.close()
        } else {
            val uri = URI(target)
            val host = "${uri.host}:${if (uri.port == -1) 80 else uri.port}"
            if (host in down) return
            handle(host, method, uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: ""), headers, input, socket.getOutputStream())
        }
    }

    private fun handle(host: String, method: String, target: String, headers: Map<String, String>, input: InputStream, out: OutputStream) {
        val body = input.readNBytes(headers["content-length"]?.toInt() ?: 0)
        val query = target.substringAfter('?', "").split('&').filter { '=' in it }
            .associate { java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val request = Request(method, host, target.substringBefore('?'), query, headers, body)
        requests += request
        val response = when (host) {
            CONTROL_PLANE -> controlPlane.handle(request)
            UPDATES -> updates.handle(request)
            DIAGNOSTICS -> diagnostics.handle(request)
            else -> null
        } ?: Response(404, JSONObject().put("error", "not found"))
        out.write(
            ("HTTP/1.1 ${response.code} ${if (response.code < 400) "OK" else "Error"}\r\n" +
                "Content-Type: ${response.type}\r\nContent-Length: ${response.body.size}\r\nConnection: close\r\n\r\n").toByteArray(),
        )
        out.write(response.body)
        out.flush()
    }

    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return if (sb.isEmpty()) null else sb.toString()
            if (c == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(c.toChar())
        }
    }

    private fun readHeaders(input: InputStream): Map<String, String> {
        val headers = mutableMapOf<String, String>()
        while (true) {
            val line = readLine(input)
            if (line.isNullOrEmpty()) return headers
            headers[line.substringBefore(':').trim().lowercase()] = line.substringAfter(':').trim()
        }
    }

    private fun randomKey(): String = Base64.getEncoder().encodeToString(ByteArray(32).also(random::nextBytes))

    /** Issues codes, activates devices and keeps each device's WG config, policy and domains. */
    inner class ControlPlane {
        inner class Device(val uuid: String, val code: String, val index: Int) {
            val wg: JSONObject = JSONObject()
                .put("private_key", randomKey())
                .put("address", "10.8.0.${index + 2}/32")
                .put("dns", JSONArray(listOf("10.8.0.1")))
                .put("mtu", 1280)
                .put("peer", JSONObject()
                    .put("public_key", serverKey)
                    .put("endpoint", "relay.example:51820")
                    .put("allowed_ips", JSONArray(listOf("0.0.0.0/0")))
                    .put("persistent_keepalive", 25))
                .put("obfuscation", JSONObject()
                    .put("jc", 3 + random.nextInt(8)).put("jmin", 40).put("jmax", 70)
                    .put("s1", 15 + random.nextInt(136)).put("s2", 15 + random.nextInt(136))
                    .put("h1", 5L + random.nextInt(Int.MAX_VALUE - 5)).put("h2", 5L + random.nextInt(Int.MAX_VALUE - 5))
                    .put("h3", 5L + random.nextInt(Int.MAX_VALUE - 5)).put("h4", 5L + random.nextInt(Int.MAX_VALUE - 5)))
            var policyVersion = 1L
            var bypassSubnets = listOf("192.168.0.0/16")
            var bypassDomains = listOf("gosuslugi.ru")
            @Volatile var userDomains: List<String>? = null

            fun policy(): JSONObject = JSONObject()
                .put("policy_version", policyVersion)
                .put("split_mode", "Manual")
                .put("bypass_subnets", JSONArray(bypassSubnets))
                .put("bypass_domains", JSONArray(bypassDomains))
                .put("builtin_shadowing_enabled", true)
        }

        val issued: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val devices = ConcurrentHashMap<String, Device>()
        private val serverKey = randomKey()
        private val nextIndex = AtomicInteger()

        /** A new code valid by the app's rules (OTL-XXX-XXX-XXX) that /v1/activate accepts. */
        fun issueCode(): String {
            val alphabet = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"
            val code = "OTL-" + (1..3).joinToString("-") { (1..3).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("") }
            issued += code
            return code
        }

        fun deviceForCode(code: String): Device? = devices.values.firstOrNull { it.code == code }

        /** Publishes a new policy version for [uuid]'s device. */
        fun updatePolicy(uuid: String, bypassSubnets: List<String>, bypassDomains: List<String>) {
            val device = devices.getValue(uuid)
            device.bypassSubnets = bypassSubnets
            device.bypassDomains = bypassDomains
            device.policyVersion++
        }

        internal fun handle(r: Request): Response? = when ("${r.method} ${r.path}") {
            "POST /v1/activate" -> {
                val code = r.json().optString("code")
                if (code !in issued) {
                    Response(403, JSONObject().put("error", "unknown code"))
                } else {
                    // The same code activates the same device again.
                    val device = deviceForCode(code) ?: Device(UUID.randomUUID().toString(), code, nextIndex.getAndIncrement())
                        .also { devices[it.uuid] = it }
                    Response(200, JSONObject()
                        .put("device_uuid", device.uuid)
                        .put("relay_endpoint", "relay.example:443")
                        .put("policy", device.policy())
                        .put("wg", device.wg))
                }
            }
            "POST /v1/wg/provision" -> devices[r.json().optString("device_uuid")]
                ?.let { Response(200, JSONObject().put("wg", it.wg)) }
                ?: Response(404, JSONObject().put("error", "unknown device"))
            "GET /v1/policy" -> when (val uuid = r.query["device_uuid"]) {
                // Without a device the general policy: no device-specific entries.
                null -> Response(200, JSONObject().put("policy_version", 1).put("split_mode", "Manual").put("builtin_shadowing_enabled", true))
                else -> devices[uuid]?.let { Response(200, it.policy()) } ?: Response(404, JSONObject().put("error", "unknown device"))
            }
            "POST /v1/policy/user-domains" -> {
                val body = r.json()
                devices[body.optString("device_uuid")]?.let { device ->
                    val arr = body.getJSONArray("domains")
                    device.userDomains = (0 until arr.length()).map { arr.getString(it) }
                    Response(200, JSONObject().put("ok", true))
                } ?: Response(404, JSONObject().put("error", "unknown device"))
            }
            else -> null
        }
    }

    /** Serves the manifest computed from the APKs it is given, and the APKs themselves. */
    inner class UpdateServer {
        internal val channels = ConcurrentHashMap<String, Triple<Int, String, String>>()
        internal val files = ConcurrentHashMap<String, ByteArray>()
        /** How long an APK download waits before its answer, as over a slow link. */
        @Volatile var apkDelayMs = 0L

        /** Puts [apk] on [channel] ("stable" or "beta") as version [code]/[name]. */
        fun publish(channel: String, code: Int, name: String, apk: ByteArray, changelog: String = "") {
            files["jalroren-vpn-$code.apk"] = apk
            channels[channel] = Triple(code, name, changelog)
        }

        internal fun handle(r: Request): Response? {
            if (r.method != "GET") return null
            if (r.path == "/manifest.json") {
                val manifest = JSONObject()
                channels.forEach { (channel, entry) ->
                    val (code, name, changelog) = entry
                    val apk = files.getValue("jalroren-vpn-$code.apk")
                    manifest.put(channel, JSONObject()
                        .put("code", code)
                        .put("name", name)
                        .put("url", "https://updates.example/apk/jalroren-vpn-$code.apk")
                        .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
                        .put("size", apk.size)
                        .put("changelog", changelog))
                }
                return Response(200, manifest)
            }
            Thread.sleep(apkDelayMs)
            return files[r.path.removePrefix("/apk/")]?.let { Response(200, it, "application/vnd.android.package-archive") }
        }
    }

    /** Stores each log upload. */
    inner class Diagnostics {
        val uploads = CopyOnWriteArrayList<Request>()

        internal fun handle(r: Request): Response? {
            if ("${r.method} ${r.path}" != "POST /upload/logs") return null
            uploads += r
            val filename = "logs-${uploads.size}-${r.headers["x-device-uuid"] ?: "unknown"}.gz"
            return Response(200, JSONObject().put("ok", true).put("filename", filename).put("size", r.body.size))
        }
    }

    companion object {
        const val CONTROL_PLANE = "203.0.113.10:8082"
        const val UPDATES = "updates.example:443"
        const val DIAGNOSTICS = "diagnostics.example:443"
        private const val CA_PROPERTY = "jalroren.standin.ca"
        private const val STORE_PASSWORD = "standin"

        @Volatile
        private var instance: StandInServers? = null

        /**
         * Starts the stand-in (once per class loader) and points the JVM's proxy settings at it.
         * The CA is made once per JVM and kept in a system property, so a second class loader
         * reuses it; the trust store must be set before the JVM's first https connection.
         */
        @Synchronized
        fun start(): StandInServers {
            instance?.let { return it }
            val ca = System.getProperty(CA_PROPERTY)?.let { HeldCertificate.decode(it) } ?: HeldCertificate.Builder()
                .certificateAuthority(0)
                .commonName("Jalroren stand-in CA")
                .build()
                .also { held ->
                    val store = KeyStore.getInstance("PKCS12").apply {
                        load(null, null)
                        setCertificateEntry("stand-in-ca", held.certificate)
                    }
                    val file = File.createTempFile("stand-in-ca", ".p12").apply { deleteOnExit() }
                    file.outputStream().use { store.store(it, STORE_PASSWORD.toCharArray()) }
                    System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
                    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
                    System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD)
                    System.setProperty(CA_PROPERTY, held.certificatePem() + held.privateKeyPkcs8Pem())
                }
            val servers = StandInServers(ca)
            for (scheme in listOf("http", "https")) {
                System.setProperty("$scheme.proxyHost", "127.0.0.1")
                System.setProperty("$scheme.proxyPort", servers.port.toString())
            }
            instance = servers
            return servers
        }
    }
}
