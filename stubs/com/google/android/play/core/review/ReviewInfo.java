// Stand-in for Play Core's ReviewInfo (not served here): never handed out, since there is no Play Store here.
package com.google.android.play.core.review;

public abstract class ReviewInfo {
}
