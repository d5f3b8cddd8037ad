package com.cyvizo.xlink.core;

public final class R {
    private R() {
    }
}
