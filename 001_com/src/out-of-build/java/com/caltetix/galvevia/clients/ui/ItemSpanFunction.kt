package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanFunction<T>(
    private val span: LazyGridItemSpanScope.(Int, T) -> GridItemSpan,
    private val items: List<T>
): LazyGridItemSpanScope.(Int) -> GridItemSpan {
    /**
     * Index must lie within items, or indexing throws.
     */
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan = p1.span(p2, items[p2])
}
