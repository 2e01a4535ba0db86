/*
 * Callback through which the profile preview views report which action, MORE or ADD, the user
 * tapped.
 */
package de.alretra.ratemypicture2.views;

public interface OnMyProfileClickListener {

    public enum Action {
        MORE, ADD
    }

    public void onClick(Action action);
}
