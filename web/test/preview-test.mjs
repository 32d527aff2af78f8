// Checks the preview page (src/main/assets/preview/) in Debian's headless Chromium, with this
// script playing the app's part: it serves the page at the WebView's address the way
// PreviewWebView does (/assets/ from the APK assets, /assets/preview/fonts/ from res/font, 403 for
// everything else), provides TypeHost.layout, calls TypePreview.render with a payload and fetches
// the export the way PreviewWebView.exportInteractive does. Then it opens the exported file with
// every request refused and checks that it shows and runs the same.
// Usage: node web/test/preview-test.mjs  (needs `chromium` and the built bundles; exits 1 on failure)
import { spawn } from 'node:child_process'
import { mkdtempSync, readFileSync, rmSync, existsSync } from 'node:fs'
import { tmpdir } from 'node:os'
import path from 'node:path'
import { fileURLToPath } from 'node:url'

const repo = path.resolve(path.dirname(fileURLToPath(import.meta.url)), '..', '..')
const HOST = 'appassets.androidplatform.net'
const ENTRY = `https://${HOST}/assets/preview/index.html`
const EXPORTED = 'https://exported.invalid/note.html'
const CHROMIUM = process.env.CHROMIUM || 'chromium'

for (const f of ['runtime.js', 'compiler.js']) {
  if (!existsSync(path.join(repo, 'src/main/assets/preview', f))) {
    throw new Error(`src/main/assets/preview/${f} is missing: build it with (cd web && npm ci && node build.mjs)`)
  }
}

// ── a minimal DevTools protocol client over --remote-debugging-pipe ──

// The whole run is bounded, so a hung browser can't hang the build.
setTimeout(() => { console.log('FAIL the run took over 150 s'); process.exit(1) }, 150000).unref()

const profile = mkdtempSync(path.join(tmpdir(), 'type-preview-'))
const args = ['--headless', '--disable-gpu', '--no-first-run', '--remote-debugging-pipe', `--user-data-dir=${profile}`, 'about:blank']
if (process.getuid?.() === 0) args.unshift('--no-sandbox')
const browser = spawn(CHROMIUM, args, { stdio: ['ignore', 'ignore', 'pipe', 'pipe', 'pipe'] })
let stderr = ''
browser.stderr.on('data', (d) => { stderr += d })
const [, , , toBrowser, fromBrowser] = browser.stdio
let nextId = 1
const waiting = new Map()
const listeners = []
let buffered = ''
fromBrowser.on('data', (chunk) => {
  buffered += chunk
  let end
  while ((end = buffered.indexOf('\0')) >= 0) {
    const msg = JSON.parse(buffered.slice(0, end))
    buffered = buffered.slice(end + 1)
    if (msg.id && waiting.has(msg.id)) {
      const { resolve, reject } = waiting.get(msg.id)
      waiting.delete(msg.id)
      msg.error ? reject(new Error(msg.error.message)) : resolve(msg.result)
    } else {
      for (const l of listeners) l(msg)
    }
  }
})
browser.on('exit', (code) => {
  for (const { reject } of waiting.values()) reject(new Error(`chromium exited (${code}): ${stderr.slice(-2000)}`))
})

function send(method, params = {}, sessionId) {
  const id = nextId++
  toBrowser.write(JSON.stringify({ id, method, params, sessionId }) + '\0')
  return new Promise((resolve, reject) => waiting.set(id, { resolve, reject }))
}

function on(sessionId, method, handler) {
  listeners.push((msg) => { if (msg.sessionId === sessionId && msg.method === method) handler(msg.params) })
}

async function waitFor(what, test, ms = 30000) {
  const until = Date.now() + ms
  for (;;) {
    const value = await test()
    if (value) return value
    if (Date.now() > until) throw new Error('timed out waiting for ' + what)
    await new Promise((r) => setTimeout(r, 50))
  }
}

