// Stand-in for the Google Play services client library, which no reachable registry serves.
package com.google.android.gms.games.multiplayer;

import android.os.Parcelable;

public interface Invitation extends Parcelable {
}
