/*
 * Holds the server base address and API key as compile-time constants.
 */
package com.crm.chat.data

object AppConstants {
    const val SERVER_URL = "https://server.example"
    const val API_KEY = "YOUR_API_KEY"
}
