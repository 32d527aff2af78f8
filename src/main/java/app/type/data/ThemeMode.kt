/*
 * Enumerates three theme modes as a closed set: SYSTEM, LIGHT, DARK.
 */
package app.type.data

enum class ThemeMode { SYSTEM, LIGHT, DARK }
