// Stand-in for the com.kyant.shapes library's Capsule shape, which no registry here serves.
package com.kyant.shapes

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape

/** A rectangle whose short sides are half circles. */
class Capsule : Shape by RoundedCornerShape(50)
