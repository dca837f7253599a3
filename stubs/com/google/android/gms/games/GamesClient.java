/* Stand-in for Play Games v1's GamesClient. */
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.tasks.Task;

public final class GamesClient {
    GamesClient() {
    }

    public Task<Void> setViewForPopups(View view) {
        return Task.forResult(null);
    }
}
