/*
 * Exposes the pager state's closeIf as a function value that takes a Long.
 */
package app.type

import app.type.notes.NotePagerState

fun NotePagerState.closeNoteIfRef(): (Long) -> Unit = ::closeIf
