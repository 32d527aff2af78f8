/*
 * Two-value choice between a left and a right side.
 */
package app.type.editor

enum class HelperSide { LEFT, RIGHT }
