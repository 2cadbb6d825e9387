package com.caltetix.galvevia.clients

import kotlin.uuid.Uuid

/**
 * Interface for a persistent store. This may be implemented in a platform-specific way.
 *
 * The store must keep values encrypted (on a disk or similar).
 */
interface IStore {
    /**
     * Implements a single stored property with no cache.
     */
    interface IStoredProperty<T> {
        /**
         * Load the value from storage, or null if not present.
         */
        fun load(): T?

        /**
         * Store the value to storage.
         */
        fun save(value: T)

        /**
         * Erase the value from storage.
         */
        fun erase()
    }

    /**
     * The refresh token, used for access to the server.
     */
    fun refreshToken(): IStoredProperty<Uuid>

    /**
     * The configured server URL.
     */
    fun server(): IStoredProperty<String>
}
