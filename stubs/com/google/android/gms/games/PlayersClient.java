// Stand-in for Play Games' PlayersClient (com.google.android.gms.games): the current player is
// the signed-in account.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /**
     * Built from the account rather than loaded from Play Games; name falls back to player ID.
     */
    public Task<Player> getCurrentPlayer() {
        final String playerId = Games.playerId(account);
        final String displayName = account.getDisplayName() != null ? account.getDisplayName() : playerId;
        return Tasks.<Player>forResult(new Player() {
            @Override
            public String getPlayerId() {
                return playerId;
            }

            @Override
            public String getDisplayName() {
                return displayName;
            }
        });
    }
}
