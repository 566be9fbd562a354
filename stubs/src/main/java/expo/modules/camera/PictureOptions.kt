/*
 * Stand-in for expo-camera's picture options record: the JPEG quality (0 to 1) and whether the
 * result carries the picture as base64.
 */
package expo.modules.camera

class PictureOptions(val quality: Double = 1.0, val base64: Boolean = false)
