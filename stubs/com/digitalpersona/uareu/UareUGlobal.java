// Stand-in for the U.are.U reader SDK (com.digitalpersona.uareu), which no registry serves.
package com.digitalpersona.uareu;

import android.content.Context;

/** Entry points of the SDK. */
public final class UareUGlobal {

    private UareUGlobal() {
    }

    public static ReaderCollection GetReaderCollection(Context context) {
        return new ReaderCollection(context);
    }

    public static Engine GetEngine() {
        return new Engine();
    }
}
