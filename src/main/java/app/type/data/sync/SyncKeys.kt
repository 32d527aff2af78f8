package app.type.data.sync

import javax.crypto.spec.SecretKeySpec

/**
 * The subkeys derived from the master key: [seal] encrypts records, [name] turns uids into object
 * keys, so the remote sees neither content nor uids.
 */
class SyncKeys(val seal: SecretKeySpec, val name: SecretKeySpec)
