// After load: the same signature-canvas guard as signature-start.js (touch-action none, touchmove prevented on '[id*="signature"] canvas, [class*="signature"] canvas, canvas.signature-pad') when that did not run.
(function () {
  if (window.psSignaturePen) return;
  window.psSignaturePen = true;
  var sel = '[id*="signature"] canvas, [class*="signature"] canvas, canvas.signature-pad';
  var st = document.createElement('style');
  st.textContent = sel + ' { touch-action: none; }';
  (document.head || document.documentElement).appendChild(st);
  document.addEventListener('touchmove', function (e) {
    if (e.cancelable && e.target && e.target.closest && e.target.closest(sel)) e.preventDefault();
  }, { capture: true, passive: false });
})();
