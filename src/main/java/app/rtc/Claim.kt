/*
 * Pairs a replaced canvas with its displaced owner; both nullable.
 */
package app.rtc

data class Claim(val previousCanvas: Any?, val displacedOwner: Any?)
