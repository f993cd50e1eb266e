package unnamed;

import android.content.Context;

/**
 * Stand-in for the protection layer's bridge, served like the real one by its native library
 * "eWalQoFVhVbBV" (here the stand-in built from stubs/jni/libeWalQoFVhVbBV.c). Decodes nothing.
 */
public final class ContextNativeBridge {
	public static native void initialize(Context context);
}
