package com.caltetix.galvevia.clients.ui

/**
 * A content-type function that ignores its item and always returns null.
 */
private object HomePanelNullContentType: (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }

}
