package ly.img.android.pesdk.utils

/**
 * A lazily computed value that can also be written. The first read runs the initialiser once
 * (a null result counts as computed); a write sets the value and skips the initialiser. The
 * initialiser may itself write [value]; its returned result is then stored over that write.
 */
class LazyInit<T>(private val initializer: () -> T) {

    /** True once the value was computed or written. */
    @Volatile
    var isInitialized: Boolean = false
        private set

    private var stored: T? = null

    @Suppress("UNCHECKED_CAST")
    var value: T
        get() {
            // isInitialized is volatile and written after stored, so a reader that sees true also
            // sees the value.
            if (!isInitialized) synchronized(this) {
                if (!isInitialized) {
                    // The initialiser runs while holding the lock, so other readers wait for it.
                    stored = initializer()
                    isInitialized = true
                }
            }
            // The cast is unchecked: a null result is returned as T.
            return stored as T
        }
        set(value) {
            synchronized(this) {
                stored = value
                isInitialized = true
            }
        }
}

/** Creates a [LazyInit] computed by [init]. */
fun <T> lazyInit(init: () -> T): LazyInit<T> = LazyInit(init)
