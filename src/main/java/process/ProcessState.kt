/*
 * Defines the three process states and an empty install state holder.
 */
package process

enum class ProcessState { PENDING, CREATING, CREATED }

class InstallStateHolder
