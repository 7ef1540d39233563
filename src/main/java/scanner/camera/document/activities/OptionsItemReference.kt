/*
 * Returns a bound reference to the given activity's mOptionsItem property.
 */
package scanner.camera.document.activities

fun optionsItemReference(activity: AllDocumentActivity) = activity::mOptionsItem
