/*
 * Holds a delegated property's value through a WeakReference, so the object can still be garbage
 * collected.
 */
package ly.img.android.pesdk.kotlin_extension

import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property that holds its value weakly.
 */
fun <T> weak(value: T?): ReadWriteProperty<Any?, T?> = object : ReadWriteProperty<Any?, T?> {
    private var reference = WeakReference(value)

    // Null once the referent was collected, even after a non-null value was set.
    override fun getValue(thisRef: Any?, property: KProperty<*>): T? = reference.get()

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        reference = WeakReference(value)
    }
}
