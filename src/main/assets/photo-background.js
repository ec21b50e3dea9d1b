// Photo step: gives the area holding #photoUpload (its parent, and the preview images in it) a plain light background so the client's photo stands out.
(function () {
  var f = document.getElementById('photoUpload'), area = f && f.parentElement;
  if (!area) return;
  area.classList.add('ps-photo-area');
  if (document.getElementById('ps-photo-background')) return;
  var st = document.createElement('style');
  st.id = 'ps-photo-background';
  st.textContent = '.ps-photo-area, .ps-photo-area img { background-color: #f2f2f2; }';
  document.head.appendChild(st);
})();
