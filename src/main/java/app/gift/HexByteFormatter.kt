/*
 * Formats a number's lowest byte as two lowercase hex digits, e.g. 255 to "ff".
 */
package app.gift

val HexByteFormatter = { byte: Number -> "%02x".format(byte.toByte()) }