// A page whose every request is answered by `serve(url)` ({status, type, body}).
async function openPage(serve, { host = false } = {}) {
  const { targetId } = await send('Target.createTarget', { url: 'about:blank' })
  const { sessionId } = await send('Target.attachToTarget', { targetId, flatten: true })
  const page = { sessionId, requests: [], layouts: [], errors: [] }
  page.eval = async (expression) => {
    const r = await send('Runtime.evaluate', { expression, returnByValue: true, awaitPromise: true }, sessionId)
    if (r.exceptionDetails) throw new Error(`${expression.slice(0, 80)}: ${r.exceptionDetails.exception?.description ?? r.exceptionDetails.text}`)
    return r.result.value
  }
  on(sessionId, 'Fetch.requestPaused', async ({ requestId, request }) => {
    page.requests.push(request.url)
    const { status, type, body } = serve(request.url)
    await send('Fetch.fulfillRequest', {
      requestId, responseCode: status,
      responseHeaders: [{ name: 'Content-Type', value: type }],
      body: Buffer.from(body).toString('base64'),
    }, sessionId)
  })
  on(sessionId, 'Runtime.bindingCalled', ({ name, payload }) => { if (name === 'typeHostLayout') page.layouts.push(JSON.parse(payload)) })
  on(sessionId, 'Runtime.exceptionThrown', ({ exceptionDetails }) => page.errors.push(exceptionDetails.exception?.description ?? exceptionDetails.text))
  await send('Runtime.enable', {}, sessionId)
  await send('Page.enable', {}, sessionId)
  await send('Fetch.enable', { patterns: [{ urlPattern: '*' }] }, sessionId)
  if (host) {
    // TypeHost as the WebView's addJavascriptInterface provides it.
    await send('Runtime.addBinding', { name: 'typeHostLayout' }, sessionId)
    await send('Page.addScriptToEvaluateOnNewDocument', {
      source: 'window.TypeHost = { layout: function (json) { typeHostLayout(json) } }',
    }, sessionId)
  }
  let loaded = false
  on(sessionId, 'Page.loadEventFired', () => { loaded = true })
  page.open = async (url) => {
    loaded = false
    await send('Page.navigate', { url }, sessionId)
    await waitFor('load of ' + url, () => loaded)
  }
  return page
}

const TYPES = { html: 'text/html', js: 'text/javascript', css: 'text/css', ttf: 'font/ttf' }
const BLOCKED = { status: 403, type: 'text/plain', body: 'Blocked' }

// PreviewWebView's asset loader: fonts from res/font (FontSpec.previewFiles), the rest from assets.
function appAssets(url) {
  const u = new URL(url)
  if (u.host !== HOST) return BLOCKED
  const name = decodeURIComponent(u.pathname)
  const file = name.startsWith('/assets/preview/fonts/')
    ? path.join(repo, 'src/main/res/font', path.basename(name))
    : path.join(repo, 'src/main', path.normalize(name))
  if (!name.startsWith('/assets/') || !existsSync(file)) return { status: 404, type: 'text/plain', body: '' }
  return { status: 200, type: TYPES[path.extname(file).slice(1)] ?? 'application/octet-stream', body: readFileSync(file) }
}

// ── the checks ──

const failures = []
function check(what, ok, detail = '') {
  console.log(`${ok ? 'ok  ' : 'FAIL'} ${what}${ok ? '' : ' ' + detail}`)
  if (!ok) failures.push(what)
}

const NOTE = `---
title: Harness note
---

# Harness note

Some *prose* with ==a highlight==.
A second line.

## Shopping list

- apples
- pears
- plums

## Code

\`\`\`js
const answer = 42
\`\`\`

## Components

<Counter />

<Badge label="local" />
`

const payload = {
  files: {
    'Notes/index.mdx': NOTE,
    'Notes/Badge.jsx': 'export function Badge({ label }) {\n  return <span className="badge">{label}</span>\n}\n',
    'components/Counter.jsx': [
      "import { useState } from 'react'",
      '',
      'export function Counter() {',
      '  const [count, setCount] = useState(0)',
      '  return <button onClick={() => setCount(count + 1)}>Count: {count}</button>',
      '}',
      '',
    ].join('\n'),
  },
  entry: 'Notes/index.mdx',
  components: ['components/Counter.jsx'],
  dark: false,
  allowNetwork: false,
  keepLineBreaks: true,
  font: { label: 'iA Writer Quattro', monospaced: false, regular: 'ia_writer_quattro_regular.ttf', italic: 'ia_writer_quattro_italic.ttf' },
  title: 'Harness note',
  margins: [32, 44],
}
// Imports the local Badge, so the folder file must be resolved against `files`.
payload.files['Notes/index.mdx'] = NOTE.replace('---\n\n', "---\n\nimport { Badge } from './Badge.jsx'\n\n")

