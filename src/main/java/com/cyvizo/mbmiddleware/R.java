package com.cyvizo.mbmiddleware;

public final class R {
  private R() {}
}
