// Runs the window.uniwebview script from UniWebViewBridgeScript.kt in node:vm.
import { test, mock, beforeEach, afterEach } from 'node:test';
import assert from 'node:assert/strict';
import { readFileSync } from 'node:fs';
import vm from 'node:vm';

const kt = readFileSync(new URL('../../main/java/com/dralanix/uniwebview/internal/obfuscated/UniWebViewBridgeScript.kt', import.meta.url), 'utf8');
const script = kt.match(/"""([\s\S]*?)"""/)[1];

beforeEach(() => mock.timers.enable({ apis: ['setTimeout'] }));
afterEach(() => mock.timers.reset());

function load({ sync, channel = true } = {}) {
  const posted = [], clock = { now: 1000 };
  const sb = {
    Date: { now: () => clock.now }, Math, JSON, Promise, Error, console: { error() {} },
    setTimeout: (f, ms) => setTimeout(f, ms), clearTimeout: (id) => clearTimeout(id),
    setInterval: (f, ms) => { sb.interval = { f, ms }; return 0; }, // never a real 60 s timer
  };
  sb.window = sb;
  if (channel) sb._UniWebViewChannelMessageHandler = { postMessage: (s) => posted.push(JSON.parse(s)) };
  if (sync) sb._UniWebViewSyncCall = { call: (s) => (posted.push(JSON.parse(s)), sync()) };
  vm.runInContext(script, vm.createContext(sb));
  return { u: sb.uniwebview, posted, clock, sb };
}
const thrown = (f) => { try { f(); } catch (e) { return e; } assert.fail('did not throw'); };
const state = async (p) => {
  let s = 'pending';
  p.then(() => { s = 'resolved'; }, (e) => { s = e.message; });
  await new Promise(setImmediate);
  return s;
};
const fields = (m) => [m.action, m.data, m.messageType];

test('call: parses result, posts a CALL message, maps errors', () => {
  let ret = '{"result":"{\\"a\\":1}"}';
  const { u, posted } = load({ sync: () => ret });
  assert.deepEqual(u.call('get', { x: 1 }), { a: 1 });
  assert.deepEqual(fields(posted[0]), ['get', '{"x":1}', 1]);
  ret = null;
  assert.equal(u.call('get'), null);
  ret = JSON.stringify({ error: 'Failed to process message: boom' });
  const e = thrown(() => u.call('get'));
  assert.ok(e instanceof Error);
  assert.equal(e.message, 'Failed to process message: boom');
  ret = JSON.stringify({ error: JSON.stringify({ code: 7 }) });
  assert.deepEqual(thrown(() => u.call('get')), { code: 7 });
  assert.throws(() => load().u.call('get'), { message: 'Sync call not supported on this platform' });
});

test('send and request post SEND/REQUEST messages; _handleResponse settles requests', async () => {
  const { u, posted } = load();
  u.send('ping', { n: 1 });
  u.send('ping');
  assert.deepEqual(posted.map(fields), [['ping', '{"n":1}', 0], ['ping', null, 0]]);
  assert.match(posted[0].id, /^msg_1000_1_\d+$/);
  assert.equal(posted[0].timestamp, 1000);

  const p = u.request('get', 5);
  const { id } = posted.at(-1);
  assert.deepEqual(fields(posted.at(-1)), ['get', '5', 2]);
  u._handleResponse(id, { ok: true }, false);
  assert.deepEqual(await p, { ok: true });
  assert.equal(u._callbacks[id], undefined);

  const p2 = u.request('get');
  u._handleResponse(posted.at(-1).id, 'bad', true);
  await assert.rejects(p2, (e) => e instanceof Error && e.message === 'bad');
  const err = { code: 3 };
  const p3 = u.request('get');
  u._handleResponse(posted.at(-1).id, err, true);
  await assert.rejects(p3, (e) => e === err);
});

test('request times out after its timeout, default 30000 ms, 0 kept', async () => {
  const { u } = load();
  const p = u.request('slow', null, 10), q = u.request('slow'), z = u.request('slow', null, 0);
  mock.timers.tick(0);
  assert.equal(await state(z), 'Request timeout after 0ms');
  mock.timers.tick(9);
  assert.equal(await state(p), 'pending');
  mock.timers.tick(1);
  assert.equal(await state(p), 'Request timeout after 10ms');
  mock.timers.tick(29989);
  assert.equal(await state(q), 'pending');
  mock.timers.tick(1);
  assert.equal(await state(q), 'Request timeout after 30000ms');
  assert.deepEqual(Object.keys(u._callbacks), []);
});

test('without a message handler send throws and request rejects', async () => {
  const { u } = load({ channel: false });
  const msg = { message: 'UniWebView: Message handler not available' };
  assert.throws(() => u.send('a'), msg);
  await assert.rejects(u.request('a'), msg);
  assert.deepEqual(Object.keys(u._callbacks), []);
});

test('send, call and request refuse an empty, blank or non-string action', () => {
  const { u, posted } = load({ sync: () => null });
  for (const m of ['send', 'call', 'request'])
    for (const a of ['', '  ', undefined, 42]) assert.throws(() => u[m](a), { message: 'UniWebView: Action is required and must be a non-empty string' }, `${m}(${a})`);
  assert.equal(posted.length, 0);
});

test('_cleanup drops callbacks over 5 minutes old by id timestamp; runs every 60 s', () => {
  const { u, clock, sb } = load();
  const cb = { reject() {} };
  u._callbacks = { msg_5000_3_42: cb, msg_5001_4_1: cb, msg_300000_5_9: cb };
  clock.now = 305001;
  u._cleanup();
  assert.deepEqual(Object.keys(u._callbacks), ['msg_5001_4_1', 'msg_300000_5_9']);
  assert.equal(sb.interval.ms, 60000);
  clock.now = 305002;
  sb.interval.f();
  assert.deepEqual(Object.keys(u._callbacks), ['msg_300000_5_9']);
});
