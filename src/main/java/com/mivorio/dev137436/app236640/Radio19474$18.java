package com.mivorio.dev137436.app236640;

import android.widget.Toast;

final class Radio19474$18 implements Runnable {
    final Radio19474 radio;

    Radio19474$18(Radio19474 r) {
        radio = r;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
