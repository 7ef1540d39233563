/*
 * Returns a bound reference to the given activity's mReviewInfo property.
 */
package scanner.camera.document.activities

fun reviewInfoReference(activity: AllDocumentActivity) = activity::mReviewInfo
