/*
 * Page side of the Android bridge; MainActivity inlines it right after <head>, so it runs before
 * any page script. It wraps window.BratalinAndroid in promises (bratalin.call) and defines the
 * hooks the activity calls: __bratalinResolve, __bratalinSaveUrl, __bratalinBack,
 * __bratalinNotifClick and __bratalinSyncBars.
 */
(function () {
  'use strict';
  var native = window.BratalinAndroid;
  if (!native) return;
  var nextId = 1, waiting = {};

  // A slow bridge call answers later through here, with the id that call() gave it.
  window.__bratalinResolve = function (id, value) {
    var done = waiting[id];
    delete waiting[id];
    if (done) done(value);
  };

  // call('checkUpdate') calls native.checkUpdate(id) and gives a promise of the answer.
  function call(method) {
    var args = Array.prototype.slice.call(arguments, 1);
    return new Promise(function (resolve) {
      var id = nextId++;
      waiting[id] = resolve;
      native[method].apply(native, [id].concat(args));
    });
  }

  function base64(blob) {
    return new Promise(function (resolve, reject) {
      var r = new FileReader();
      r.onload = function () { resolve(String(r.result).replace(/^[^,]*,/, '')); };
      r.onerror = reject;
      r.readAsDataURL(blob);
    });
  }

  // Blob URLs the page makes, so that a download the WebView hands back can be saved through the
  // bridge under the name of the download link that points at it.
  var blobs = {};
  var createObjectURL = URL.createObjectURL;
  URL.createObjectURL = function (obj) {
    var url = createObjectURL.call(URL, obj);
    blobs[url] = obj;
    return url;
  };
  window.__bratalinSaveUrl = function (url, name) {
    var blob = blobs[url];
    if (!blob) return;
    var link = Array.prototype.find.call(document.querySelectorAll('a[download]'), function (a) { return a.href === url; });
    base64(blob).then(function (data) {
      native.saveFile(name || (link && link.download) || 'file', blob.type || 'application/octet-stream', data);
    });
  };

  // Back stays in the app when a 'bratalinback' listener calls preventDefault.
  window.__bratalinBack = function () {
    return !window.dispatchEvent(new CustomEvent('bratalinback', {cancelable: true}));
  };
  window.__bratalinNotifClick = function (id) {
    window.dispatchEvent(new CustomEvent('bratalinnotifclick', {detail: id}));
  };
  // The system bars take the page's background colour.
  window.__bratalinSyncBars = function () {
    if (document.body) native.setBarColor(getComputedStyle(document.body).backgroundColor);
  };
  document.addEventListener('DOMContentLoaded', window.__bratalinSyncBars);

  window.bratalin = {native: native, call: call, base64: base64};
})();
