// At document start (PC origin): a touch moving on a signature canvas ('[id*="signature"] canvas, [class*="signature"] canvas, canvas.signature-pad') neither scrolls nor zooms the page.
(function () {
  if (window.psSignaturePen) return;
  window.psSignaturePen = true;
  document.addEventListener('touchmove', function (e) {
    if (e.cancelable && e.target.closest && e.target.closest('[id*="signature"] canvas, [class*="signature"] canvas, canvas.signature-pad')) e.preventDefault();
  }, { capture: true, passive: false });
})();
