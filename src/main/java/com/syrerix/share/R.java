package com.syrerix.share;

public final class R {
    private R() {
    }
}
