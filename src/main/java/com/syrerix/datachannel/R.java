package com.syrerix.datachannel;

public final class R {
  private R() {
  }
}
