package dev.hyo.godotiap;

public final class R {
  private R() {}
}
