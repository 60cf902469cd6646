/*
 * Models data store states, each carrying a version: EmptyValue is fixed at version 0, DataValue
 * carries a payload, and the stale, retained and final classes add nothing beyond the version.
 */
package store

abstract class DataStoreState(val version: Int)

object EmptyValue : DataStoreState(0)

class DataValue(val value: Any?, version: Int) : DataStoreState(version)

class StaleValue(version: Int) : DataStoreState(version)

class RetainedValue(version: Int) : DataStoreState(version)

class FinalValue(version: Int) : DataStoreState(version)
