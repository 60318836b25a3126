// Shared by index.html and popup.html: a line of text on the page, and the app's callback.
function show(text) {
    var line = document.createElement('div');
    line.textContent = text;
    document.getElementById('log').appendChild(line);
}
// The app sends either a script (channel ready, forwardtourl), run here, or JSON, handed to onJson.
function onNative(text) {
    var msg;
    try { msg = JSON.parse(text); } catch (e) { eval(text.replace(/^javascript:/, '')); return; }
    onJson(msg);
}
