package com.syrerix.protocol;

public final class R {
    private R() {
    }
}
