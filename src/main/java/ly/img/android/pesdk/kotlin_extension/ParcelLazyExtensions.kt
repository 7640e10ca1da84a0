package ly.img.android.pesdk.kotlin_extension

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.utils.LazyInit

/**
 * Writes whether [lazy] is initialised and, if so, its value (which may be null). The
 * initialiser is never run here.
 */
fun <T : Parcelable?> Parcel.writeLazy(lazy: LazyInit<T>, flags: Int) {
    // The flag is checked so the initialiser is not run only to be parcelled.
    if (lazy.isInitialized) {
        // Flag 1 means a value follows, even a null one; readLazy depends on this order.
        writeInt(1)
        writeParcelable(lazy.value, flags)
    } else {
        writeInt(0)
    }
}

/**
 * Reads what [writeLazy] wrote. The value of [lazy] is set only when it was initialised on the
 * writing side; otherwise [lazy] keeps its own initialiser.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
fun <T : Parcelable?> Parcel.readLazy(lazy: LazyInit<T>, loader: ClassLoader) {
    // This must mirror writeLazy: a flag first, then the value only for 1.
    if (readInt() == 1) {
        lazy.value = readParcelable<Parcelable>(loader) as T
    }
}
