package unnamed;

import android.content.Context;

/**
 * Calling a before its native library is loaded throws UnsatisfiedLinkError.
 */
public final class DIBkqAsValbIzTcyz {

	/**
	 * Implemented in native code; receives an Android Context.
	 * 
	 * @param context
	 * An Android Context instance.
	 */
	public static final native void a(Context context);
}
