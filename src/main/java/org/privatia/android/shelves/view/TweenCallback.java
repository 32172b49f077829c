/*
 * Receives AddViewTween progress: start, each interpolated X/Y offset, then finish.
 */
package org.privatia.android.shelves.view;

interface TweenCallback {

    void onTweenValueChanged(float valueX, float valueY);
    void onTweenStarted();
    void onTweenFinished();
}
