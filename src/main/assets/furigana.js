// Injected into every page of the in-app browser: adds readings (ruby) over the Chinese text.
// JSInterface.getRuby(text) returns the text as ruby HTML, or "" when nothing needs a reading.
(function() {
	if (window.furiganaDone || typeof JSInterface === 'undefined') {
		return;
	}
	window.furiganaDone = true;
	var hanzi = /[\u3400-\u9fff]/;
	var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
	var nodes = [];
	while (walker.nextNode()) {
		var node = walker.currentNode;
		var parent = node.parentNode ? node.parentNode.nodeName : '';
		if (parent !== 'SCRIPT' && parent !== 'STYLE' && parent !== 'RUBY' && parent !== 'RT'
				&& hanzi.test(node.nodeValue)) {
			nodes.push(node);
		}
	}
	JSInterface.showProcessPopup();
	for (var i = 0; i < nodes.length; i++) {
		var ruby = JSInterface.getRuby(nodes[i].nodeValue);
		if (ruby) {
			var span = document.createElement('span');
			span.innerHTML = ruby;
			nodes[i].parentNode.replaceChild(span, nodes[i]);
		}
	}
	JSInterface.hideProcessPopup();
})();
