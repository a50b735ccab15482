// Page colours and dictionary-word labels for the reader's chapters. Each function (re)writes one style
// element, so calling it again replaces the earlier choice.
function epubStyle(id, css) {
	var style = document.getElementById(id);
	if (!style) {
		style = document.createElement('style');
		style.id = id;
		(document.head || document.documentElement).appendChild(style);
	}
	style.innerHTML = css;
}

// Night mode: light text on the reader's dark background; links in the given colour.
function userHighlightColor(color) {
	epubStyle('epub_color_style', 'html, body { background: transparent !important; }\n'
			+ 'body, body * { color: #D8D8D8 !important; }\n'
			+ 'a { color: ' + color + ' !important; }');
}

// Day mode: dark text; links in the given colour.
function userNormalColor(color) {
	epubStyle('epub_color_style', 'html, body { background: transparent !important; }\n'
			+ 'body, body * { color: #262626 !important; }\n'
			+ 'a { color: ' + color + ' !important; }');
}

// Dictionary labels on: words linked to the dictionary ("wordslink_...") are underlined in red and can be tapped.
function replacelinkA() {
	epubStyle('epub_link_style', 'a[href^="wordslink_"] { text-decoration: none !important; color: inherit !important;'
			+ ' border-bottom: 1px solid #FF0000 !important; }');
}

// Dictionary labels off: those words read as plain text and taps pass through them.
function replaceWordslinkA() {
	epubStyle('epub_link_style', 'a[href^="wordslink_"] { text-decoration: none !important; color: inherit !important;'
			+ ' border-bottom: none !important; pointer-events: none; }');
}
