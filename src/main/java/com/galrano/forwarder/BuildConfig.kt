package com.galrano.forwarder

/** Build constants (the Maven build has no generated BuildConfig). */
object BuildConfig {
    const val APPLICATION_ID = "com.galrano.forwarder"
    const val VERSION_NAME = "3.11.3"
    const val VERSION_CODE = 35
    const val WEB_ADMIN_BASE_URL = "https://app-portal.example/v2"
}
