package com.cyvizo.xcs_cpp_module;

public final class R {
    private R() {
    }
}
