package app.type.data

import android.content.Context

/** Builds a [NotesRepository] backed by the app database. */
fun NotesRepository(context: Context): NotesRepository = NotesRepository(TypeDatabase.get(context).notes())
