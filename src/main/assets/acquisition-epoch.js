// Defines window.psAcquisitionEpoch(): a random 32-hex id, new each time #captureScreen goes from absent/hidden to shown (MutationObserver on class/style/hidden, rechecked on each call), kept while it stays shown (steps 1->2->1 included); null while hidden.
(function () {
  if (window.psAcquisitionEpoch) return;
  var epoch = null, shown = false;
  function visible() {
    var c = document.getElementById('captureScreen');
    return !!c && !c.hidden && !c.classList.contains('hidden') && getComputedStyle(c).display !== 'none';
  }
  function fresh() {
    var b = new Uint8Array(16), s = '';
    crypto.getRandomValues(b);
    for (var i = 0; i < b.length; i++) s += (b[i] < 16 ? '0' : '') + b[i].toString(16);
    return s;
  }
  function check() {
    var now = visible();
    if (now && !shown) epoch = fresh();
    shown = now;
  }
  new MutationObserver(check).observe(document.documentElement,
    { subtree: true, childList: true, attributes: true, attributeFilter: ['class', 'style', 'hidden'] });
  check();
  window.psAcquisitionEpoch = function () { check(); return shown ? epoch : null; };
})();
