// The page's side of MainActivity's bridge. MainActivity injects this script into trusted portal
// pages at document start, or after each page finishes where that is unsupported; it installs
// itself once a page.
// Requests go to the GarviNixNative object as JSON {id, type, ...}; each reply {id, ok, result} or
// {id, ok:false, error:{message}} settles the promise of the request with that id.
(function () {
  'use strict';
  if (window.GarviNix || !window.GarviNixNative) return;
  var native = window.GarviNixNative, pending = {}, next = 0;
  var CHUNK = 128 * 1024; // at most 128 KiB decoded, 174,764 base64 characters

  native.addEventListener('message', function (event) {
    var reply;
    try { reply = JSON.parse(event.data); } catch (e) { return; }
    var call = pending[reply.id];
    if (!call) return;
    delete pending[reply.id];
    if (reply.ok) call.resolve(reply.result);
    else call.reject(new Error(reply.error && reply.error.message));
  });

  function request(type, fields) {
    return new Promise(function (resolve, reject) {
      var id = 'r' + (++next);
      pending[id] = { resolve: resolve, reject: reject };
      native.postMessage(JSON.stringify(Object.assign({ id: id, type: type }, fields)));
    });
  }

  function base64(buffer) {
    var bytes = new Uint8Array(buffer), text = '';
    for (var i = 0; i < bytes.length; i += 0x8000) text += String.fromCharCode.apply(null, bytes.subarray(i, i + 0x8000));
    return btoa(text);
  }

  // Sends a Blob or File: begin, its bytes in order as base64 chunks, finish; abort when a step fails.
  function send(blob, name, action) {
    return request('begin', { name: name || blob.name, mime: blob.type || undefined, action: action, size: blob.size }).then(function (begun) {
      var id = begun.transferId, offset = 0;
      function step() {
        if (offset >= blob.size) return request('finish', { transferId: id });
        var part = blob.slice(offset, offset += CHUNK);
        return part.arrayBuffer().then(function (buffer) {
          return request('chunk', { transferId: id, data: base64(buffer) });
        }).then(step);
      }
      return step().catch(function (error) {
        request('abort', { transferId: id }).catch(function () {});
        throw error;
      });
    });
  }

  window.GarviNix = Object.freeze({
    shareFile: function (blob, name) { return send(blob, name, 'share'); },
    saveFile: function (blob, name) { return send(blob, name, 'download'); },
    shareText: function (data) { return request('shareText', { title: data.title, text: data.text, url: data.url }); },
    print: function () { return request('print', {}); }
  });
})();