const SHOWN = `(() => {
  const root = document.getElementById('root')
  return {
    headings: [...root.querySelectorAll('h1, h2')].map((h) => h.textContent),
    items: [...root.querySelectorAll('ul > li')].map((li) => li.textContent),
    code: root.querySelector('pre code')?.textContent ?? null,
    mark: root.querySelector('mark')?.textContent ?? null,
    breaks: root.querySelectorAll('p br').length,
    badge: root.querySelector('.badge')?.textContent ?? null,
    button: root.querySelector('button')?.textContent ?? null,
    error: root.querySelector('.type-error')?.textContent ?? null,
    background: getComputedStyle(document.documentElement).backgroundColor,
  }
})()`

const FONT_LOADED = "document.fonts.ready.then(() => [...document.fonts].some((f) => f.family.replace(/\\W/g, '') === 'TypeNote' && f.status === 'loaded'))"

async function clickTwice(page) {
  await page.eval("document.querySelector('#root button').click()")
  await page.eval("document.querySelector('#root button').click()")
  return waitFor('the counter', async () => {
    const text = await page.eval("document.querySelector('#root button').textContent")
    return text === 'Count: 2' && text
  }, 5000).catch(() => page.eval("document.querySelector('#root button').textContent"))
}

function checkShown(where, shown) {
  check(`${where}: headings`, JSON.stringify(shown.headings) === JSON.stringify(['Harness note', 'Shopping list', 'Code', 'Components']), JSON.stringify(shown))
  check(`${where}: list`, JSON.stringify(shown.items) === JSON.stringify(['apples', 'pears', 'plums']), JSON.stringify(shown.items))
  check(`${where}: code block`, shown.code?.trim() === 'const answer = 42', shown.code)
  check(`${where}: highlight and line break`, shown.mark === 'a highlight' && shown.breaks === 1, `${shown.mark} ${shown.breaks}`)
  check(`${where}: local component`, shown.badge === 'local', shown.badge)
  check(`${where}: shared <Counter />`, shown.button === 'Count: 0', shown.button ?? shown.error)
  check(`${where}: paper colour`, shown.background === 'rgb(255, 255, 255)', shown.background)
}

