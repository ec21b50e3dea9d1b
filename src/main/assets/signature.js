// After each load: signature canvases (same selector as signature-start.js) take touch-action none, so drawing on them with a pen or finger neither scrolls nor zooms.
(function () {
  if (document.getElementById('ps-signature-style')) return;
  var st = document.createElement('style');
  st.id = 'ps-signature-style';
  st.textContent = '[id*="signature"] canvas, [class*="signature"] canvas, canvas.signature-pad { touch-action: none; }';
  document.head.appendChild(st);
})();
