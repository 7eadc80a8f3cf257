// Adapter: androidx.emoji2's FontRequestMetadataLoader (context and font request) under a minified name.
package h1

import android.content.Context
import androidx.core.provider.FontRequest

class q_2(val context: Context, val request: FontRequest)
