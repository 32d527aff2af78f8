package app.type.editor

/** The open editor's controls, handed to the note pager so it can act on the live editor. */
class EditorScope(val controller: EditorController, val viewModel: EditorViewModel)
