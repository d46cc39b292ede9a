package com.pritarel.app.ui.selfpackages

/**
 * Holds serviceType as text, whereas the form stores an index.
 */
data class SelfPackageTemplate(val name: String, val serviceType: String, val price: String, val duration: String = "", val makeupDuration: String = "", val includes: String = "", val description: String = "")
