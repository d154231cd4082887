/* Stand-in for the engine's native library: shared helpers. */
#include <jni.h>
