package com.b9x.controller.redmagic

/** Ownership order: one active source, no runtime blend. */
object RedMagicLightingPriority {
    enum class Source {
        /** Temperature/state policies own the lighting as a status gradient. */
        GRADIENT,
        /** Charging/game/battery scene slot owns the lighting. */
        SCENE,
        /** Independent mode owns the lighting. */
        MODE,
        /** Linked policy uses the slot saved for the current mode. */
        SAVED_MODE,
        /** Falls back to the saved normal preset. */
        NORMAL,
        /** Device fallback keeps current firmware state. */
        DEVICE,
    }

    data class Selection(
        val source: Source,
        /** Stored slot key; null for mode and device sources. */
        val slot: String? = null,
    )

    /**
     * Checks run in priority order and the first match wins, so reordering them changes which
     * source owns the lighting.
     */
    fun resolve(
        policy: String,
        scene: String?,
        mode: Int,
        independent: Boolean,
        hasConfig: (String) -> Boolean,
    ): Selection {
        if (policy in setOf("temperature", "state", "freeTemperature")) {
            return Selection(Source.GRADIENT, "status")
        }
        /**
         * A scene slot wins only under the linked policy and only if that slot was saved; the set
         * holds no null, so scene is non-null here.
         */
        if (policy == "linked" && scene in setOf("charging", "game", "battery") && hasConfig(scene!!)) {
            return Selection(Source.SCENE, scene)
        }
        /**
         * Independent mode outranks saved-mode and normal slots but not gradient or scene.
         */
        if (independent) return Selection(Source.MODE)
        if (policy == "linked" && hasConfig(mode.toString())) {
            return Selection(Source.SAVED_MODE, mode.toString())
        }
        if (hasConfig("normal")) return Selection(Source.NORMAL, "normal")
        return Selection(Source.DEVICE)
    }
}
