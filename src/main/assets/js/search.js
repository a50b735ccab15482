// Marks the words found by the in-book search: highlightWord(key, selector, style) wraps every occurrence
// of key inside the elements matching selector in a styled span; removeHighlight() takes the spans out again.
function highlightWord(key, selector, style) {
	removeHighlight();
	if (!key) {
		return;
	}
	function mark(node) {
		if (node.nodeType == 3) {
			var i = node.nodeValue.indexOf(key);
			if (i < 0) {
				return;
			}
			var hit = node.splitText(i);
			var rest = hit.splitText(key.length);
			var span = document.createElement('span');
			span.className = 'epub_search_hit';
			span.setAttribute('style', style);
			hit.parentNode.replaceChild(span, hit);
			span.appendChild(hit);
			mark(rest);
		} else if (node.nodeType == 1 && node.nodeName != 'SCRIPT' && node.nodeName != 'STYLE') {
			for (var c = node.firstChild; c;) {
				var next = c.nextSibling;
				mark(c);
				c = next;
			}
		}
	}
	var roots = document.querySelectorAll(selector);
	for (var r = 0; r < roots.length; r++) {
		mark(roots[r]);
	}
}

function removeHighlight() {
	var hits = document.querySelectorAll('span.epub_search_hit');
	for (var i = 0; i < hits.length; i++) {
		var span = hits[i], parent = span.parentNode;
		while (span.firstChild) {
			parent.insertBefore(span.firstChild, span);
		}
		parent.removeChild(span);
		parent.normalize();
	}
}
