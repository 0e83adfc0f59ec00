/* Functions the Java side calls in this page (pages/Page.java). Page elements are addressed by
   their ids as globals, so this script declares only Toast and setRangeSlider globally. */
(function () {
	var toastBox = null, toastTimer = null;

	/* Shows an HTML message for a few seconds; a tap hides it sooner. */
	window.Toast = function (htmlMessage) {
		if (!toastBox) {
			toastBox = document.createElement('div');
			toastBox.className = 'toast';
			toastBox.onclick = function () { toastBox.style.display = 'none'; };
			(document.getElementById('contentWrapper') || document.body).appendChild(toastBox);
		}
		toastBox.innerHTML = htmlMessage;
		toastBox.style.display = 'block';
		if (toastTimer) clearTimeout(toastTimer);
		toastTimer = setTimeout(function () { toastBox.style.display = 'none'; }, 4000);
	};

	/* Builds (or rebuilds) a slider inside the element with the given id: an icon chosen from
	   labelImages by the value's place in the range, the slider and the value with its unit.
	   A user's change calls callback(id, 0, 0, newValue) once. */
	window.setRangeSlider = function (id, min, max, step, value, decimals, unitText, labelImages, callback) {
		var host = document.getElementById(id);
		if (!host) return;
		var icon = document.createElement('img');
		var slider = document.createElement('input');
		var text = document.createElement('span');
		var last = value;
		slider.type = 'range';
		slider.min = min;
		slider.max = max;
		slider.step = step;
		slider.value = value;
		text.className = 'rangeValue';
		function show(v) {
			text.innerHTML = Number(v).toFixed(decimals) + (unitText ? ' ' + unitText : '');
			if (labelImages && labelImages.length) {
				var i = max > min ? Math.round((v - min) / (max - min) * (labelImages.length - 1)) : 0;
				icon.src = labelImages[Math.max(0, Math.min(labelImages.length - 1, i))];
			}
		}
		slider.oninput = function () { show(slider.value); };
		slider.onchange = function () {
			var v = parseFloat(slider.value);
			show(v);
			if (v === last) return;
			last = v;
			callback(id, 0, 0, v);
		};
		host.innerHTML = '';
		if (labelImages && labelImages.length) host.appendChild(icon);
		host.appendChild(slider);
		host.appendChild(text);
		show(value);
	};
})();
