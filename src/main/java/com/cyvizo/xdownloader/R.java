package com.cyvizo.xdownloader;

public final class R {
    private R() {
    }
}
