// Builds the preview page's bundles into src/main/assets/preview/ (not committed):
//   runtime.js  -> global TypeRuntime  (Preact, hooks, compat as react/react-dom, jsx-runtime)
//   compiler.js -> global TypeCompiler (@mdx-js/mdx + remark plugins, Sucrase)
// Usage: cd web && npm ci && node build.mjs
import * as esbuild from 'esbuild'
import { fileURLToPath } from 'node:url'
import path from 'node:path'

const here = path.dirname(fileURLToPath(import.meta.url))
const out = path.join(here, '..', 'src', 'main', 'assets', 'preview')

for (const [name, globalName] of [['runtime', 'TypeRuntime'], ['compiler', 'TypeCompiler']]) {
  await esbuild.build({
    entryPoints: [path.join(here, 'src', name + '.js')],
    outfile: path.join(out, name + '.js'),
    bundle: true,
    format: 'iife',
    globalName,
    platform: 'browser',
    target: 'chrome90',
    minify: true,
    legalComments: 'eof',
    define: { 'process.env.NODE_ENV': '"production"' },
    logLevel: 'warning',
  })
}
