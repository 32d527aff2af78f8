/*
 * Defines two launch modes as a closed set: NEW_NOTE, LAST_NOTE.
 */
package app.type.data

enum class LaunchMode { NEW_NOTE, LAST_NOTE }
