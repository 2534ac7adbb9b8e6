// The tool window's page. It talks to the IDE only through window.edgeHostPost(JSON text) and the
// window "message" events the host posts.
(function () {
  'use strict';
  var nextId = 1;
  var waiting = {};
  var watching = null;
  var runner = null;

  function $(id) { return document.getElementById(id); }
  function post(message) { window.edgeHostPost(JSON.stringify(message)); }

  // A request or server question; the promise gets the host's response message.
  function ask(message) {
    return new Promise(function (resolve) {
      message.id = nextId++;
      waiting[message.id] = resolve;
      post(message);
    });
  }
  function request(method, path, body) {
    var m = { type: 'request', method: method, path: path };
    if (body !== undefined) m.body = body;
    return ask(m);
  }
  function parsed(res) { try { return JSON.parse(res.text || '{}'); } catch (e) { return {}; } }
  function ok(res) { return res.status >= 200 && res.status < 300; }
  function problem(res) { return res.error || parsed(res).error || ('서버가 ' + res.status + ' 로 답했습니다'); }
  function item(list, text) {
    var li = document.createElement('li');
    li.textContent = text;
    $(list).appendChild(li);
    return li;
  }
  function link(list, text, onClick) {
    var a = document.createElement('a');
    a.textContent = text;
    a.addEventListener('click', function (e) { e.preventDefault(); onClick(); });
    item(list, '').appendChild(a);
  }

  function showLogin(message) {
    $('main').hidden = true;
    $('login').hidden = false;
    $('login-error').textContent = message || '';
  }
  function showMain(user) {
    $('login').hidden = true;
    $('main').hidden = false;
    $('user').textContent = user;
    if (runner) setRunner(runner);
  }
  function setRunner(id) {
    runner = id;
    $('runner').textContent = id;
    $('runner-line').hidden = false;
    request('GET', '/api/runners').then(function (res) {
      (parsed(res).runners || []).forEach(function (r) { if (r.id === id && r.mode) $('mode').value = r.mode; });
    });
  }

  // A reference from the editor: "PATH N번째 줄:" or "PATH 파일에 대해:" links back to the file.
  function attach(text) {
    $('question').value += text;
    var m = /^(.+?) (\d+)(?:-\d+)?번째 줄:/.exec(text) || /^(.+) 파일에 대해:/.exec(text);
    if (m) {
      var path = m[1];
      var line = m[2] ? parseInt(m[2], 10) : 1;
      link('refs', text.split('\n')[0], function () { post({ type: 'open', path: path, line: line }); });
    }
  }

  window.addEventListener('message', function (ev) {
    var m = ev.data;
    if (!m || typeof m !== 'object') return;
    if (m.type === 'response') {
      var resolve = waiting[m.id];
      delete waiting[m.id];
      if (resolve) resolve(m);
    } else if (m.type === 'event') {
      if (m.id === watching) item('events', m.event + ': ' + m.data);
    } else if (m.type === 'stream-error') {
      if (m.id === watching) { item('events', '(끝)'); watching = null; }
    } else if (m.type === 'attach') {
      attach(m.text);
    } else if (m.type === 'place') {
      setRunner(m.runner);
    } else if (m.type === 'runner-moved') {
      setRunner(m.to);
    } else if (m.type === 'session-ended') {
      showLogin(m.message);
    } else if (m.type === 'theme') {
      document.documentElement.classList.toggle('dark', !!m.dark);
    }
  });

  $('login').addEventListener('submit', function (e) {
    e.preventDefault();
    request('POST', '/api/login', { login_id: $('login-id').value, password: $('password').value }).then(function (res) {
      $('password').value = '';
      if (ok(res)) showMain(parsed(res).user); else showLogin(problem(res));
    });
  });
  $('logout').addEventListener('click', function () {
    request('POST', '/api/logout', {}).then(function () { showLogin(''); });
  });
  $('settings').addEventListener('click', function () { post({ type: 'settings' }); });
  $('open-web').addEventListener('click', function () { post({ type: 'open-web', path: '#/' }); });
  $('mode').addEventListener('change', function () {
    if (runner) request('PUT', '/api/runners/' + runner + '/mode', { mode: $('mode').value });
  });
  $('watch').addEventListener('click', function () {
    var n = parseInt($('run').value, 10);
    if (!(n > 0)) return;
    if (watching) post({ type: 'stream-close', id: watching });
    watching = 'run-' + n;
    $('events').textContent = '';
    post({ type: 'stream', id: watching, path: '/api/runs/' + n + '/stream' });
  });
  $('unwatch').addEventListener('click', function () {
    if (watching) post({ type: 'stream-close', id: watching });
    watching = null;
  });
  $('send').addEventListener('click', function () {
    var n = parseInt($('run').value, 10);
    if (!(n > 0) || !$('question').value) return;
    request('POST', '/api/runs/' + n + '/events', { text: $('question').value }).then(function (res) {
      if (ok(res)) $('question').value = '';
      $('send-result').textContent = ok(res) ? '' : problem(res);
    });
  });
  $('clients').addEventListener('click', function () {
    request('GET', '/api/clients').then(function (res) {
      $('files').textContent = '';
      if (!ok(res)) { item('files', problem(res)); return; }
      (parsed(res).clients || []).forEach(function (c) {
        link('files', c.file + ' (' + c.os + ' ' + c.arch + ')', function () {
          post({ type: 'download', path: '/api/clients/' + c.file, name: c.file });
        });
      });
    });
  });

  ask({ type: 'server' }).then(function (res) {
    $('server').textContent = res.server || '서버 주소 없음';
    return request('GET', '/api/me');
  }).then(function (res) {
    if (ok(res)) showMain(parsed(res).user); else showLogin(res.status === 401 ? '' : problem(res));
  });
}());
