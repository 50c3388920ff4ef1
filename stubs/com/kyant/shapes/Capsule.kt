// Stand-in for the com.kyant.shapes library's Capsule shape, which no registry here serves.
package com.kyant.shapes

import androidx.compose.foundation.shape.RoundedCornerShape

/** A rectangle whose short sides are half circles: a corner-based shape, the only kind the backdrop's lens effect takes. */
fun Capsule() = RoundedCornerShape(50)
