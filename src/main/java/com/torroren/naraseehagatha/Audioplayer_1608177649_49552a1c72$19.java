package com.torroren.naraseehagatha;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user with a long toast that track info could not be retrieved,
 * without opening the details dialog.
 */
final class Audioplayer_1608177649_49552a1c72$19 implements Runnable {
    
    final Audioplayer_1608177649_49552a1c72 _this;

    Audioplayer_1608177649_49552a1c72$19(Audioplayer_1608177649_49552a1c72 activity) {
        _this = activity;
    }

    @Override
    public final void run() {
        _this.removeDialog(3);
        Toast.makeText(_this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
