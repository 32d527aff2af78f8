// The preview page's script. Defines window.TypePreview, which PreviewWebView drives:
//   render(payload)        compiles the note's MDX and the files it imports (TypeCompiler), runs
//                          them with Preact (TypeRuntime) and reports the headings to
//                          TypeHost.layout
//   startExport() ...      builds a self-contained HTML file of the rendered note (scripts, fonts
//                          and compiled code inlined), fetched by the app in CHUNK-sized slices.
// In an exported file the same script renders the compiled code the file carries.
(function () {
  'use strict'

  var R = window.TypeRuntime
  var root = document.getElementById('root')
  var CODE = /\.(jsx|js|tsx|ts|mjs)$/i
  var EXTENSIONS = ['', '.jsx', '.js', '.tsx', '.ts', '.mjs', '.mdx', '.md']
  var MAX_HEADINGS = 2000
  var MAX_LAYOUT = 500000

  var state = { generation: 0, payload: null, program: null, remote: null, error: null, rendering: Promise.resolve() }
  var cache = new Map() // path + options + text -> compiled module
  var job = null // the latest export

  function message(e) {
    if (e && e.reason && e.line) return (e.file ? e.file + ':' : '') + e.line + ':' + e.column + ': ' + e.reason
    return String((e && e.message) || e)
  }

  // ── compiling ──

  // `==text==` becomes <mark>, as the editor's highlight command writes it.
  function remarkMark() {
    var HIGHLIGHT = /==(?=\S)(.+?)(?<=\S)==/g
    function walk(node) {
      if (!node.children) return
      var out = []
      node.children.forEach(function (child) {
        if (child.type !== 'text') { walk(child); out.push(child); return }
        var at = 0
        child.value.replace(HIGHLIGHT, function (all, inner, offset) {
          if (offset > at) out.push({ type: 'text', value: child.value.slice(at, offset) })
          out.push({ type: 'mark', data: { hName: 'mark' }, children: [{ type: 'text', value: inner }] })
          at = offset + all.length
        })
        if (at < child.value.length) out.push(at ? { type: 'text', value: child.value.slice(at) } : child)
      })
      node.children = out
    }
    return walk
  }

  // One file to CommonJS code (require/module/exports) and the specifiers it requires.
  async function compileFile(path, text, keepLineBreaks) {
    var key = path + '\u0000' + keepLineBreaks + '\u0000' + text
    var hit = cache.get(key)
    if (hit) return hit
    var C = window.TypeCompiler
    var code
    if (CODE.test(path)) {
      var transforms = /\.tsx?$/i.test(path) ? ['typescript', 'imports'] : ['imports']
      if (!/\.ts$/i.test(path)) transforms.push('jsx')
      code = C.transform(text, { transforms: transforms, jsxRuntime: 'automatic', jsxImportSource: 'preact', production: true, filePath: path }).code
    } else {
      var remarkPlugins = [C.remarkGfm, [C.remarkFrontmatter, ['yaml', 'toml']], remarkMark]
      if (keepLineBreaks) remarkPlugins.push(C.remarkBreaks)
      var file = await C.compile({ value: text, path: path }, {
        format: /\.mdx$/i.test(path) ? 'mdx' : 'md',
        jsxImportSource: 'preact',
        remarkPlugins: remarkPlugins,
      })
      code = C.transform(String(file), { transforms: ['imports'], production: true }).code
    }
    var requires = []
    code.replace(/\brequire\((['"])([^'"]+)\1\)/g, function (all, q, spec) {
      if (requires.indexOf(spec) < 0) requires.push(spec)
    })
    hit = { code: code, requires: requires }
    if (cache.size > 200) cache.delete(cache.keys().next().value)
    cache.set(key, hit)
    return hit
  }

  // A specifier to a path in `files`, a runtime module name or a module URL.
  function resolve(spec, from, files) {
    if (R.modules[spec]) return spec
    if (/^\.{0,2}\//.test(spec)) {
      var parts = spec.charAt(0) === '/' ? [] : from.split('/').slice(0, -1)
      spec.split('/').forEach(function (part) {
        if (part === '..') parts.pop()
        else if (part && part !== '.') parts.push(part)
      })
      var path = parts.join('/')
      for (var i = 0; i < EXTENSIONS.length; i++) {
        if (Object.prototype.hasOwnProperty.call(files, path + EXTENSIONS[i])) return path + EXTENSIONS[i]
      }
      throw new Error(from + ': cannot find "' + spec + '"')
    }
    return /^https:\/\//.test(spec) ? spec : 'https://esm.sh/' + spec
  }

  // The entry, the shared components and everything they import, compiled.
  async function build(p) {
    var files = p.files || {}
    var program = { entry: p.entry, components: [], modules: {} }
    var remote = {}
    async function visit(path) {
      if (program.modules[path]) return
      var mod = program.modules[path] = { code: '', links: {} }
      try {
        var compiled = await compileFile(path, String(files[path]), !!p.keepLineBreaks)
        mod.code = compiled.code
        for (var i = 0; i < compiled.requires.length; i++) {
          var spec = compiled.requires[i]
          var target = mod.links[spec] = resolve(spec, path, files)
          if (R.modules[target]) continue
          if (/^https:/.test(target)) {
            if (!p.allowNetwork) throw new Error(path + ': "' + spec + '" is a package: turn on "Load packages from esm.sh" in Settings to use it')
            if (!remote[target]) remote[target] = await import(target)
          } else {
            await visit(target)
          }
        }
      } catch (e) {
        mod.error = message(e).indexOf(path) === 0 ? message(e) : path + ': ' + message(e)
      }
    }
    await visit(p.entry)
    var shared = p.components || []
    for (var i = 0; i < shared.length; i++) {
      if (!Object.prototype.hasOwnProperty.call(files, shared[i])) continue
      program.components.push(shared[i])
      await visit(shared[i])
    }
    return { program: program, remote: remote }
  }

  // ── running ──

  function interop(ns) {
    return ns && ns.__esModule ? ns : Object.assign({ __esModule: true }, ns)
  }

  function requirer(program, remote) {
    var instances = {}
    function require(path) {
      if (R.modules[path]) return R.modules[path]
      if (remote[path]) return interop(remote[path])
      var instance = instances[path]
      if (instance) return instance.exports
      var mod = program.modules[path]
      if (!mod) throw new Error('cannot find "' + path + '"')
      if (mod.error) throw new Error(mod.error)
      instance = instances[path] = { exports: {} }
      var run = new Function('require', 'module', 'exports', mod.code + '\n//# sourceURL=' + encodeURI(path))
      run(function (spec) { return require(mod.links[spec]) }, instance, instance.exports)
      return instance.exports
    }
    return require
  }

  // PascalCase name from a file name, as FileKinds.componentName makes it.
  function componentName(path) {
    var stem = path.split('/').pop().replace(/\.[^.]*$/, '')
    var name = stem.split(/[^A-Za-z0-9]+/).filter(Boolean).map(function (w) {
      return w.charAt(0).toUpperCase() + w.slice(1)
    }).join('') || 'Component'
    return /^[0-9]/.test(name) ? 'C' + name : name
  }

  var Boundary = function (props) { R.Component.call(this, props) }
  Boundary.prototype = Object.create(R.Component.prototype)
  Boundary.prototype.constructor = Boundary
  Boundary.prototype.componentDidCatch = function (e) {
    state.error = message(e)
    this.setState({ error: state.error })
  }
  Boundary.prototype.render = function (props, s) {
    return s.error ? errorBox(s.error, props.problems) : props.children
  }

  function errorBox(text, problems) {
    return R.h('pre', { className: 'type-error' }, [text].concat(problems || []).join('\n'))
  }

  function show(program, remote, generation) {
    var require = requirer(program, remote)
    var components = {}
    var problems = []
    program.components.forEach(function (path) {
      try {
        var exports = require(path)
        Object.keys(exports).forEach(function (name) {
          if (name === 'default') {
            var value = exports.default
            var own = typeof value === 'function' && /^[A-Z]/.test(value.name) ? value.name : componentName(path)
            if (value != null && !components[own]) components[own] = value
          } else if (/^[A-Z]/.test(name)) {
            components[name] = exports[name]
          }
        })
      } catch (e) {
        problems.push(message(e))
      }
    })
    state.error = null
    var tree
    try {
      var Content = require(program.entry).default
      tree = R.h(Boundary, { key: generation, problems: problems }, R.h(Content, { components: components }))
    } catch (e) {
      state.error = message(e)
      tree = errorBox(state.error, problems)
    }
    R.render(tree, root)
    queueLayout()
  }

  // ── look ──

  function applyLook(p) {
    var html = document.documentElement
    html.classList.toggle('dark', !!p.dark)
    html.classList.toggle('light', !p.dark)
    var margins = p.margins || [24, 24]
    html.style.setProperty('--left', (+margins[0] || 0) + 'px')
    html.style.setProperty('--right', (+margins[1] || 0) + 'px')
    var font = p.font
    var prose = font ? (font.regular ? '"TypeNote", ' : '') + (font.generic || (font.monospaced ? 'monospace' : 'system-ui, sans-serif')) : 'system-ui, sans-serif'
    html.style.setProperty('--prose', prose)
    html.style.setProperty('--code', font && font.monospaced ? prose : 'ui-monospace, "DejaVu Sans Mono", monospace')
    if (p.title) document.title = p.title
  }

  // @font-face rules for the payload's font, with the files' URLs or (for export) their bytes.
  async function fontFaces(font, inline) {
    if (!font || !font.regular) return ''
    var faces = [[font.regular, 'normal'], [font.italic, 'italic']].filter(function (f) { return f[0] })
    var rules = await Promise.all(faces.map(async function (f) {
      var url = 'fonts/' + encodeURIComponent(f[0])
      if (inline) url = 'data:font/ttf;base64,' + base64(await (await fetchOk(url)).arrayBuffer())
      return '@font-face { font-family: "TypeNote"; src: url("' + url + '") format("truetype"); font-style: ' + f[1] + '; }'
    }))
    return rules.join('\n')
  }

  function base64(buffer) {
    var bytes = new Uint8Array(buffer)
    var out = ''
    for (var i = 0; i < bytes.length; i += 0x8000) out += String.fromCharCode.apply(null, bytes.subarray(i, i + 0x8000))
    return btoa(out)
  }

  async function fetchOk(url) {
    var response = await fetch(url)
    if (!response.ok) throw new Error('Couldn\'t load ' + url + ' (' + response.status + ')')
    return response
  }

  // ── layout ──

  var layoutTimer = 0
  function queueLayout() {
    clearTimeout(layoutTimer)
    layoutTimer = setTimeout(reportLayout, 30)
  }

  function reportLayout() {
    if (!window.TypeHost) return
    var list = []
    var headings = root.querySelectorAll('h1, h2, h3, h4, h5, h6')
    for (var i = 0; i < headings.length && list.length < MAX_HEADINGS; i++) {
      var y = headings[i].getBoundingClientRect().top + window.scrollY
      list.push([headings[i].textContent.trim().slice(0, 200), Math.round(y)])
    }
    var json = JSON.stringify(list)
    while (json.length > MAX_LAYOUT) {
      list.length = Math.floor(list.length / 2)
      json = JSON.stringify(list)
    }
    window.TypeHost.layout(json)
  }

  if (window.ResizeObserver) new ResizeObserver(queueLayout).observe(root)
  window.addEventListener('resize', queueLayout)
  if (document.fonts) document.fonts.addEventListener('loadingdone', queueLayout)

  // ── export ──

  function inlineScript(text) {
    return '<script>' + text.replace(/<\/(script)/gi, '<\\/$1').replace(/<!--/g, '<\\!--') + '</' + 'script>'
  }

  function escapeHtml(text) {
    return String(text).replace(/[&<>"]/g, function (c) { return { '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;' }[c] })
  }

  async function buildExport() {
    var pending
    do { pending = state.rendering; await pending } while (pending !== state.rendering)
    if (state.error) throw new Error(state.error)
    var p = state.payload
    var parts = await Promise.all([
      fetchOk('runtime.js').then(function (r) { return r.text() }),
      fetchOk('preview.js').then(function (r) { return r.text() }),
      fontFaces(p.font, true),
    ])
    var data = {
      program: state.program,
      remote: Object.keys(state.remote),
      look: { dark: !!p.dark, margins: p.margins, font: p.font, title: p.title },
    }
    var json = JSON.stringify(data).replace(/</g, '\\u003c')
    return '<!doctype html>\n<html lang="en" class="' + (p.dark ? 'dark' : 'light') + '">\n<head>\n<meta charset="utf-8">\n' +
      '<meta name="viewport" content="width=device-width, initial-scale=1">\n' +
      '<title>' + escapeHtml(p.title || 'Untitled') + '</title>\n' +
      '<style id="type-style">' + document.getElementById('type-style').textContent + '</style>\n' +
      '<style id="type-fonts">' + parts[2] + '</style>\n</head>\n<body>\n' +
      '<main id="root">' + root.innerHTML + '</main>\n' +
      '<script type="application/json" id="type-export">' + json + '</' + 'script>\n' +
      inlineScript(parts[0]) + '\n' + inlineScript(parts[1]) + '\n</body>\n</html>\n'
  }

  // ── the page's face ──

  window.TypePreview = {
    CHUNK: 256 * 1024,

    render: function (payload) {
      var generation = ++state.generation
      state.payload = payload
      applyLook(payload)
      state.rendering = (async function () {
        var faces = await fontFaces(payload.font, false)
        var built
        try {
          built = await build(payload)
        } catch (e) {
          built = e
        }
        if (generation !== state.generation) return
        document.getElementById('type-fonts').textContent = faces
        if (built instanceof Error) {
          state.error = message(built)
          R.render(errorBox(state.error), root)
          queueLayout()
          return
        }
        state.program = built.program
        state.remote = built.remote
        show(built.program, built.remote, generation)
      })()
      return true
    },

    startExport: function () {
      if (!state.payload) return false
      var current = job = { status: -1, html: null, error: '' }
      buildExport().then(function (html) {
        current.html = html
        current.status = html.length
      }, function (e) {
        current.error = message(e)
        current.status = -2
      })
      return true
    },

    exportStatus: function () { return job ? job.status : -2 },
    exportErrorMessage: function () { return job ? job.error : 'No export was started' },
    exportChunk: function (i) {
      return job && job.html != null ? job.html.slice(i * this.CHUNK, (i + 1) * this.CHUNK) : null
    },
    html: function () { return job ? job.html : null },
  }

  // An exported file carries its compiled note: render it.
  var carried = document.getElementById('type-export')
  if (carried) {
    var data = JSON.parse(carried.textContent)
    applyLook(data.look)
    state.payload = data.look
    state.program = data.program
    state.rendering = (async function () {
      var remote = {}
      for (var i = 0; i < data.remote.length; i++) remote[data.remote[i]] = await import(data.remote[i])
      state.remote = remote
      root.textContent = ''
      show(data.program, remote, 1)
    })()
  }
})()
