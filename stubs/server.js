// Stand-in for the NorveRen home server: a small working replacement that answers the app's own
// calls (login, notifications, cameras, telemetry, stored config and the alert WebSocket).
// Users and cameras come from data/home.json, readings from data/telemetry.json (read on each
// call); tokens, notifications and configs live as long as the process.
// Start: npm install && node server.js [port]   (or PORT=...; default 8080, on 127.0.0.1)
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { WebSocketServer } = require('ws');

const PORT = Number(process.argv[2] || process.env.PORT || 8080);
const readData = (name) => JSON.parse(fs.readFileSync(path.join(__dirname, 'data', name), 'utf8'));

const tokens = new Map();        // token -> user name
const notifications = new Map(); // user name -> notifications, newest first
const configs = new Map();       // user name -> stored config keys
const sockets = new Map();       // user name -> open WebSockets
let nextId = 1;

function userOf(req) {
  const m = /^Bearer (.+)$/.exec(req.headers.authorization || '');
  return m ? tokens.get(m[1]) : undefined;
}

function send(res, status, obj) {
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(obj));
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    let text = '';
    req.on('data', (chunk) => { text += chunk; });
    req.on('end', () => {
      try { resolve(text ? JSON.parse(text) : {}); } catch (e) { reject(e); }
    });
  });
}

const pad = (n) => String(n).padStart(2, '0');
const clock = (d) => `${pad(d.getHours())}:${pad(d.getMinutes())}:${pad(d.getSeconds())}`;
const stamp = (d) => `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())} ${clock(d)}`;

const server = http.createServer(async (req, res) => {
  try {
    const route = req.method + ' ' + new URL(req.url, 'http://localhost').pathname;
    if (route === 'POST /api/login') {
      const { username, password } = await readBody(req);
      const user = readData('home.json').users.find((u) => u.username === username && u.password === password);
      if (!user) return send(res, 200, { success: false, error: 'Hatalı kullanıcı adı veya şifre' });
      const token = crypto.randomBytes(24).toString('hex');
      tokens.set(token, user.username);
      return send(res, 200, { success: true, token });
    }
    if (route === 'GET /api/cameras') return send(res, 200, { cameras: readData('home.json').cameras });
    if (route === 'GET /api/telemetry_summary') {
      return send(res, 200, { ...readData('telemetry.json'), updated_at: clock(new Date()) });
    }

    const user = userOf(req);
    if (!user) return send(res, 401, { success: false, error: 'Oturum geçersiz, lütfen tekrar giriş yapın' });
    if (route === 'GET /api/notifications') return send(res, 200, { notifications: notifications.get(user) || [] });
    if (route === 'POST /api/test_notification') {
      const item = {
        id: String(nextId++),
        title: '🔔 Sunucu Test Bildirimi',
        message: 'Ev sunucusundan gönderilen test alarmı.',
        category: 'test',
        timestamp: stamp(new Date()),
      };
      notifications.set(user, [item, ...(notifications.get(user) || [])]);
      for (const ws of sockets.get(user) || []) ws.send(JSON.stringify(item));
      return send(res, 200, { success: true, notification: item });
    }
    if (route === 'GET /api/norveren_config') return send(res, 200, { config: configs.get(user) || {} });
    if (route === 'POST /api/norveren_config') {
      const merged = { ...configs.get(user), ...(await readBody(req)) };
      configs.set(user, merged);
      return send(res, 200, { success: true, config: merged });
    }
    send(res, 404, { success: false, error: 'Bulunamadı' });
  } catch (e) {
    send(res, 400, { success: false, error: 'Geçersiz istek: ' + e.message });
  }
});

const wss = new WebSocketServer({ noServer: true });
server.on('upgrade', (req, socket, head) => {
  const user = userOf(req);
  if (new URL(req.url, 'http://localhost').pathname !== '/ws' || !user) {
    socket.end('HTTP/1.1 401 Unauthorized\r\n\r\n');
    return;
  }
  wss.handleUpgrade(req, socket, head, (ws) => {
    if (!sockets.has(user)) sockets.set(user, new Set());
    sockets.get(user).add(ws);
    ws.on('close', () => sockets.get(user).delete(ws));
  });
});

server.listen(PORT, '127.0.0.1', () => console.log(`NorveRen stand-in server on http://127.0.0.1:${PORT}`));
