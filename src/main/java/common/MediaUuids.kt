/*
 * Holds a shared UUID constant and an empty ProfileFile marker class.
 */
package common

import java.util.UUID

object MediaUuids {
    val DEFAULT: UUID = UUID(0L, 0L)
}

class ProfileFile
