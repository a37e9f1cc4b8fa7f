/* Stand-in for Play Core's ReviewInfo: permission to show one review card. */
package com.google.android.play.core.review;

public final class ReviewInfo {

    ReviewInfo() {
    }
}
