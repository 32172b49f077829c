package org.privatia.android.shelves.drawable;

/**
 * The type of BookViewHolder.transition; the shelf does no cross fade.
 */
public class CrossFadeDrawable {
}
