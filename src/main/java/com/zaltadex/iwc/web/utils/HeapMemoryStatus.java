/*
 * Four heap memory conditions that callers can report or compare.
 */
package com.zaltadex.iwc.web.utils;

public enum HeapMemoryStatus {
    HEAP_MEMORY_IS_GOOD,
    HEAP_MEMORY_IS_SET_TO_LOW,
    HEAP_MEMORY_IS_EXHAUSTED,
    HEAP_MEMORY_IS_SET_LOW_TOO_MANY_DATABASES
}
