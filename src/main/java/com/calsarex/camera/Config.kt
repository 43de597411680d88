package com.calsarex.camera

import java.util.Properties

/**
 * Where the backend and the sign-in service are. The values come from the build's setting
 * (calsarex.properties, filled from the pom), never from an address written in code.
 */
object Config {
    private val props = Properties().apply {
        Config::class.java.getResourceAsStream("/calsarex.properties")?.use { load(it) }
    }

    val apiBase: String = props.getProperty("apiBase", "")
    val supabaseUrl: String = props.getProperty("supabaseUrl", "")
    val supabaseAnonKey: String = props.getProperty("supabaseAnonKey", "")
    val authRedirect: String = props.getProperty("authRedirect", "")
}
