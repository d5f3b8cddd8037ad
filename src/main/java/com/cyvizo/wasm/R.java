package com.cyvizo.wasm;

public final class R {
    private R() {}
}
