// Stand-in for Qt's QtService, which Qt's own Android build supplies: a plain Service.
package org.qtproject.qt.android.bindings;

import android.app.Service;

public abstract class QtService extends Service {
}
