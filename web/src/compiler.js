// The compilers the preview page turns a note's files into runnable code with: @mdx-js/mdx (with
// GFM, front matter and hard line breaks) for prose and Sucrase for .jsx/.js/.ts/.tsx files.
// Bundled to src/main/assets/preview/compiler.js as the global `TypeCompiler`; the exported HTML
// doesn't carry it (it holds the compiled code).
export { compile } from '@mdx-js/mdx'
export { default as remarkGfm } from 'remark-gfm'
export { default as remarkBreaks } from 'remark-breaks'
export { default as remarkFrontmatter } from 'remark-frontmatter'
export { transform } from 'sucrase'
