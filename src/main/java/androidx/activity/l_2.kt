package androidx.activity

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.J_2
import androidx.lifecycle.Q_2
import kotlin.jvm.internal.Lambda

// Runs one of several bundled activity callbacks, chosen by kind
class l_2(@JvmField val owner: Q_2, @JvmField val kind: Int) : Lambda<Any>(0), Function0<Any> {
    override fun invoke(): Any {
        when (kind) {
            0 -> {
                (owner as f.g).reportFullyDrawn()
                return Unit
            }
            1 -> {
                // Kind 1 hands p_2 a kind 0 callback bound to the same owner.
                val listener = l_2(owner as f.g, 0)
                return p_2(owner.m, listener)
            }
            2 -> {
                val owner_activity = owner as f.g
                val callback = c_2(owner_activity, 1)
                val wrapper = y_2(callback)
                // Only on API 33 and above is the wrapper registered. Older versions get it back
                // unregistered.
                if (Build.VERSION.SDK_INT >= 33) {
                    val mainLooper = Looper.getMainLooper()
                    // Off the main thread the registration is posted to the main looper. On the
                    // main thread it runs at once.
                    if (Looper.myLooper() != mainLooper) {
                        Handler(mainLooper).post(m_2(0, owner_activity, wrapper))
                    } else {
                        val action = g(wrapper, owner_activity)
                        owner_activity.h.a(action)
                    }
                }
                return wrapper
            }
            else -> {
                // Looks up the SavedStateHandlesVM in the owner's store under a fixed key. Owners
                // that are not h_2 fall back to Q.a_2.b for defaults.
                val factory = k0.k_2(Q.c_2(J_2::class.java))
                val store = owner.d()
                val defaults = if (owner is androidx.lifecycle.h_2) owner.a() else Q.a_2.b
                return l1.e_2(
                    store,
                    factory,
                    defaults
                ).e(J_2::class.java, "androidx.lifecycle.internal.SavedStateHandlesVM")
            }
        }
    }
}
