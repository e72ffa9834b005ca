package com.veltezo.capturecore

/** AntiInjection.scan's outcome: hard = a check that fails the session; flags = every finding. */
data class IntegrityResult(val hard: Boolean, val flags: Map<String, Any>)
