package app.loader

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.y0_2

/**
 * The owner may be null. toString then prints "null" in its place.
 */
class LoaderManagerImpl constructor(
    owner: LifecycleOwner?,
    viewModelStore: y0_2,
) : LoaderManager() {

    private val owner: LifecycleOwner? = owner

    init {
        // Obtains the loader view model, creating it in the store if needed.
        val loaderViewModel = j4.c_2(viewModelStore, LoaderViewModel.FACTORY).s(LoaderViewModel::class) as LoaderViewModel
    }

    /**
     * This produces output like "LoaderManager{1a2b3c in MainActivity{4d5e6f}}", where the hex
     * values are identity hash codes.
     */
    override fun toString(): String {
        val sb = StringBuilder(128)
        sb.append("LoaderManager{")
        sb.append(Integer.toHexString(System.identityHashCode(this)))
        sb.append(" in ")
        val lifecycleOwner = owner
        if (lifecycleOwner == null) {
            sb.append("null")
        } else {
            val simpleClassName: String =
                lifecycleOwner.javaClass.simpleName
            var simpleName: String = simpleClassName
            // Anonymous classes have an empty simple name. In that case the text after the last
            // dot of the full name is used, so "com.x.Foo$1" gives "Foo$1".
            if (simpleClassName.length <= 0) {
                var fullName: String =
                    lifecycleOwner.javaClass.name
                val lastDot = fullName.lastIndexOf('.')
                if (lastDot > 0) {
                    fullName = fullName.substring(lastDot + 1)
                }
                simpleName = fullName
            }
            sb.append(simpleName)
            sb.append('{')
            sb.append(Integer.toHexString(System.identityHashCode(lifecycleOwner)))
        }
        sb.append("}}")
        return sb.toString()
    }
}
