// Evaluates to true when no practice is in progress (#captureScreen absent or hidden: hidden attribute, class "hidden" or display none), else false.
(function () {
  var c = document.getElementById('captureScreen');
  return !c || c.hidden || c.classList.contains('hidden') || getComputedStyle(c).display === 'none';
})();
