/*
 * Times the link checks and the automatic reconnects, and tells which failures are worth a retry:
 * a PC that is busy or briefly unreachable is retried, one that refuses the pairing is not.
 */
package it.weldara.patentetab;

import android.webkit.WebViewClient;

final class ReconnectPolicy {
  // Link checks every 5 s while checking or reconnecting, 15 s online, 30 s with the QR to verify;
  // reconnects after 2, 5, 10 and then 20 s.
  private static final long[] RETRY = {2_000L, 5_000L, 10_000L, 20_000L};
  static long pollDelay(int linkHealth) { return linkHealth == 1 ? 15_000L : linkHealth == 3 ? 30_000L : 5_000L; }
  static long retryDelay(int attempt) { return RETRY[Math.max(0, Math.min(RETRY.length - 1, attempt))]; }
  static boolean transientHttp(int status) { return status == 408 || status == 429 || status == 502 || status == 503 || status == 504; }
  static boolean transientWebError(int code) { return code == WebViewClient.ERROR_HOST_LOOKUP || code == WebViewClient.ERROR_CONNECT || code == WebViewClient.ERROR_TIMEOUT || code == WebViewClient.ERROR_IO; }
  private ReconnectPolicy() {}
}
