// Page functions of a prayer text, called by the app through the WebView.
// Each word of the text is a <span class="w">; its position among them is the word index,
// the same index the app uses for the page's wordTimes (start of each word in ms).

var highlightedWord = -1;
var lastSelectedWord = -1;

function getWords() {
    return document.getElementsByClassName('w');
}

function addClass(element, name) {
    if ((' ' + element.className + ' ').indexOf(' ' + name + ' ') < 0)
        element.className += ' ' + name;
}

function removeClass(element, name) {
    element.className = (' ' + element.className + ' ').replace(' ' + name + ' ', ' ').trim();
}

// Scrolls so the element is in sight, clear of the toolbar (top) and the player (bottom).
function scrollToElement(element, toCenter) {
    var rect = element.getBoundingClientRect();
    if (toCenter || rect.top < 72 || rect.bottom > window.innerHeight - 90)
        window.scrollTo(0, window.pageYOffset + rect.top - window.innerHeight / 3);
}

// Highlights the word being read; returns its index, or -1 when there is no such word.
function selectWord(index, toCenter) {
    var words = getWords();
    if (index < 0 || index >= words.length)
        return -1;
    clearWordHighlighting();
    addClass(words[index], 'current');
    highlightedWord = index;
    scrollToElement(words[index], toCenter);
    return index;
}

function clearWordHighlighting() {
    var words = getWords();
    if (highlightedWord >= 0 && highlightedWord < words.length)
        removeClass(words[highlightedWord], 'current');
    highlightedWord = -1;
}

function setFontsize(px) {
    document.body.style.fontSize = px + 'px';
    return 'true';
}

function getSelectionText() {
    return window.getSelection().toString();
}

// Index of the word holding the node, or of the first word after it; -1 when none follows.
function getWordIndexOfNode(node) {
    var words = getWords();
    for (var i = 0; i < words.length; i++) {
        if (words[i] === node || words[i].contains(node))
            return i;
        if (node.compareDocumentPosition(words[i]) & Node.DOCUMENT_POSITION_FOLLOWING)
            return i;
    }
    return -1;
}

function getSelectedWordIndex() {
    var selection = window.getSelection();
    if (selection.rangeCount == 0 || selection.isCollapsed)
        return -1;
    var range = selection.getRangeAt(0);
    var node = range.startContainer;
    if (node.nodeType == Node.ELEMENT_NODE && range.startOffset < node.childNodes.length)
        node = node.childNodes[range.startOffset];
    return getWordIndexOfNode(node);
}

// The selection can be gone by the time the app asks (its menu closes first), so the last
// word selected is kept.
document.addEventListener('selectionchange', function () {
    var index = getSelectedWordIndex();
    if (index >= 0)
        lastSelectedWord = index;
});

// Returns the index of the first selected word as a string ("-1" when nothing was selected).
function getWordIndexByUserSelection() {
    var index = getSelectedWordIndex();
    if (index < 0)
        index = lastSelectedWord;
    return String(index);
}

// The text as the words joined by single spaces, with the offset where each word starts.
function getPlainText() {
    var words = getWords();
    var text = '';
    var starts = [];
    for (var i = 0; i < words.length; i++) {
        if (i > 0)
            text += ' ';
        starts.push(text.length);
        text += words[i].textContent;
    }
    return {text: text, starts: starts};
}

// Index of the word in which the character at offset lies (or the word before the space).
function getWordIndexAt(starts, offset) {
    var index = 0;
    while (index + 1 < starts.length && starts[index + 1] <= offset)
        index++;
    return index;
}

// Every match of query in the text (case-insensitive), as a JSON string of an array of
// {context: words around the match, index: word where the match starts, direction: 1}.
function getContexts(query) {
    var plain = getPlainText();
    var text = plain.text;
    var lowerText = text.toLowerCase();
    var lowerQuery = query.toLowerCase();
    var results = [];
    if (lowerQuery.length == 0)
        return JSON.stringify(results);
    var position = lowerText.indexOf(lowerQuery);
    while (position >= 0) {
        var from = Math.max(0, position - 40);
        var to = Math.min(text.length, position + lowerQuery.length + 40);
        from = text.lastIndexOf(' ', from - 1) + 1;
        to = text.indexOf(' ', to);
        if (to < 0)
            to = text.length;
        var context = (from > 0 ? '\u2026' : '') + text.substring(from, to) + (to < text.length ? '\u2026' : '');
        results.push({context: context, index: getWordIndexAt(plain.starts, position), direction: 1});
        position = lowerText.indexOf(lowerQuery, position + lowerQuery.length);
    }
    return JSON.stringify(results);
}

// Marks the match of query that starts in word index (direction 1 looks forward from that word,
// -1 backward from its end) and scrolls to it. Returns false when there is no such match.
function selectSearchString(query, index, direction) {
    var words = getWords();
    var plain = getPlainText();
    var lowerText = plain.text.toLowerCase();
    var lowerQuery = query.toLowerCase();
    if (index < 0 || index >= words.length || lowerQuery.length == 0)
        return false;
    var start = plain.starts[index];
    var position = direction < 0
        ? lowerText.lastIndexOf(lowerQuery, start + words[index].textContent.length - 1)
        : lowerText.indexOf(lowerQuery, start);
    if (position < 0)
        return false;
    var first = getWordIndexAt(plain.starts, position);
    var last = getWordIndexAt(plain.starts, position + lowerQuery.length - 1);
    var found = document.querySelectorAll('.found');
    for (var i = 0; i < found.length; i++)
        removeClass(found[i], 'found');
    for (var j = first; j <= last; j++)
        addClass(words[j], 'found');
    scrollToElement(words[first], true);
    return true;
}
