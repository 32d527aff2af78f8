/*
 * Holds page access plus a newLink flag that defaults to false.
 */
package app.type.preview

import app.type.data.publish.PageAccess

data class PublishRequest(
    val access: PageAccess,
    val newLink: Boolean = false,
)
