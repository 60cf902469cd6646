/*
 * Declares a factory whose create returns a new, untyped object.
 */
package factory

interface InstanceFactory {
    fun create(): Any
}
