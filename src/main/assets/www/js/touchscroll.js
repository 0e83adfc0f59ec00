/* Vertical touch scrolling for web views older than Chrome 34, injected by MyActivity with its
   lines joined: no line comments, every statement ends with a semicolon. */
window.touchScrollVer = function (id) {
	var el = document.getElementById(id);
	if (!el) return;
	var startY = 0, startTop = 0;
	el.addEventListener('touchstart', function (e) {
		startY = e.touches[0].pageY;
		startTop = el.scrollTop;
	}, false);
	el.addEventListener('touchmove', function (e) {
		el.scrollTop = startTop - (e.touches[0].pageY - startY);
		e.preventDefault();
	}, false);
};
