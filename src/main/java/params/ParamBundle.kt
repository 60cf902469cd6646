/*
 * Bundles seven untyped values: four repositories, two settings objects and app settings.
 */
package params

class ParamBundle(
    val firstRepository: Any,
    val secondRepository: Any,
    val thirdRepository: Any,
    val fourthRepository: Any,
    val firstSettings: Any,
    val secondSettings: Any,
    val appSettings: Any
)
