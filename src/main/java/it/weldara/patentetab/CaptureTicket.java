/*
 * The one camera or picker request that may be open at a time: its request code and the session
 * generation that started it. A result is taken only for the open code, and counts for the same
 * session only when the generation is unchanged.
 */
package it.weldara.patentetab;

final class CaptureTicket {
  private int request = -1, generation;
  // Codes 1000 to 39999: clear of 301 to 303 and of IntentIntegrator's 0xc0de (49374).
  static boolean reserved(int request) { return request >= 1000 && request < 40_000; }
  void begin(int request, int generation) { this.request = request; this.generation = generation; }
  boolean busy() { return request != -1; }
  boolean matches(int request) { return this.request != -1 && this.request == request; }
  boolean finish(int request, int generation) { if (!matches(request)) return false; this.request = -1; return this.generation == generation; }
  void invalidate() { request = -1; }
}
