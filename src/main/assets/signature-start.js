// At document start: no scrolling or zoom while a pen or finger draws on a signature canvas ('[id*="signature"] canvas, [class*="signature"] canvas, canvas.signature-pad').
(function () {
  if (window.psSignaturePen) return;
  window.psSignaturePen = true;
  var sel = '[id*="signature"] canvas, [class*="signature"] canvas, canvas.signature-pad';
  var st = document.createElement('style');
  st.textContent = sel + ' { touch-action: none; }';
  function add() { (document.head || document.documentElement).appendChild(st); }
  if (document.documentElement) add(); else document.addEventListener('DOMContentLoaded', add);
  document.addEventListener('touchmove', function (e) {
    if (e.cancelable && e.target && e.target.closest && e.target.closest(sel)) e.preventDefault();
  }, { capture: true, passive: false });
})();
