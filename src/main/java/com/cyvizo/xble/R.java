package com.cyvizo.xble;

public final class R {
    private R() {}
}