try {
  await send('Target.setDiscoverTargets', { discover: false })

  // 1. The page in the app's place.
  const page = await openPage(appAssets, { host: true })
  await page.open(ENTRY)
  check('TypePreview is defined when the page has loaded',
    await page.eval("['render','startExport','exportStatus','exportErrorMessage','exportChunk','html'].every((k) => typeof TypePreview[k] === 'function') && typeof TypePreview.CHUNK === 'number'"))
  await page.eval(`TypePreview.render(${JSON.stringify(payload)})`)
  const layout = await waitFor('TypeHost.layout with headings', () => page.layouts.find((l) => l.length === 4))
  checkShown('preview', await page.eval(SHOWN))
  check('TypeHost.layout gets the headings with rising y',
    layout.map((h) => h[0]).join('|') === 'Harness note|Shopping list|Code|Components' && layout.every((h, i) => i === 0 || h[1] > layout[i - 1][1]),
    JSON.stringify(layout))
  check('the Counter counts', (await clickTwice(page)) === 'Count: 2')
  check('the font is served from res/font and used', page.requests.some((u) => u.endsWith('/assets/preview/fonts/ia_writer_quattro_regular.ttf')) &&
    await page.eval(FONT_LOADED))
  check('the margins come from the payload', await page.eval("getComputedStyle(document.getElementById('root')).paddingLeft") === '32px')

  // 2. The export, fetched as PreviewWebView.exportInteractive fetches it.
  check('startExport returns true', (await page.eval('TypePreview.startExport()')) === true)
  const total = await waitFor('the export', async () => {
    const s = await page.eval('TypePreview.exportStatus()')
    return s !== -1 && { s }
  }).then((r) => r.s)
  check('the export finishes', total >= 0, await page.eval('TypePreview.exportErrorMessage()'))
  const chunk = await page.eval('TypePreview.CHUNK')
  let html = ''
  for (let i = 0; html.length < total; i++) html += await page.eval(`TypePreview.exportChunk(${i})`)
  check('the chunks make up the whole export', html.length === total && html === await page.eval('TypePreview.html()') && total > chunk, `${html.length}/${total}`)
  check('the export has no links to the app', !/appassets|src="|href="(?!#)/.test(html.replace(/<script type="application\/json"[\s\S]*?<\/script>/, '')))

  // 3. The exported file on its own, with every other request refused and no TypeHost.
  const exported = await openPage((url) => (url === EXPORTED ? { status: 200, type: 'text/html', body: html } : BLOCKED))
  await send('Network.enable', {}, exported.sessionId)
  await send('Network.emulateNetworkConditions', { offline: true, latency: 0, downloadThroughput: -1, uploadThroughput: -1 }, exported.sessionId)
  await exported.open(EXPORTED)
  await waitFor('the exported page to render', () => exported.eval("!!document.querySelector('#root button') && document.querySelector('#root button').textContent === 'Count: 0'"), 10000).catch(() => {})
  checkShown('export', await exported.eval(SHOWN))
  check('export: the Counter counts', (await clickTwice(exported)) === 'Count: 2')
  check('export: the font is inlined and used', await exported.eval(FONT_LOADED))
  // (The browser's own favicon request is not the page's.)
  const own = exported.requests.filter((u) => u !== EXPORTED && !u.endsWith('/favicon.ico'))
  check('export: makes no requests of its own', own.length === 0, JSON.stringify(own))
  check('export: no script errors', exported.errors.length === 0, exported.errors.join('\n'))

  // 4. A note that can't render: the reason is shown, and export refuses.
  await page.eval(`TypePreview.render(${JSON.stringify({ ...payload, files: { 'note.mdx': "import pad from 'left-pad'\n\n# Padded\n" }, entry: 'note.mdx', components: [] })})`)
  const error = await waitFor('the error', () => page.eval("document.querySelector('#root .type-error')?.textContent"))
  check('a package import without network is refused with the reason', /left-pad.*Load packages from esm\.sh/.test(error), error)
  await waitFor('empty headings', () => page.layouts.at(-1)?.length === 0, 5000).catch(() => {})
  check('TypeHost.layout is told there are no headings', page.layouts.at(-1)?.length === 0)
  await page.eval('TypePreview.startExport()')
  const refused = await waitFor('the failed export', async () => (await page.eval('TypePreview.exportStatus()')) === -2, 10000).catch(() => false)
  check('export of a broken note fails with its reason', refused && /left-pad/.test(await page.eval('TypePreview.exportErrorMessage()')))

  // 5. A JSX expression that doesn't parse: the file, line and column, with no empty part.
  await page.eval(`TypePreview.render(${JSON.stringify({ ...payload, files: { 'note.mdx': '# Broken\n\n<Badge start={2 + } />\n' }, entry: 'note.mdx', components: [] })})`)
  const parse = await waitFor('the parse error', async () => {
    const text = await page.eval("document.querySelector('#root .type-error')?.textContent")
    return /acorn/.test(text) && text
  })
  check('a JSX parse error names the file and its place', /note\.mdx: 3:\d+: Could not parse expression with acorn/.test(parse), parse)
  check('preview: no script errors', page.errors.length === 0, page.errors.join('\n'))
} catch (e) {
  failures.push(String(e.stack || e))
  console.log('FAIL', e.stack || e)
} finally {
  const exited = new Promise((r) => browser.once('exit', r))
  browser.kill()
  await exited
  rmSync(profile, { recursive: true, force: true, maxRetries: 5 })
}
console.log(failures.length ? `${failures.length} check(s) failed` : 'all preview page checks passed')
process.exit(failures.length ? 1 : 0)
