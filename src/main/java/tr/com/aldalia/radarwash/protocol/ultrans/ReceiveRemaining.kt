package tr.com.aldalia.radarwash.protocol.ultrans

/** Receive the next delivery on the active request's channel. */
internal suspend fun receiveRemaining(req: UltraClient.Active): UltraClient.Delivery =
    req.channel.receive()
