package com.mivorio.dev540689.app539132;

/**
 * Whether AudioService holds audio focus. It starts ABANDONED; a granted request makes it
 * FOCUSED, and abandoning focus or losing it for good makes it ABANDONED again.
 */
enum FocusState {
    FOCUSED,
    ABANDONED
}
