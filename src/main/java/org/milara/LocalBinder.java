/*
 * Binder that holds the WitBluetoothService passed to its constructor and returns it from
 * getService.
 */
package org.milara;

import android.os.Binder;

public class LocalBinder extends Binder {
        private WitBluetoothService service;
        public LocalBinder(WitBluetoothService service) {
            this.service = service;
        }
        public WitBluetoothService getService() {
            return service;
        }
}
