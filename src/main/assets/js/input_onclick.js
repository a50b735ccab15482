// Text fields of interactive chapters are edited in the app: a tap hands the field's id and value to
// control.setInputValue, and the app writes the new value back into the field.
(function () {
	function wire() {
		var inputs = document.querySelectorAll('input[type=text], input:not([type]), textarea');
		for (var i = 0; i < inputs.length; i++) {
			var input = inputs[i];
			if (!input.id) {
				input.id = 'epub_input_' + i;
			}
			input.readOnly = true;
			input.onclick = function () {
				if (window.control) {
					window.control.setInputValue(this.id, this.value);
				}
			};
		}
	}
	if (document.readyState == 'loading') {
		document.addEventListener('DOMContentLoaded', wire);
	} else {
		wire();
	}
})();
