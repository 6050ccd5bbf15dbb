package io.telmelio.voicebridge.session

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

enum class ModType { SIMPLE_VOICE_CHAT, PLASMO_VOICE }

/** A player on the bridge; [modType] is the first mod they connected with. */
class BridgeSession(val playerUuid: UUID, val playerName: String, val modType: ModType) {
    /** The mods the player is connected with now. */
    val mods: MutableSet<ModType> = ConcurrentHashMap.newKeySet()

    val active get() = mods.isNotEmpty()
    val isDualMod get() = mods.size == ModType.entries.size
}
