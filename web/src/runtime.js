// The JSX runtime the preview page and the exported HTML run notes with (Preact, with its
// React-compatible layer standing in for `react` and `react-dom`). Bundled to
// src/main/assets/preview/runtime.js as the global `TypeRuntime`.
import * as preact from 'preact'
import * as hooks from 'preact/hooks'
import * as compat from 'preact/compat'
import * as client from 'preact/compat/client'
import * as jsxRuntime from 'preact/jsx-runtime'

// Each module as a CommonJS-style exports object (what the page's require() hands out).
const esm = (ns, dflt) => Object.assign({ __esModule: true }, ns, dflt ? { default: dflt } : {})

export const modules = {
  'preact': esm(preact),
  'preact/hooks': esm(hooks),
  'preact/compat': esm(compat, compat.default),
  'preact/jsx-runtime': esm(jsxRuntime),
  'preact/jsx-dev-runtime': esm(jsxRuntime),
  'react': esm(compat, compat.default),
  'react-dom': esm(compat, compat.default),
  'react-dom/client': esm(client),
  'react/jsx-runtime': esm(jsxRuntime),
  'react/jsx-dev-runtime': esm(jsxRuntime),
}
export const { h, render, Component, Fragment } = preact
