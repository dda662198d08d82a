/*
 * Small working replacement for the RxPermissions library (not served by any registry): asks the
 * platform for runtime permissions through a headless fragment and answers through RxJava 1.
 */
package com.tbruyelle.rxpermissions;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import rx.Subscriber;

/** The headless fragment that RxPermissions asks through; it holds each request until answered. */
public class RxPermissionsFragment extends Fragment {
    private final SparseArray<Subscriber<? super Boolean>> pending = new SparseArray<>();
    private int nextRequestCode = 1;

    void request(String[] permissions, Subscriber<? super Boolean> subscriber) {
        int requestCode = nextRequestCode++;
        pending.put(requestCode, subscriber);
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Subscriber<? super Boolean> subscriber = pending.get(requestCode);
        if (subscriber == null) {
            return;
        }
        pending.remove(requestCode);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        subscriber.onNext(granted);
        subscriber.onCompleted();
    }
}
