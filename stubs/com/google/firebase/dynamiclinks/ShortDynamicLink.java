package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * Stand-in for Firebase's short dynamic link.
 */
public interface ShortDynamicLink {

    Uri getShortLink();
}
