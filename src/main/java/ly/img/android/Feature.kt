package ly.img.android

/**
 * The optional features a settings holder can be asked for with `hasFeature`.
 */
enum class Feature
