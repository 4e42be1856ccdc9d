package tr.com.aldalia.radarwash.protocol.ultrans

/** Receive the next delivery on the active request's channel. */
internal suspend fun receiveNext(req: UltraClient.Active): UltraClient.Delivery =
    req.channel.receive()
