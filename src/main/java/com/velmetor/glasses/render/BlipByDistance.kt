/*
 * Orders blips nearest first by comparing their distM values ascending.
 */
package com.velmetor.glasses.render

import com.velmetor.shared.model.Blip

class BlipByDistance : Comparator<Blip> {
    override fun compare(a: Blip, b: Blip) = a.distM.compareTo(b.distM)
}
