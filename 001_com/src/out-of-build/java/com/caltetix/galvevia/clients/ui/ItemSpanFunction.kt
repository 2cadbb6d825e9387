/*
 * Adapts a span lambda that takes an index and its item into the index-only span function a lazy
 * grid expects, fetching the item from the list.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Because the class itself implements the function type, an instance can be passed directly as a
 * grid's span argument.
 */
class ItemSpanFunction<T>(
    private val span: LazyGridItemSpanScope.(Int, T) -> GridItemSpan,
    private val items: List<T>
): LazyGridItemSpanScope.(Int) -> GridItemSpan {
    /**
     * Index must lie within items, or indexing throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = scope.span(index, items[index])
}
