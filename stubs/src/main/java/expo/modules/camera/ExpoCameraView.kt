/*
 * Stand-in for expo-camera's camera view, whose Android code needs the Expo and React Native
 * runtime: it passes a saved picture on as its picture-saved event, to the listener the host gives.
 */
package expo.modules.camera

class ExpoCameraView(private val onPictureSavedEvent: (Map<String, Any>) -> Unit) {
    fun onPictureSaved(response: Map<String, Any>) = onPictureSavedEvent(response)
}
