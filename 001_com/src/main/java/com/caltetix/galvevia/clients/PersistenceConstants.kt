package com.caltetix.galvevia.clients

/**
 * Holds the fixed identifier used for this application's persisted data.
 */
object PersistenceConstants {
    /**
     * The service identifier for the application.
     */
    const val SERVICE = "com.caltetix.galvevia"
}
