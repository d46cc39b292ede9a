/*
 * Describes a package template as plain strings, which can be built with its own field names or,
 * through the companion's invoke, with the template list's names.
 */
package com.pritarel.app.ui.selfpackages

data class SelfPackageTemplate(val name: String, val serviceType: String, val price: String, val duration: String = "", val makeupDuration: String = "", val includes: String = "", val description: String = "") {
    /**
     * A call naming displayPrice, hairTime, photoTime, desc or tip can only match this operator,
     * not the constructor.
     */
    companion object {
        /** The template list's names: displayPrice, hairTime (makeup), photoTime (shoot), desc (includes), tip (description). */
        operator fun invoke(name: String, serviceType: String, displayPrice: String, hairTime: String = "", photoTime: String = "", desc: String = "", tip: String = "") =
            SelfPackageTemplate(name = name, serviceType = serviceType, price = displayPrice, duration = photoTime, makeupDuration = hairTime, includes = desc, description = tip)
    }
}
