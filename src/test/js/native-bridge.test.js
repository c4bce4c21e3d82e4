// native-bridge.js against a fake GarviNixNative that answers as MainActivity's handle() does.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const vm = require('node:vm');
const source = fs.readFileSync(__dirname + '/../../main/assets/native-bridge.js', 'utf8');

function page(failingChunk) {
  const native = { sent: [], listeners: [] };
  native.addEventListener = (type, listener) => native.listeners.push(listener);
  native.postMessage = (text) => {
    const request = JSON.parse(text);
    native.sent.push(request);
    let reply = { id: request.id, ok: true, result: request.type === 'begin' ? { transferId: 't1' } : {} };
    if (request.type === 'chunk' && native.sent.filter((m) => m.type === 'chunk').length === failingChunk) {
      reply = { id: request.id, ok: false, error: { message: 'حجم الملف غير مطابق' } };
    }
    setImmediate(() => native.listeners.forEach((listener) => listener({ data: JSON.stringify(reply) })));
  };
  globalThis.window = globalThis;
  globalThis.GarviNixNative = native;
  delete globalThis.GarviNix;
  vm.runInThisContext(source);
  vm.runInThisContext(source);
  return native;
}

const bytes = Uint8Array.from({ length: 300 * 1024 }, (_, i) => (i * 7) % 251);

test('a file of several chunks arrives whole and in order', async () => {
  const native = page(0);
  assert.strictEqual(native.listeners.length, 1);
  await window.GarviNix.shareFile(new Blob([bytes], { type: 'application/pdf' }), 'report.pdf');
  const types = native.sent.map((m) => m.type);
  assert.deepStrictEqual(types, ['begin', 'chunk', 'chunk', 'chunk', 'finish']);
  assert.deepStrictEqual(native.sent[0], { id: native.sent[0].id, type: 'begin', name: 'report.pdf', mime: 'application/pdf', action: 'share', size: bytes.length });
  const chunks = native.sent.filter((m) => m.type === 'chunk');
  assert.ok(chunks.every((m) => m.transferId === 't1' && m.data.length <= 180000));
  assert.deepStrictEqual(Buffer.concat(chunks.map((m) => Buffer.from(m.data, 'base64'))), Buffer.from(bytes));
});

test('a failed chunk aborts the transfer and rejects', async () => {
  const native = page(2);
  await assert.rejects(window.GarviNix.saveFile(new Blob([bytes]), 'data.bin'), /حجم الملف غير مطابق/);
  assert.deepStrictEqual(native.sent.map((m) => m.type), ['begin', 'chunk', 'chunk', 'abort']);
  assert.strictEqual(native.sent[0].action, 'download');
});
