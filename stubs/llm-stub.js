// Stand-in for Qianwen's OpenAI-compatible API, for local runs only: the real service can't be
// reached here. It answers the two calls QianwenLLMClient makes, computing each reply from the
// request. Run: node stubs/llm-stub.js [port]   (default 18080, base URL http://localhost:18080/v1)
const http = require('http');

const port = Number(process.argv[2]) || 18080;

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(body));
}

function nonEmptyLines(text) {
  return String(text || '').split('\n').map(l => l.trim()).filter(l => l);
}

// The newest chat line under "## 对话历史", else the last line of the last message with content.
function quotedLine(messages) {
  for (const m of messages) {
    const lines = String(m.content || '').split('\n');
    const at = lines.findIndex(l => l.trim() === '## 对话历史');
    const after = at < 0 ? [] : nonEmptyLines(lines.slice(at + 1).join('\n'));
    if (after.length) return after[0];
  }
  const last = messages.filter(m => m.content).pop();
  return last ? nonEmptyLines(last.content).pop() : '';
}

function chat(req, res) {
  const messages = req.messages || [];
  const prompt = messages.map(m => m.content || '').join('\n');
  const quoted = quotedLine(messages);
  let content = '收到：' + quoted;
  if (prompt.includes('|||')) {
    const styles = [...prompt.matchAll(/^第\d+条 - (.+?)：/gm)].map(m => m[1]);
    if (styles.length) content = styles.map(s => s + '：' + quoted).join('\n|||\n');
  }
  content = [...content].slice(0, req.max_tokens || undefined).join('');
  const promptTokens = [...prompt].length, completionTokens = [...content].length;
  send(res, 200, {
    id: 'chatcmpl-' + Date.now(), object: 'chat.completion', model: req.model,
    choices: [{ index: 0, message: { role: 'assistant', content }, finish_reason: 'stop' }],
    usage: { prompt_tokens: promptTokens, completion_tokens: completionTokens,
      total_tokens: promptTokens + completionTokens },
  });
}

function embeddings(req, res) {
  if (!String(req.model || '').startsWith('text-embedding-')) {
    return send(res, 400, { error: { message: 'model does not support embeddings' } });
  }
  const counts = new Array(16).fill(0);
  for (const ch of String(req.input || '')) counts[ch.codePointAt(0) % 16]++;
  const norm = Math.sqrt(counts.reduce((s, c) => s + c * c, 0)) || 1;
  send(res, 200, { object: 'list', model: req.model,
    data: [{ object: 'embedding', index: 0, embedding: counts.map(c => c / norm) }] });
}

http.createServer((request, res) => {
  let raw = '';
  request.on('data', c => { raw += c; });
  request.on('end', () => {
    const auth = request.headers.authorization || '';
    if (!/^Bearer \S+/.test(auth)) {
      return send(res, 401, { error: { message: 'missing or empty API key' } });
    }
    let body;
    try { body = JSON.parse(raw || '{}'); } catch (e) {
      return send(res, 400, { error: { message: 'invalid JSON' } });
    }
    if (request.method === 'POST' && request.url === '/v1/chat/completions') return chat(body, res);
    if (request.method === 'POST' && request.url === '/v1/embeddings') return embeddings(body, res);
    send(res, 404, { error: { message: 'not found' } });
  });
}).listen(port, '127.0.0.1', () => console.log('llm stub on http://127.0.0.1:' + port + '/v1'));
