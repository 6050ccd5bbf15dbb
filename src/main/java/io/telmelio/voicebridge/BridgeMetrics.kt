package io.telmelio.voicebridge

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** Counters that /voicebridge status shows. Frame counters count one per frame delivered to a player or client. */
object BridgeMetrics {
    val activeSessions = AtomicInteger()
    val webActiveSessions = AtomicInteger()
    val svcToPlasmoFrames = AtomicLong()
    val plasmoToSvcFrames = AtomicLong()
    val webToGameFrames = AtomicLong()
    val gameToWebFrames = AtomicLong()
    val transcodingCount = AtomicLong()
    val droppedFrames = AtomicLong()
}
