/*
 * Orders blips farthest first by comparing distM with the operands swapped.
 */
package com.velmetor.glasses.render

import com.velmetor.shared.model.Blip

class BlipByDistanceDescending : Comparator<Blip> {
    override fun compare(a: Blip, b: Blip) = b.distM.compareTo(a.distM)
}
