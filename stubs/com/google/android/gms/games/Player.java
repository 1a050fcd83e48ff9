// Stand-in for Play Games' Player (com.google.android.gms.games): the signed-in player.
package com.google.android.gms.games;

public interface Player {
    String getPlayerId();

    String getDisplayName();
}
