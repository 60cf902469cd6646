/*
 * Declares a provider that hands out a DataStoreOwner.
 */
package owner

interface OwnerProvider {
    fun getStore(): DataStoreOwner
}

class DataStoreOwner
