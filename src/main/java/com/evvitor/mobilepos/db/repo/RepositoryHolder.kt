package com.evvitor.mobilepos.db.repo

import android.content.Context
import com.evvitor.mobilepos.db.PosDatabase

/** The single instance of a repository, as OrderRepository's companion keeps its own. */
open class RepositoryHolder<R>(private val create: (PosDatabase) -> R) {
    internal var instance: R? = null

    fun getInstance(context: Context): R? {
        if (instance == null) {
            instance = create(PosDatabase.getInstance(dbCallbackContext = context.applicationContext)!!)
        }
        return instance
    }

    /** Throws if getInstance has not been called yet. */
    fun getExisting(): R {
        return instance!!
    }
}
