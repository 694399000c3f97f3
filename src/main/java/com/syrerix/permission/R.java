package com.syrerix.permission;

public final class R {
  private R() {
  }
}
