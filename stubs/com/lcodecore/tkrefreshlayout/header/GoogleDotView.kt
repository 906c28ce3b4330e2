// Replacement for tkrefreshlayout's GoogleDotView header: a plain view shown while refreshing.
package com.lcodecore.tkrefreshlayout.header

import android.content.Context
import android.view.View

class GoogleDotView(context: Context) : View(context)
