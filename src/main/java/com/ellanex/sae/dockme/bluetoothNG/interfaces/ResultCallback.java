/*
 * Generic callback that gets either one key-value entry on success or a Throwable.
 */
package com.ellanex.sae.dockme.bluetoothNG.interfaces;

import java.util.Map;

public interface ResultCallback<K, V> {
    void onSuccess(Map.Entry<K, V> entry);

    void onError(Throwable throwable);
}
