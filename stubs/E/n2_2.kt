// Adapter: androidx.compose.material3.Typography under a minified name; only the styles the project reads.
package E

import androidx.compose.material3.Typography

class n2_2(typography: Typography) {
    @JvmField val h = B0.K_2(typography.titleMedium)
    @JvmField val j = B0.K_2(typography.bodyLarge)
    @JvmField val l = B0.K_2(typography.bodySmall)
    @JvmField val m = B0.K_2(typography.labelLarge)
}
