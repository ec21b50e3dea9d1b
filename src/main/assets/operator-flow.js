// Adds beside #photoUpload the buttons Fotocamera / Galleria / Recupera foto: each sets the input's data-ps-capture-mode and opens its chooser.
(function () {
  var f = document.getElementById('photoUpload');
  if (!f || document.getElementById('ps-operator-flow')) return;
  var box = document.createElement('div');
  box.id = 'ps-operator-flow';
  [['Fotocamera', 'camera'], ['Galleria', 'gallery'], ['Recupera foto', 'recover']].forEach(function (b) {
    var btn = document.createElement('button');
    btn.type = 'button';
    btn.textContent = b[0];
    btn.addEventListener('click', function () { f.dataset.psCaptureMode = b[1]; f.click(); });
    box.appendChild(btn);
  });
  f.insertAdjacentElement('afterend', box);
})();
