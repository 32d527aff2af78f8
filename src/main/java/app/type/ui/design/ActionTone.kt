/*
 * Enumerates three tones for an action: primary, secondary and danger.
 */
package app.type.ui.design

enum class ActionTone {
    Primary,
    Secondary,
    Danger,
}
